/*
 * Sends every web service call through one Volley RequestQueue built on the application context.
 * makeRequest and synchronousRequest both wrap the call in FormRequest, which puts parameters in
 * the URL for GET and in the form body otherwise. FormRequest parses each answer as a JSON object,
 * and a body that is not one becomes a ParseError. Each request is tagged "tag:name", so
 * cancelRequest must get the same two strings that sent it.
 */
package br.com.wellaren.lib_devmobility.prestador.network;

import android.content.Context;
import android.net.Uri;

import br.com.wellaren.lib_devmobility.prestador.util.LogUtil;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Volley queue for the app. Parameters go in the query string of a GET and as a form in the
 * body of any other method; every answer is a JSON object. Requests are tagged by the pair (tag,
 * name), which cancelRequest takes.
 */
public class VolleyController {

    private static final String TAG = "VolleyController";
    private static final long SYNCHRONOUS_TIMEOUT_SECONDS = 30;
    /**
     * Created lazily under the class lock in getInstance; the first caller's context only supplies
     * the application context.
     */
    private static VolleyController instance;

    private final RequestQueue requestQueue;

    private VolleyController(Context context) {
        // The application context keeps the queue from holding on to the activity that created it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyController getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyController(context);
        }
        return instance;
    }

    /** Asynchronous; the callback runs on the main thread. An answer with "error" is a failure. */
    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallback callback, String tag, String name) {
        requestQueue.add(new FormRequest(method, url, params, requestTag(tag, name), response -> {
            // Checked before onSuccess: an answer carrying "error" is a failure even when the HTTP
            // status was 200.
            if (response.has("error")) {
                callback.onError(new ErrorMessage(response.optString("error"), null));
                return;
            }
            try {
                callback.onSuccess(response);
            } catch (JSONException e) {
                LogUtil.e(TAG, "makeRequest: " + url + ": " + e);
            }
        }, error -> callback.onError(new ErrorMessage(null, error))));
    }

    /**
     * Blocks until the answer comes, so it must not run on the main thread. Returns the answer as
     * it is (callers check "error"), or null when the request failed.
     */
    public JSONObject synchronousRequest(int method, String url, Map<String, String> params, String tag, String name) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // setRequest lets cancelling the future cancel the queued request. The future is both
        // listener and error listener, so a failed request makes get throw.
        future.setRequest(requestQueue.add(new FormRequest(method, url, params, requestTag(tag, name), future, future)));
        try {
            // Waits at most 30 seconds; a timeout, an interruption or a request error all return
            // null.
            return future.get(SYNCHRONOUS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.e(TAG, "synchronousRequest: " + url + ": " + e);
            return null;
        }
    }

    public void cancelRequest(String tag, String name) {
        // Volley's cancelAll(Object) compares tags by identity; these tags are built anew each time.
        final String requestTag = requestTag(tag, name);
        requestQueue.cancelAll(request -> requestTag.equals(request.getTag()));
    }

    private static String requestTag(String tag, String name) {
        // Example: tag "BaseActivity" with name "Login" gives "BaseActivity:Login".
        return tag + ":" + name;
    }

    private static class FormRequest extends Request<JSONObject> {
        private final Map<String, String> params;
        private final Response.Listener<JSONObject> listener;

        FormRequest(int method, String url, Map<String, String> params, String tag,
                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Volley takes the URL in the constructor, so for GET the query string is built before
            // super runs.
            super(method, method == Method.GET ? withQuery(url, params) : url, errorListener);
            this.params = params;
            this.listener = listener;
            setTag(tag);
        }

        private static String withQuery(String url, Map<String, String> params) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // A null map leaves the URL as it was.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // appendQueryParameter encodes each key and value, so a=1 2 is sent as
                    // a=1%202.
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            return builder.build().toString();
        }

        @Override
        protected Map<String, String> getParams() {
            // Null for GET so Volley sends no body; the same map is already in the URL.
            return getMethod() == Method.GET ? null : params;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from Content-Type, or UTF-8 when none is given. An answer that
                // is a JSON array or plain text fails here and reaches the error listener as a
                // ParseError.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
                // The answer's cache headers are handed to Volley along with the parsed object.
                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            listener.onResponse(response);
        }
    }
}
