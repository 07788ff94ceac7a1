/*
 * Builds an FCM HTTP message as JSON with Gson, POSTs it over HttpURLConnection to the configured
 * address, and reduces FCM's answer to one Status. A refused key, a token FCM no longer knows, and
 * all other failures are told apart so callers can act on each. Any exception is logged and ends
 * in ERROR. The call blocks on network I/O for the whole exchange.
 */
package br.com.wellaren.lib_devmobility.prestador.fcm;

import android.content.Context;

import br.com.wellaren.lib_devmobility.prestador.AppConfig;
import br.com.wellaren.lib_devmobility.prestador.classe.FcmAuth;
import br.com.wellaren.lib_devmobility.prestador.util.LogUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Sends a push straight through FCM's HTTP API. Blocking: call it off the main thread. */
public final class Fcm {

    private static final String TAG = "Fcm";

    public enum Status {
        SUCCESS,
        ERROR_FCM_INVALID_TOKEN,
        ERROR_FCM_AUTHENTICATION,
        ERROR
    }

    private Fcm() {
    }

    /**
     * Sends push as the data of a message to the device of token. With notificacao the message
     * also carries a notification with title and body; to iOS ("I") it is sent as content-available.
     */
    public static Status SendPush(Context context, String token, String platform, String title, String body,
                                  Push push, boolean notificacao, FcmAuth fcmAuth) {
        Gson gson = new Gson();
        JsonObject message = new JsonObject();
        message.addProperty("to", token);
        message.addProperty("priority", "high");
        // Push's fields become the message's data map; Gson leaves null fields out by default, so
        // a null Objeto is absent.
        message.add("data", gson.toJsonTree(push));
        if ("I".equals(platform)) {
            message.addProperty("content_available", true);
        }
        // Without notificacao the message carries data only, and the receiving app handles it
        // itself.
        if (notificacao) {
            JsonObject notification = new JsonObject();
            notification.addProperty("title", title);
            notification.addProperty("body", body);
            message.add("notification", notification);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.Defaults.getServerUrlFcm()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The key is sent without any check here, so callers test fcmAuth.isValid before
            // calling.
            connection.setRequestProperty("Authorization", "key=" + fcmAuth.getAuth());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(message).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the body and waits for the answer; 401 and 403 mean the key
            // was refused.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return Status.ERROR_FCM_AUTHENTICATION;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return Status.ERROR;
            }
            String answer;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token; an empty
                // body gives "" instead.
                answer = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            JsonObject result = gson.fromJson(answer, JsonObject.class);
            // Only the first result is read, since the message goes to a single token. With
            // success 1 this returns SUCCESS; with 0, an error of NotRegistered gives
            // ERROR_FCM_INVALID_TOKEN, while one such as Unavailable gives ERROR.
            if (result.get("success").getAsInt() > 0) {
                return Status.SUCCESS;
            }
            String error = result.getAsJsonArray("results").get(0).getAsJsonObject().get("error").getAsString();
            return "NotRegistered".equals(error) || "InvalidRegistration".equals(error)
                    ? Status.ERROR_FCM_INVALID_TOKEN : Status.ERROR;
        } catch (Exception e) {
            LogUtil.e(TAG, "SendPush: " + e);
            return Status.ERROR;
        }
    }
}
