package br.com.wellaren.lib_devmobility.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request.Method;

import br.com.wellaren.lib_devmobility.prestador.AppConfig;
import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;
import br.com.wellaren.lib_devmobility.prestador.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {

    private final static String TAG = "AboutActivity";

    private Activity activity;

    private TextView textVersao;
    private Button btnCopyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Kept in a field so the anonymous listeners and callback below can pass this activity as
        // context.
        activity = this;

        textVersao = findViewById(R.id.about_text_versao);
        btnCopyright = findViewById(R.id.about_btn_copyright);

        btnCopyright.setOnClickListener(btnCopyrightListener);
        textVersao.setOnLongClickListener(textVersaoLongClickListener);

        //noinspection ConstantConditions
        textVersao.setText(getString(R.string.about_versao
                , AppConfig.AppBuild.VERSION_NAME
                , AppConfig.AppBuild.VERSION_CODE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same TAG and "CURIOSITY" pair given to makeRequest in the long-click listener,
        // so this targets that curiosity request.
        VolleyController.getInstance(activity).cancelRequest(TAG, "CURIOSITY");
    }

    private View.OnClickListener btnCopyrightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, LicenseActivity.class));
        }
    };

    private View.OnLongClickListener textVersaoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Curiosity";
            Map<String, String> params = new HashMap<>();
            // Sends the platform as "A" in the GET parameters.
            params.put("plataforma", "A");
            VolleyController.getInstance(activity).makeRequest(Method.GET, url, params, curiosityVolleyCallback, TAG, "CURIOSITY");
            // Returning false leaves the long press unconsumed, so the view's own long-click
            // handling still runs.
            return false;
        }
    };

    private VolleyCallback curiosityVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            // Throws JSONException if the reply has no "OK" string, which onSuccess passes on to
            // its caller without showing a toast.
            String mensagem = result.getString("OK");
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "curiosityVolleyCallback: onError: " + errorMessage);
            // Only "?" is shown to the user; the error details go to the debug log above.
            Toast.makeText(getApplicationContext(), "?", Toast.LENGTH_LONG).show();
        }
    };

}
