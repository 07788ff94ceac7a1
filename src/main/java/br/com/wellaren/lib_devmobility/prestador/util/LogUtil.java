/*
 * Passes debug and error messages straight to android.util.Log under the given tag.
 */
package br.com.wellaren.lib_devmobility.prestador.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
