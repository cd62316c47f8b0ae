/*
 * Robolectric tests of MainActivity's page flow against local config servers: the config and
 * banner, the update offer, error, maintenance and offline screens, rotation on failures and
 * timeouts, link routing, refresh and resume, back handling and the image viewer. Each test starts
 * its own server through TestHost and tearDown stops them all.
 */
package app.member.client

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import configserver.ConfigServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val servers = mutableListOf<ConfigServer>()
    private val urls = listOf("a", "b", "c", "d").map { "https://$it.example/" }
    /**
     * A config whose rotation is the four pages above, in order a, b, c, d.
     */
    private val four = """{"urls":[${urls.joinToString(",") { """{"url":"$it"}""" }}]}"""

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestHost.setNetwork(true)
    }

    @After fun tearDown() = servers.forEach { it.stop() }

    private fun serve(config: String? = null) { servers += TestHost.startServer(config) }
    private fun start(config: String? = null): MainActivity { serve(config); return TestHost.startMain() }
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Moves the main looper's clock on by s seconds, running every task due by then, such as a
     * page timeout.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private val err = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "x"
    }
    private fun http(code: Int) = WebResourceResponse("text/html", "utf-8", code, "x", null, null)

    @Test fun startAppliesConfigAndShowsPage() {
        val a = start()
        // The config's ui object styles the loading screen before any page loads.
        assertTrue(text(a, R.id.tv_status_text).startsWith("Memuat"))
        assertEquals(Color.WHITE, a.findViewById<TextView>(R.id.tv_status_text).currentTextColor)
        assertEquals(Color.parseColor("#336699"), (a.loading.background as ColorDrawable).color)
        assertEquals("https://member.example/home", shadowOf(a.web).lastLoadedUrl)
        TestHost.pageLoaded(a, "https://member.example/home")
        assertEquals(View.VISIBLE, a.swipe.visibility)
        // Once loaded, the page shows and the config scripts run as one string with no separator.
        assertEquals("document.title = 'Member';console.log('ready');", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test fun lightBannerGetsBlackTextAndUpdateOpensStore() {
        val a = start("""{"ui":{"splashBackground":"#FFFFFF","loadingText":"L"},"update":{"url":"https://store.example/app"},"urls":[{"url":"${urls[0]}"}]}""")
        // A white splash background turns the status text black; the default background gave
        // white.
        assertEquals(Color.BLACK, a.findViewById<TextView>(R.id.tv_status_text).currentTextColor)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://store.example/app", i.dataString)
    }

    @Test fun configFailureMaintenanceAndOfflineShowMessages() {
        // Nothing listens on loopback port 1, so the config fetch fails, lastError is set and the
        // error screen shows.
        System.setProperty("member.config.url", "http://127.0.0.1:1")
        val failed = TestHost.startMain()
        assertEquals(failed.getString(R.string.quota_title), text(failed, R.id.tv_title))
        assertEquals(failed.getString(R.string.quota_message), text(failed, R.id.tv_message))
        assertTrue(failed.lastError.isNotEmpty())
        val down = start("""{"maintenance":true,"urls":[{"url":"${urls[0]}"}]}""")
        assertEquals(down.getString(R.string.under_maintenance_title), text(down, R.id.tv_title))
        // Maintenance returns before the first page, so the WebView loads nothing.
        assertNull(shadowOf(down.web).lastLoadedUrl)
        // With the network marked down the connection-lost screen shows, and its button opens
        // wireless settings.
        TestHost.setNetwork(false)
        val off = start(four)
        assertEquals(off.getString(R.string.connection_lost_title), text(off, R.id.tv_title))
        off.findViewById<View>(R.id.btn_settings).performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(off).nextStartedActivity.action)
    }

    @Test fun failingRotationPagesMoveOnUntilError() {
        val a = start(four)
        val c = shadowOf(a.web).webViewClient
        fun loaded() = shadowOf(a.web).lastLoadedUrl
        // A sub-frame error and an HTTP 404 both leave the page on a.
        c.onReceivedError(a.web, req(urls[0], main = false), err)
        c.onReceivedHttpError(a.web, req(urls[0]), http(404))
        assertEquals(urls[0], loaded())
        // A main-frame error on a moves to b, and a 503 on b moves to c.
        c.onReceivedError(a.web, req(urls[0]), err)
        assertEquals(urls[1], loaded())
        c.onReceivedHttpError(a.web, req(urls[1]), http(503))
        assertEquals(urls[2], loaded())
        // Timeout trace: with progress reported at 20 s, c is still loaded at 40 s, but by 50 s
        // the rotation has moved to d.
        idle(20)
        shadowOf(a.web).webChromeClient.onProgressChanged(a.web, 50)
        idle(20)
        assertEquals(urls[2], loaded())
        idle(10)
        assertEquals(urls[3], loaded())
        var cancelled = false
        val h = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        // The SSL error is cancelled, not proceeded, and shows the error screen instead of the
        // next page.
        c.onReceivedSslError(a.web, h, SslError(SslError.SSL_UNTRUSTED, SslCertificate("x", "y", "z", "w"), urls[3]))
        assertTrue(cancelled)
        assertEquals(a.getString(R.string.quota_title), text(a, R.id.tv_title))
        // An error on the last page, d, wraps the rotation back to a.
        c.onReceivedError(a.web, req(urls[3]), err)
        assertEquals(urls[0], loaded())
    }

    @Test fun failingOutsidePageToastsAndGoesBack() {
        val a = start(four)
        TestHost.pageLoaded(a, urls[0])
        shadowOf(a.web).setCanGoBack(true)
        // A host outside the rotation is not one of the app's pages: its failure only toasts and
        // goes back, and the page stays shown.
        shadowOf(a.web).webViewClient.onReceivedError(a.web, req("https://other.example/x"), err)
        assertEquals("Halaman tidak dapat dibuka", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertEquals(View.VISIBLE, a.swipe.visibility)
    }

    @Test fun linksAreRouted() {
        val a = start(four)
        fun go(u: String) = shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, req(u))
        // An http link to a rotation host is switched to https and loaded in place.
        assertTrue(go("http://a.example/p?q=1"))
        assertEquals("https://a.example/p?q=1", shadowOf(a.web).lastLoadedUrl)
        // Mail, phone, SMS and messenger schemes go to an outside app through ACTION_VIEW; TEL
        // shows the scheme match ignores case.
        for (u in listOf("mailto:x@y.z", "TEL:123", "sms:1", "whatsapp://send?text=x", "tg://resolve?domain=x")) {
            assertTrue(u, go(u))
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(u, i.dataString)
        }
        // Returning false lets the WebView load blank and outside https pages itself.
        assertFalse(go("about:blank"))
        assertFalse(go("https://x.example/"))
        // javascript, file and intent links are consumed without starting any activity.
        for (u in listOf("javascript:alert(1)", "file:///etc/passwd", "intent://x#Intent;end")) assertTrue(u, go(u))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun pullRefreshesAtTopAndLongResumeReloads() {
        serve(four)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        TestHost.idleUntil { shadowOf(a.web).lastLoadedUrl != null }
        TestHost.pageLoaded(a, urls[0])
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private field
        // to fire a refresh.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(a.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        a.web.scrollY = 5
        assertTrue(a.swipe.canChildScrollUp())
        a.web.scrollY = 0
        assertFalse(a.swipe.canChildScrollUp())
        a.web.loadUrl("about:blank")
        // onResume reads the wall clock, which Robolectric's clock does not move: move the last stop back instead.
        val last = MainActivity::class.java.getDeclaredField("lastStopTime").apply { isAccessible = true }
        // Stops, moves the recorded stop time back by min minutes, e.g. 6 is 360000 ms, then
        // starts and resumes.
        fun resumeAfter(min: Long) { ctl.pause().stop(); last.setLong(a, last.getLong(a) - min * 60_000); ctl.start().resume(); idle() }
        resumeAfter(4)
        assertEquals(View.VISIBLE, a.swipe.visibility)
        // After 4 minutes away the page stays; after 6 the loading screen returns and the first
        // page loads again.
        resumeAfter(6)
        assertEquals(View.VISIBLE, a.loading.visibility)
        TestHost.idleUntil { shadowOf(a.web).lastLoadedUrl == urls[0] }
        assertEquals(urls[0], shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun backGoesBackInPageElseFinishes() {
        val a = start(four)
        TestHost.pageLoaded(a, urls[0])
        shadowOf(a.web).setCanGoBack(true)
        // With history in the page, back goes back in it and the activity stays open.
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun imageViewerLoadsImageAndCloses() {
        fun viewer() = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent().putExtra("image_url", "https://img.example/p.png")).setup().get()
        val v = viewer()
        assertEquals("https://img.example/p.png", shadowOf(v.findViewById<WebView>(R.id.imageWeb)).lastLoadedUrl)
        v.onBackPressed()
        assertTrue(v.isFinishing)
        val w = viewer()
        w.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(w.isFinishing)
    }
}
