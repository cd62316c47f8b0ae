/*
 * Posts a high-priority, auto-cancelling notification on the "member_default" channel that opens
 * MainActivity when tapped. It returns silently when posting is not allowed, and on API 26+ first
 * swaps the legacy channel for the current one if needed.
 */
package app.member.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.member.client.MainActivity;
import app.member.client.R;
import kotlin.jvm.internal.Intrinsics;
import notification.NotificationChannelHelper;
import util.StringUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public final class NotificationHelper {

    public static void showNotification(Context context, String title, String text, long when) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        boolean allowed;
        // From API 33 posting requires the POST_NOTIFICATIONS runtime permission; earlier versions
        // rely only on the app-level switch checked next.
        if (Build.VERSION.SDK_INT >= 33) {
            allowed = ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        } else {
            allowed = true;
        }
        boolean allowed2 = allowed && NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!allowed2) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(NotificationManager.class);
            try {
                NotificationChannelHelper.removeLegacyChannel(mgr);
            } catch (Throwable th) {
            }
            // The channel is created only when none exists yet, so repeated calls reuse it.
            if (NotificationChannelHelper.getExistingChannel(mgr) == null) {
                NotificationChannelHelper.initChannelIds();
                mgr.createNotificationChannel(NotificationChannelHelper.buildChannel(context.getString(R.string.app_name)));
            }
        }

        // when is reduced modulo Integer.MAX_VALUE to fit an int id; when = 2147483650 gives id 3.
        int notificationId = (int) (when % Integer.MAX_VALUE);
        // 603979776 is FLAG_ACTIVITY_SINGLE_TOP plus FLAG_ACTIVITY_CLEAR_TOP; the PendingIntent
        // uses FLAG_IMMUTABLE and FLAG_UPDATE_CURRENT with request code 0, so all notifications
        // share one refreshed intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(603979776), 67108864 | 134217728);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "member_default");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Title is truncated with a limit of 100 and the text with 500, the same cut text also
        // filling the expanded style.
        builder.setContentTitle(StringUtils.truncate(100, title));
        builder.setContentText(StringUtils.truncate(500, text));
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(StringUtils.truncate(500, text));
        builder.setStyle(bigText);
        builder.setWhen(when);
        builder.setShowWhen(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        try {
            // A SecurityException from notify, such as a permission revoked after the check, is
            // swallowed.
            NotificationManagerCompat.from(context).notify(notificationId, notification);
        } catch (SecurityException e) {
        }
    }
}
