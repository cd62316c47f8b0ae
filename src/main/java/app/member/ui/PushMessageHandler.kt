/*
 * Parses one push message as JSON and acts on its type field by signing in with a token, signing
 * out, setting the username or showing a notification. Unknown types do nothing. Malformed JSON
 * returns early, and any exception thrown while acting is caught, so handle never throws to its
 * caller.
 */
package app.member.ui

import app.member.client.App
import app.member.client.MainActivity
import app.member.client.R
import auth.AuthProvider
import org.json.JSONObject
import support.SupportClient

class PushMessageHandler(
    private val message: String,
    private val activity: MainActivity,
) {
    suspend fun handle() {
        val obj = try { JSONObject(message) } catch (_: Throwable) { return }
        val type = obj.optString("type") ?: return
        try {
            when (type) {
                "signIn" -> {
                    // A missing or blank token skips sign-in entirely.
                    val token = obj.optString("token").takeUnless { it.isBlank() }
                    if (token != null) activity.session.signInWithToken(token)
                }
                "signOut" -> {
                    val session = activity.session
                    // Publish the offline state before tearing down the session
                    session.online = false
                    session.presenceRef()?.setValue(session.buildPresenceData(false))
                    session.presenceRef()?.setValue(session.buildPresenceData(false))
                    // Presence is stopped only after the offline data has been written.
                    session.stopPresence()
                    // Support logout runs only when the App has support enabled, and the cast
                    // requires session.app to be an App.
                    if ((session.app as App).supportEnabled) SupportClient.instance().logout()
                    AuthProvider.current().signOut()
                    // Runs after the provider has signed out, so the session checks sign-in again
                    // from a signed-out state.
                    session.ensureSignedIn()
                }
                "identify" -> activity.session.setUsername(obj.optString("username"))
                "notify" -> NotificationHelper.showNotification(
                    activity,
                    obj.optString("title", activity.getString(R.string.app_name)),
                    obj.optString("body"),
                    obj.optLong("time", System.currentTimeMillis()),
                )
            }
        } catch (_: Throwable) {}
    }
}
