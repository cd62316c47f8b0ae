// Stand-in for the OneSignal push SDK (a push service, not reachable here): notification click types.
package com.onesignal.notifications

interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}

interface INotificationClickEvent {
    val notification: INotification
}

interface INotification {
    val bigPicture: String?
}
