/*
 * Owns the app's single notification channel. initChannelIds must run first, or buildChannel's
 * checkNotNull throws IllegalStateException; the lookup and cleanup use the fixed id and need no
 * setup.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager

/** The app's one notification channel; API 26 and later only. */
object NotificationChannelHelper {
    private const val CHANNEL_ID = "member_default"
    private var channelId: String? = null

    @JvmStatic
    fun initChannelIds() {
        channelId = CHANNEL_ID
    }

    @JvmStatic
    fun getExistingChannel(mgr: NotificationManager): NotificationChannel? = mgr.getNotificationChannel(CHANNEL_ID)

    /** Notifications are posted at high priority, so the channel's importance is high. */
    @JvmStatic
    fun buildChannel(name: String) = NotificationChannel(checkNotNull(channelId), name, NotificationManager.IMPORTANCE_HIGH)

    /** Deletes this app's channels other than the current one. */
    @JvmStatic
    fun removeLegacyChannel(mgr: NotificationManager) {
        // Every channel with another id is deleted, so after cleanup only the current one can
        // remain.
        mgr.notificationChannels.filter { it.id != CHANNEL_ID }.forEach { mgr.deleteNotificationChannel(it.id) }
    }
}
