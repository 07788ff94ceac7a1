/*
 * Static helpers shared across the app. They cover date formatting, dp-to-pixel conversion,
 * turning a drawable into a map marker bitmap, checking whether a service is running and starting
 * it if not, and giving the current time on the server's clock. dateServerApp builds on
 * formatDateTime with DATE_SERVER, and startServiceIfNotRunning builds on isMyServiceRunning.
 */
package br.com.wellaren.lib_devmobility.prestador.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppUtil {

    /** The web service's date format. */
    public static final String DATE_SERVER = "yyyy-MM-dd'T'HH:mm:ss";

    private AppUtil() {
    }

    public static String formatDateTime(Date date, String pattern) {
        // A null date yields an empty string instead of throwing; the formatter uses the device's
        // default locale.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static int convertDpToPx(Context context, float dp) {
        // The result is rounded to the nearest pixel; for example, 48 dp at density 1.5 is 72 px,
        // and at density 1.333 it is 63.98, which rounds to 64.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Map markers take a bitmap, so the drawable, such as a vector, is first painted at its
     * intrinsic size onto a transparent ARGB_8888 bitmap.
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android O this list holds only the app's own services, which is all this check
        // needs; the class name must match exactly.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startServiceIfNotRunning(Context context, Class<?> serviceClass) {
        if (!isMyServiceRunning(context, serviceClass)) {
            context.startService(new Intent(context, serviceClass));
        }
    }

    /**
     * The device's time moved by the difference to the server's clock that the app keeps under
     * DIFERENCA_HORA_SERVIDOR (milliseconds), in the web service's date format.
     */
    public static String dateServerApp(SharedPreferences sharedPreferences) {
        long diferenca = sharedPreferences.getLong("DIFERENCA_HORA_SERVIDOR", 0);
        // For example, with a stored difference of 5000 and a device time of 10:00:00, the result
        // ends in T10:00:05; with no stored value, the device time is used as is.
        return formatDateTime(new Date(System.currentTimeMillis() + diferenca), DATE_SERVER);
    }
}
