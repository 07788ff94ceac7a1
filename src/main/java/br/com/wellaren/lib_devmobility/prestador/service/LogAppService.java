/*
 * Gathers a failure into a form and posts it to the web service's LogApp/Inserir, blocking until
 * an answer comes. The form holds the user, table, class and method, two objects as JSON and the
 * stack trace. Gson turns each object into JSON; an object Gson cannot serialize is sent as its
 * toString text instead.
 */
package br.com.wellaren.lib_devmobility.prestador.service;

import android.content.Context;
import android.util.Log;

import br.com.wellaren.lib_devmobility.prestador.AppConfig;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Sends the app's failures to the web service's log. */
public final class LogAppService {

    private static final String TAG = "LogAppService";

    private LogAppService() {
    }

    /**
     * Blocking: call it off the main thread. True once the web service has accepted the entry.
     */
    public static boolean insertLogApp(Context context, long usuarioID, String tabela, String classe, String metodo,
                                       Object objeto1, Object objeto2, Exception exception) {
        Map<String, String> params = new HashMap<>();
        params.put("UsuarioID", String.valueOf(usuarioID));
        params.put("Tabela", tabela);
        params.put("Classe", classe);
        params.put("Metodo", metodo);
        params.put("Objeto1", toJson(objeto1));
        params.put("Objeto2", toJson(objeto2));
        params.put("Excecao", Log.getStackTraceString(exception));
        // synchronousRequest waits for the reply on the calling thread, which is why the method
        // must not run on the main thread.
        JSONObject response = VolleyController.getInstance(context).synchronousRequest(Request.Method.POST,
                AppConfig.Defaults.getServerUrlWebservices() + "LogApp/Inserir", params, TAG, "LOG_INSERIR");
        // Two cases count as not accepted: a null response, as when the server cannot be reached,
        // and a reply carrying an error key.
        return response != null && !response.has("error");
    }

    private static String toJson(Object objeto) {
        try {
            return new Gson().toJson(objeto);
        } catch (RuntimeException e) {
            // Some platform objects do not serialize; their text still tells what they held.
            return String.valueOf(objeto);
        }
    }
}
