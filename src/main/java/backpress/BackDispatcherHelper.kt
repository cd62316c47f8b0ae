/*
 * Wraps the platform back-invoked dispatcher: turns a Kotlin lambda into a callback and registers
 * or removes it at a priority, keeping these API 33 types in one object.
 */
package backpress

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** Platform back-invoked calls; API 33 and later only. */
object BackDispatcherHelper {
    fun createOnBackInvokedCallback(fn: () -> Unit): OnBackInvokedCallback = OnBackInvokedCallback { fn() }

    fun registerOnBackInvokedCallback(dispatcher: OnBackInvokedDispatcher, priority: Int, callback: OnBackInvokedCallback) =
        dispatcher.registerOnBackInvokedCallback(priority, callback)

    fun unregisterOnBackInvokedCallback(dispatcher: OnBackInvokedDispatcher, callback: OnBackInvokedCallback) =
        dispatcher.unregisterOnBackInvokedCallback(callback)
}
