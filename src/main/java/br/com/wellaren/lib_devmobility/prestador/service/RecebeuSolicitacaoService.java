/*
 * Builds a form from three values: the request id, the channel code and the provider's USUARIO_ID
 * from preferences. It posts the form to Solicitacao/Recebeu on a new thread and stops once that
 * post returns. A missing extra or preference is sent as 0.
 */
package br.com.wellaren.lib_devmobility.prestador.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import br.com.wellaren.lib_devmobility.prestador.AppConfig;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the web service that the provider received request EXTRA_SOLICITACAO_ID, and through
 * which channel (EXTRA_WEB_API_RECEBEU), then stops.
 */
public class RecebeuSolicitacaoService extends Service {

    private static final String TAG = "RecebeuSolicitacaoService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0)));
        params.put("WebApiRecebeu", String.valueOf(intent.getIntExtra("EXTRA_WEB_API_RECEBEU", 0)));
        params.put("PrestadorID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(this).getLong("USUARIO_ID", 0)));
        // The post blocks, so it runs off the main thread that calls onStartCommand; the form is
        // built beforehand and captured as final.
        new Thread(new Runnable() {
            public void run() {
                VolleyController.getInstance(getApplicationContext()).synchronousRequest(Request.Method.POST,
                        AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/Recebeu", params, TAG, "RECEBEU");
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // overlapping notices each get to finish their post.
                stopSelf(startId);
            }
        }).start();
        // The service is not restarted after being killed, so a restart never hands onStartCommand
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
