/*
 * Lists what back handling needs from a host: its callback, its dispatcher, flushing pending
 * actions and an immediate back-stack pop.
 */
package fragment

import app.member.session.SessionManager
import app.member.ui.ObserverRegistry

/** A fragment host, handed in through ObserverRegistry's host constructor. */
interface ListenerSink {
    val backCallback: ObserverRegistry
    val dispatcher: SessionManager

    fun executePendingActions(force: Boolean): Boolean

    fun popBackStackImmediate(): Boolean
}
