/*
 * Function object that forwards to one dispatcher method by kind; any kind other than 0, not only
 * 1, handles back.
 */
package backpress

import app.member.session.SessionManager
import java.io.Serializable

/** Kind 0 refreshes the dispatcher's platform registration, kind 1 handles a back press. */
class BackInvokedCallbackImpl(private val dispatcher: SessionManager, private val kind: Int) : () -> Unit, Serializable {
    override fun invoke() {
        if (kind == 0) dispatcher.updateBackCallback() else dispatcher.handleBackPressed()
    }
}
