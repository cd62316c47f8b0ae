/*
 * Ties a back callback to a lifecycle: observing begins at construction, start adds the callback
 * and stop removes it, each followed by a refresh of the platform registration, and destroy
 * detaches both links.
 */
package backpress

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.member.session.SessionManager
import app.member.ui.ObserverRegistry

/** Keeps [callback] in the dispatcher's deque while the lifecycle is started. */
class BackRegistration(
    private val dispatcher: SessionManager,
    private val lifecycle: Lifecycle,
    private val callback: ObserverRegistry,
) : LifecycleEventObserver {
    init {
        lifecycle.addObserver(this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The dispatcher's installId holds the callback deque, hence the cast.
        val callbacks = dispatcher.installId as ArrayDeque<ObserverRegistry>
        when (event) {
            Lifecycle.Event.ON_START -> { callbacks.add(callback); dispatcher.updateBackCallback() }
            Lifecycle.Event.ON_STOP -> { callbacks.remove(callback); dispatcher.updateBackCallback() }
            // Destroy needs no deque removal, since the lifecycle passes through stop first.
            Lifecycle.Event.ON_DESTROY -> { lifecycle.removeObserver(this); callback.listeners.remove(this) }
            else -> {}
        }
    }
}
