// Stand-in for the help-desk chat SDK (a support service, not reachable here): records setup and logout.
package support

import android.app.Application

class SupportClient private constructor() {
    var loggedIn = false
        private set

    fun setup(app: Application) {
        loggedIn = true
    }

    fun logout() {
        loggedIn = false
    }

    companion object {
        private val instance = SupportClient()

        @JvmStatic
        fun instance(): SupportClient = instance
    }
}
