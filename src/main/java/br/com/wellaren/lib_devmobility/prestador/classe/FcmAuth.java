/*
 * Wraps the FCM key; isValid is false for both null and "". Fcm.SendPush sends getAuth after
 * "key=" in the Authorization header.
 */
package br.com.wellaren.lib_devmobility.prestador.classe;

import android.text.TextUtils;

/** The key that lets the app send pushes straight through FCM, as the web service hands it out. */
public class FcmAuth {

    private final String auth;

    public FcmAuth(String auth) {
        this.auth = auth;
    }

    public String getAuth() {
        return auth;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(auth);
    }
}
