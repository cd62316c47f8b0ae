package app.member.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.member.client.MainActivity;
import e5.h_2;
import notification.NotificationChannelHelper;
import util.StringUtils;
import w.n_2;
import w.p_2;
import w.z_2;
import x.a_2;

public final class NotificationHelper {

    /**
     * Posts a notification with a title and text, and does nothing when notifications cannot be
     * shown.
     */
    public static void showNotification(Context context, String title, String text, long when) {
        h_2.e(context, "ctx");
        boolean allowed;
        // Before API 33 there is no POST_NOTIFICATIONS runtime permission, so only the app-level
        // enabled switch decides.
        if (Build.VERSION.SDK_INT >= 33) {
            allowed = a_2.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
        } else {
            allowed = true;
        }
        boolean allowed2 = allowed && new z_2(context).b.areNotificationsEnabled();
        if (!allowed2) {
            return;
        }

        // The channel is set up before posting, because from API 26 a notification needs an
        // existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(NotificationManager.class);
            try {
                NotificationChannelHelper.removeLegacyChannel(mgr);
            } catch (Throwable th) {
                t1.f_2.f(th);
            }
            if (NotificationChannelHelper.getExistingChannel(mgr) == null) {
                NotificationChannelHelper.initChannelIds();
                mgr.createNotificationChannel(NotificationChannelHelper.buildChannel(context.getString(2131623966)));
            }
        }

        // The id comes from the timestamp and stays within int range. For example, when =
        // 4294967296 gives 2, and a negative when gives a negative id.
        int notificationId = (int) (when % Integer.MAX_VALUE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(603979776), 67108864 | 134217728);
        p_2 builder = new p_2(context, "member_default");
        builder.v.icon = 2131492864;
        builder.e = p_2.b(StringUtils.truncate(100, title));
        builder.f = p_2.b(StringUtils.truncate(500, text));
        n_2 bigText = new n_2(0);
        // The body text is set both as the collapsed text and as the expanded big text.
        bigText.f = p_2.b(StringUtils.truncate(500, text));
        builder.g(bigText);
        builder.v.when = when;
        builder.k = true;
        builder.j = 1;
        builder.d(16, true);
        builder.g = contentIntent;
        Notification notification = builder.a();
        h_2.d(notification, "build(...)");
        // A SecurityException while posting drops the notification silently.
        try {
            new z_2(context).a(notificationId, notification);
        } catch (SecurityException e) {
        }
    }
}
