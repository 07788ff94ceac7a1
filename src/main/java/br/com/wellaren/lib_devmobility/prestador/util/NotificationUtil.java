/*
 * Builds the ongoing notification a foreground service shows, on the FOREGROUND channel; tapping
 * it opens the given activity.
 */
package br.com.wellaren.lib_devmobility.prestador.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationUtil {

    private static final String CHANNEL_FOREGROUND = "FOREGROUND";

    private NotificationUtil() {
    }

    /** An ongoing notification for a foreground service; a tap starts the given activity. */
    public static Notification createNotificationForeground(Context context, int icon, String title, String text, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. The channel takes the notification title as its
            // name and low importance, so it makes no sound. Creating it again with the same id
            // does not make a second channel.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_FOREGROUND, title, NotificationManager.IMPORTANCE_LOW));
        }
        // These flags change the caller's intent in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same target reuses
        // this PendingIntent and updates its extras. FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_FOREGROUND)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
