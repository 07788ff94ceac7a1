/*
 * Gives the app's screens shared plumbing. setupErrorView must run before hideErrorView or
 * showErrorView, since both use the two views it finds. enviarAoServidor pairs a web service POST
 * with the progress dialog and remembers the service name, so onDestroy can cancel that request by
 * the same tag. Only one progress dialog is kept, so each new one first closes the last.
 * onPause_onDestroy can run twice for one closing screen, in a finishing onPause and again in
 * onDestroy, so overrides must tolerate a second call.
 */
package br.com.wellaren.lib_devmobility.prestador;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.wellaren.lib_devmobility.prestador.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.prestador.network.VolleyController;
import br.com.wellaren.lib_devmobility.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The app's screens: up navigation, an error view that stands in for the data view, a progress
 * dialog, and onPause_onDestroy for work to cancel when the screen goes away.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    private ErrorView errorView;
    private View viewData;
    private ProgressDialog progressDialog;
    /**
     * Only the last service name sent is kept, and onDestroy cancels requests by that name alone.
     */
    private String servicoEnviado;

    protected void setDisplayHomeAsUpEnabled(boolean showHomeAsUp, boolean homeButtonEnabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            actionBar.setHomeButtonEnabled(homeButtonEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both ids must exist in the current layout, so call this after setContentView; the show and
     * hide methods dereference both fields.
     */
    protected void setupErrorView(int errorViewId, int dataViewId) {
        errorView = findViewById(errorViewId);
        viewData = findViewById(dataViewId);
    }

    protected void hideErrorView() {
        errorView.setVisibility(View.GONE);
        viewData.setVisibility(View.VISIBLE);
    }

    /** Shows the web service's message, or defaultMessage when it gave none, with a retry. */
    protected void showErrorView(ErrorMessage errorMessage, String defaultMessage, ErrorView.RetryListener retryListener) {
        errorView.setSubtitle(mensagem(errorMessage, defaultMessage));
        errorView.setOnRetryListener(retryListener);
        viewData.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * POSTs params, with the provider's PrestadorID, to servico of the web service behind a
     * progress dialog. A failure is toasted; the answer goes to onSuccess. Cancelled on destroy.
     */
    protected void enviarAoServidor(String servico, Map<String, String> params, final Consumer<JSONObject> onSuccess) {
        servicoEnviado = servico;
        // params is changed in place: the caller's map gains PrestadorID, taken from USUARIO_ID,
        // which is "0" when no user is stored.
        params.put("PrestadorID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(this).getLong("USUARIO_ID", 0)));
        // The dialog is shown before the request is queued, so it covers the whole round trip; the
        // empty title leaves only the message.
        showProgressDialog(this, "", getString(R.string.msg_enviando), true);
        VolleyController.getInstance(this).makeRequest(Request.Method.POST, AppConfig.Defaults.getServerUrlWebservices() + servico,
                params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        dismissProgressDialog();
                        onSuccess.accept(result);
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        dismissProgressDialog();
                        // The toast uses the application context, so it does not depend on this
                        // screen still being open.
                        Toast.makeText(getApplicationContext(), mensagem(errorMessage, getString(R.string.msg_erro_envio)), Toast.LENGTH_LONG).show();
                    }
                }, TAG, servico);
    }

    /**
     * A null ErrorMessage, or one whose message is null or "", gives defaultMessage; any other
     * text is returned as it is.
     */
    private static String mensagem(ErrorMessage errorMessage, String defaultMessage) {
        String message = (errorMessage == null) ? null : errorMessage.getMessage();
        return TextUtils.isEmpty(message) ? defaultMessage : message;
    }

    protected void showProgressDialog(Activity activity, String title, String message, boolean indeterminate) {
        // Closing the earlier dialog first keeps a single dialog on screen; otherwise the old one
        // would be left with no field to dismiss it.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(activity, title, message, indeterminate);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that a later dismiss, as from onDestroy after a callback already ran,
            // does nothing.
            progressDialog = null;
        }
    }

    /** Runs when the screen is closing (in onPause once finishing, and in onDestroy). */
    protected void onPause_onDestroy() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs only when finishing: a pause because another screen opened on top must keep
        // the work going.
        if (isFinishing()) {
            onPause_onDestroy();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, and the last request is cancelled
        // so Volley does not deliver its callback to a destroyed screen.
        dismissProgressDialog();
        if (servicoEnviado != null) {
            VolleyController.getInstance(this).cancelRequest(TAG, servicoEnviado);
        }
        // Runs even if onPause already called it for a finishing screen.
        onPause_onDestroy();
        super.onDestroy();
    }
}
