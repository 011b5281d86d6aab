/*
 * Builds the ongoing notification with a fixed title, the launcher icon and the given text.
 */
package se.welrivia.casioreceiptprint;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/** The print service's foreground notification. */
final class NotificationBuilder {

    private NotificationBuilder() {}

    static Notification build(Context context, String channelId, String text) {
        // The constructor that takes a channel exists only from Android O; older versions use the
        // plain one, and channelId goes unused.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        // setOngoing keeps the user from swiping the notification away.
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Casio kvittoutskrift")
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
