/*
 * Starts session presence and swallows any failure, so initialize never throws.
 */
package app.member.ui

import app.member.client.MainActivity

class SessionInitializer(private val activity: MainActivity) {
    suspend fun initialize() {
        try { activity.session.initPresence() } catch (_: Throwable) {}
    }
}
