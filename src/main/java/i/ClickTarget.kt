/*
 * Base activity whose back presses all go through one dispatcher. On API 33 and later the platform
 * dispatcher is handed in at creation and the registration refreshed; earlier versions reach it
 * only through onBackPressed.
 */
package i

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.member.session.SessionManager

/** Base activity: back presses go through [backDispatcher], whose fallback is the platform's own back. */
open class ClickTarget : AppCompatActivity() {
    val backDispatcher = SessionManager(Runnable { super.onBackPressed() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backDispatcher.presenceListener = onBackInvokedDispatcher
            backDispatcher.updateBackCallback()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        backDispatcher.handleBackPressed()
    }
}
