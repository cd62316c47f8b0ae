/*
 * Registers a back callback on the activity's own dispatcher, passing the activity along.
 */
package app.member.client

import app.member.ui.ObserverRegistry
import i.ClickTarget

object BackPressHelper {
    fun register(activity: ClickTarget, callback: ObserverRegistry) {
        activity.backDispatcher.registerBackCallback(activity, callback)
    }
}
