/*
 * Plays the host side of a Robolectric run. startServer is called before startMain, so the
 * server's address is already in the member.config.url and member.assets.url system properties
 * when the activity is built. setNetwork sets what the shadowed ConnectivityManager reports.
 * startMain and idleUntil pump the main looper until the config load settles, pageLoaded fires the
 * WebView callbacks for the URL it loaded, and screen summarizes what is shown.
 */
package app.member.client

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import configserver.ConfigServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Plays the host's part: the config server on loopback, the device's network, the WebView's callbacks. */
object TestHost {
    /** Serves [config] (or the shipped config and assets) as the `default` config. */
    fun startServer(config: String? = null): ConfigServer {
        // With no config, the checked-in data folder is served with its assets; with a config, the
        // new folder holds only config/default.json, so every asset request gets 404.
        val root = File("stubs/configserver/data")
        val served = if (config == null) root else File(System.getProperty("java.io.tmpdir"), "member-${System.nanoTime()}").apply {
            File(this, "config").mkdirs()
            File(this, "config/default.json").writeText(config)
        }
        val server = ConfigServer(served).start()
        System.setProperty("member.config.url", server.baseUrl)
        System.setProperty("member.assets.url", server.baseUrl)
        return server
    }

    fun setNetwork(internet: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Capabilities start empty, so internet = false keeps an active network that lacks the
        // INTERNET capability.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Shadow.extract<ShadowConnectivityManager>(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts MainActivity as Android would and waits until its config load has ended. */
    fun startMain(): MainActivity {
        // setup() drives create, start, resume and makes the window visible, as at launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The load counts as ended once the loading view is hidden or a URL was handed to the
        // WebView; if neither happens, the 10 s limit returns the activity as it is.
        idleUntil { activity.loading.visibility != View.VISIBLE || shadowOf(activity.web).lastLoadedUrl != null }
        return activity
    }

    fun idleUntil(done: () -> Boolean) {
        // Idles the main looper before each check; the 10 ms sleeps let other threads post work
        // back. Past the deadline it returns with no error, so callers must check the state
        // themselves.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /** The WebView's part for a page that loads: first visible, then finished. */
    fun pageLoaded(activity: MainActivity, url: String) {
        // Robolectric's WebView loads nothing, so these calls on the registered client are the
        // only page events the app gets.
        val client = shadowOf(activity.web).webViewClient
        client.onPageCommitVisible(activity.web, url)
        client.onPageFinished(activity.web, url)
    }

    fun screen(activity: MainActivity): String {
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        // Checked in this order, so if several panels show, loading wins over web, and web over
        // message.
        val panel = when {
            shown(R.id.loadingContainer) -> "loading"
            shown(R.id.swipe_refresh) -> "web"
            shown(R.id.messageContainer) -> "message"
            else -> "none"
        }
        return """
            panel: $panel
            status: ${text(R.id.tv_status_text)}
            title: ${text(R.id.tv_title)}
            message: ${text(R.id.tv_message)}
            url loaded: ${shadowOf(activity.web).lastLoadedUrl}
            script evaluated: ${shadowOf(activity.web).lastEvaluatedJavascript}
        """.trimIndent()
    }
}
