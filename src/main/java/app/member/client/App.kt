/*
 * Sets up the process once: OneSignal starts with the app id from resources, notification clicks
 * go to the image handler, then the support client is set up, each flag raised only after its step
 * returns.
 */
package app.member.client

import android.app.Application
import app.member.ui.ImageNotificationClickHandler
import com.onesignal.OneSignal
import support.SupportClient

class App : Application() {
    var oneSignalInitialized = false
    var supportEnabled = false

    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))
        // A clicked notification with a big picture opens it in the image viewer.
        OneSignal.Notifications.addClickListener(ImageNotificationClickHandler(this))
        oneSignalInitialized = true
        SupportClient.instance().setup(this)
        supportEnabled = true
    }
}
