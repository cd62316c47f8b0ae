/*
 * Serves MainActivity as the notification permission result callback, the pull-to-refresh gate and
 * the refresh action. Every result sets "asked" in the "notif" preferences; a grant ensures the
 * current channel exists on API 26+, a refusal shows the activity's notification prompt, and a
 * refresh reloads the WebView.
 */
package app.member.ui;

import android.app.NotificationManager;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.member.client.MainActivity;
import app.member.client.R;
import notification.NotificationChannelHelper;

public final class NotificationPermissionHandler implements SwipeRefreshLayout.OnChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback<Boolean> {
    public final MainActivity activity;

    public NotificationPermissionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        MainActivity activity = this.activity;
        // apply writes asynchronously, and "asked" is recorded whether the user granted or
        // refused.
        activity.getSharedPreferences("notif", 0).edit().putBoolean("asked", true).apply();
        if (granted) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager mgr = (NotificationManager) activity.getSystemService(NotificationManager.class);
                // A failure while removing the old channel is ignored and does not stop channel
                // creation.
                try {
                    NotificationChannelHelper.removeLegacyChannel(mgr);
                } catch (Throwable th) {
                }
                // As in NotificationHelper, ids are initialised and a channel named after the app
                // is created only when no channel exists.
                if (NotificationChannelHelper.getExistingChannel(mgr) == null) {
                    NotificationChannelHelper.initChannelIds();
                    mgr.createNotificationChannel(NotificationChannelHelper.buildChannel(activity.getString(R.string.app_name)));
                    return;
                }
                return;
            }
            return;
        }
        activity.showNotificationPrompt();
    }

    /**
     * Pull-to-refresh is offered only while the page is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Uses the activity's WebView scroll offset rather than the child view passed in.
        return activity.web.getScrollY() > 0;
    }

    @Override
    public void onRefresh() {
        activity.web.reload();
    }
}
