/*
 * Shows a 48 dp icon in an overlay window on top of other apps for as long as the service lives,
 * and opens AppOpenActivity when the icon is tapped. onCreate registers for the local
 * ACTION_FLOATING_WIDGET_CLOSE broadcast, whose receiver only stops the service. onDestroy then
 * undoes both the registration and the window. Without the overlay permission the service stops at
 * once and never adds a view.
 */
package br.com.wellaren.lib_devmobility.prestador.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.lib_devmobility.prestador.AppOpenActivity;
import br.com.wellaren.lib_devmobility.prestador.R;
import br.com.wellaren.lib_devmobility.prestador.util.AppUtil;

/**
 * A floating icon over other apps while the location is tracked. A tap opens the app; the
 * broadcast ACTION_FLOATING_WIDGET_CLOSE removes it.
 */
public class FloatingWidgetService extends Service {

    private WindowManager windowManager;
    private ImageView floatingView;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the permission check, so that onDestroy, which always unregisters,
        // finds the receiver registered even when the service stops straight away.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(closeReceiver, new IntentFilter("ACTION_FLOATING_WIDGET_CLOSE"));
        // Drawing over other apps needs the user's permission.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        floatingView = new ImageView(this);
        floatingView.setImageResource(R.drawable.ic_floating_widget);
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to
                // start an activity in.
                startActivity(new Intent(getApplicationContext(), AppOpenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        // Scales 48 dp by the display density; for example, density 2.0 gives 96 px for both width
        // and height.
        int size = AppUtil.convertDpToPx(this, 48);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The icon is pinned to the top-start corner; no x or y offset is set, so it sits at the
        // very corner.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
        // This is null when the permission was missing; in that case no view was ever added, so
        // removeView must not be called.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
    }

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
