/*
 * Gives the private preferences file named prestador, which the app's services, screens and tests
 * read and write.
 */
package br.com.wellaren.lib_devmobility.prestador.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    /** The app's own preferences (USUARIO_ID, PRESTADOR_ATIVO, ATIVO_SOLICITACAO_ID, ...). */
    public static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences("prestador", Context.MODE_PRIVATE);
    }
}
