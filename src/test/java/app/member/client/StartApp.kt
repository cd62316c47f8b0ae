/*
 * Starts the app under Robolectric against the local config server with internet on, and prints
 * the screen after the config load and again after a simulated page load.
 */
package app.member.client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would and prints what it shows: `mvn -B test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = TestHost.startServer()
        TestHost.setNetwork(internet = true)
        val activity = TestHost.startMain()
        println("after config load:\n" + TestHost.screen(activity))
        // Runs only if the config load asked the WebView for a URL; otherwise the second print
        // matches the first.
        shadowOf(activity.web).lastLoadedUrl?.let { TestHost.pageLoaded(activity, it) }
        println("after the page loaded:\n" + TestHost.screen(activity))
        server.stop()
    }
}
