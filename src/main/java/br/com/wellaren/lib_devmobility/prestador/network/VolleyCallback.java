/*
 * Receives one call's result: onSuccess for an answer without "error", onError otherwise.
 */
package br.com.wellaren.lib_devmobility.prestador.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface VolleyCallback {
    void onSuccess(JSONObject result) throws JSONException;

    void onError(ErrorMessage errorMessage);
}
