// Stand-in for the OneSignal push SDK (a push service, not reachable here): records logins, aliases and click listeners.
package com.onesignal

import android.content.Context
import com.onesignal.notifications.INotificationClickListener
import java.util.UUID

object OneSignal {
    var appId: String? = null
        private set

    val User = OneSignalUser()
    val Notifications = OneSignalNotifications()

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
        // Sets a random id at once; OneSignal's id comes from its server after the device
        // registers.
        User.pushSubscription.id = UUID.randomUUID().toString()
    }

    fun login(externalId: String) {
        User.externalId = externalId
    }

    fun logout() {
        User.externalId = null
        User.aliases.clear()
    }
}

class OneSignalUser internal constructor() {
    var externalId: String? = null
        internal set
    val aliases: MutableMap<String, String> = mutableMapOf()
    val pushSubscription = PushSubscription()

    fun addAlias(label: String, id: String) {
        aliases[label] = id
    }
}

class PushSubscription internal constructor() {
    var id: String? = null
        internal set
}

class OneSignalNotifications internal constructor() {
    val clickListeners: MutableList<INotificationClickListener> = mutableListOf()

    fun addClickListener(listener: INotificationClickListener) {
        clickListeners += listener
    }
}
