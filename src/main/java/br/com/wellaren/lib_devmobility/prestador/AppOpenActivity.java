/*
 * Routes each launch. It starts the GPS service, reads the active request's id from the app
 * preferences and opens that request's detail, or the About screen when no id is kept. It then
 * finishes itself, so Back does not return here.
 */
package br.com.wellaren.lib_devmobility.prestador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import br.com.wellaren.lib_devmobility.prestador.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.prestador.ui.AboutActivity;
import br.com.wellaren.lib_devmobility.prestador.ui.SolicitacaoDetalheActivity;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

/**
 * The app's start, and where its notification and floating icon lead: starts the GPS service and
 * opens the active request, else the About screen.
 */
public class AppOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GpsServiceBind.startGpsService(this);

        // 0 is both the default and the "no active request" value, so a stored id of 0 or below
        // leads to About.
        long solicitacaoID = SharedPreferencesUtil.getAppSharedPreferences(this).getLong("ATIVO_SOLICITACAO_ID", 0);
        Intent intent;
        if (solicitacaoID > 0) {
            intent = new Intent(this, SolicitacaoDetalheActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO_ID", solicitacaoID);
        } else {
            intent = new Intent(this, AboutActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
