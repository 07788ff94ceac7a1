package tr.xip.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ErrorView library, which no registry serves: a message and a retry button
 * that calls the RetryListener.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final TextView subtitle;
    private RetryListener retryListener;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Only a subtitle and a retry button are built here, whereas the ErrorView library also
        // shows a title and an image.
        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        addView(subtitle);
        Button retry = new Button(context);
        retry.setText("Tentar novamente");
        retry.setOnClickListener(v -> {
            if (retryListener != null) {
                retryListener.onRetry();
            }
        });
        addView(retry);
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    public void setOnRetryListener(RetryListener listener) {
        retryListener = listener;
    }
}
