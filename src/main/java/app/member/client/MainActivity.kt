/*
 * Hosts a WebView that shows remote pages and swaps among loading, web and message views as loads
 * succeed or fail. onCreate wires the views, WebView settings, clients, the MemberApp script
 * bridge, the notification channel and permission, back handling and session setup, then calls
 * startLoad, which launches ConfigLoader. loadNextUrl takes the next entry in urlRotation, arms
 * retryRunnable as a 30 s timeout on mainHandler and loads it; setPageState decides which
 * container is visible. onStart and onStop write online presence, and onStop records the time that
 * onResume uses to reload after five minutes away.
 */
package app.member.client

import app.member.ui.DotsRunnable
import tasks.LoadingHideTask
import tasks.WindowInsetsListener
import app.config.UrlMatcher
import notification.NotificationChannelHelper
import app.member.text.TextCompat
import app.member.ui.AssetImageLoader
import app.member.ui.ObserverRegistry
import app.member.ui.ConfigLoader
import app.member.ui.LoadStatus
import app.member.ui.MainWebViewClient
import app.member.ui.NavClickListener
import app.member.ui.NotificationPermissionHandler
import app.member.ui.ProgressWebChromeClient
import app.member.ui.PushMessageHandler
import app.member.ui.SessionInitializer
import app.member.ui.SettingsDialogListener
import app.member.session.SessionManager
import app.config.AppUi
import app.config.ObjectHolder
import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import i.ClickTarget
import kotlin.jvm.internal.Ref.IntRef

class MainActivity : ClickTarget() {
    /**
     * These lateinit views and helpers are assigned in onCreate; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var swipe: SwipeRefreshLayout
    lateinit var web: WebView
    lateinit var loading: View
    private lateinit var message: View
    lateinit var webHelper: ObjectHolder
    lateinit var session: SessionManager
    /**
     * Holds the current ConfigLoader coroutine so that startLoad can cancel it before starting
     * another.
     */
    private var loadJob: Job? = null
    /**
     * Stays 0 until the first onStop, and onResume treats 0 as never stopped.
     */
    private var lastStopTime = 0L
    var pendingLoad = false
    var pendingRestart = false

    /**
     * Set by applyBanner and cleared by stopAnimations; each call to stopAnimations drops both
     * animators before new ones are made.
     */
    private var pulseAnimator: ObjectAnimator? = null
    private var dotsAnimator: DotsRunnable? = null
    /**
     * loadNextUrl reads urls and index from this object and resets index to -1 once no URL is
     * left.
     */
    @JvmField var urlRotation = UrlMatcher(emptyList())
    var lastError: String = ""
    @JvmField var pageScripts = ""
    /**
     * retryRunnable and the dots runner are both posted here, so removeCallbacks on this handler
     * cancels them.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by loadNextUrl with timeoutMillis delay, and removed at the start of each loadNextUrl
     * and in onDestroy, so at most one timeout from this code is pending.
     */
    @JvmField val retryRunnable = LoadingHideTask(this, 5)

    @JvmField val timeoutMillis = 30000L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, as the AndroidX splash screen API
        // expects.
        installSplashScreen()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), WindowInsetsListener(3))

        swipe = findViewById(R.id.swipe_refresh)
        web = findViewById(R.id.webView)
        loading = findViewById(R.id.loadingContainer)
        message = findViewById(R.id.messageContainer)

        webHelper = ObjectHolder(this)
        // The cast throws ClassCastException if the application object is not App.
        session = SessionManager(application as App)

        findViewById<Button>(R.id.btn_settings).setOnClickListener(
            NavClickListener(
                this,
                1
            )
        )

        val ivSplash = findViewById<ImageView>(R.id.iv_splash)
        try {
            // On API 28 and above the logo is decoded with ImageDecoder; if it is animated, it is
            // set to repeat forever and started. Older versions get a static bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val animLogo = ImageDecoder.decodeDrawable(TextCompat.createImageSource(resources))
                ivSplash.setImageDrawable(animLogo)
                if (animLogo is AnimatedImageDrawable) { TextCompat.setInfiniteRepeat(animLogo); animLogo.start() }
            } else { ivSplash.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ascii_logo)) }
            // Runs only after decoding succeeds, so on failure the logo keeps the visibility set
            // in the layout.
            ivSplash.visibility = View.VISIBLE
        } catch (e: Throwable) {
            // The splash logo is optional; decoding failures are ignored.
        }

        val webSettings = web.settings
        // Script and DOM storage are on for the page, while file and content access are off.
        // MIXED_CONTENT_NEVER_ALLOW blocks HTTP subresources on HTTPS pages.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = false
        webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Safe Browsing is switched on only when the installed WebView reports the feature;
        // otherwise its default stays.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(webSettings, true)
        }

        // NotificationPermissionHandler serves here as the scroll-up check and the refresh
        // listener, and below as the permission result callback, each as a separate instance.
        swipe.setOnChildScrollUpCallback(NotificationPermissionHandler(this))
        swipe.setOnRefreshListener(NotificationPermissionHandler(this))
        web.webViewClient = MainWebViewClient(this)
        web.webChromeClient = ProgressWebChromeClient(this)
        // Any page loaded in this WebView can call the bridge as window.MemberApp.
        web.addJavascriptInterface(PageBridge(), "MemberApp")

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            // Failures while cleaning up channels are ignored. A channel is created only when
            // getExistingChannel returns null.
            runCatching { NotificationChannelHelper.removeLegacyChannel(notificationManager) }
            if (NotificationChannelHelper.getExistingChannel(notificationManager) == null) {
                NotificationChannelHelper.initChannelIds()
                notificationManager.createNotificationChannel(
                    NotificationChannelHelper.buildChannel(getString(R.string.app_name))
                )
            }
        }
        // On API 33 and above, when the permission is missing, the system request is launched only
        // while the "asked" flag is false; otherwise the in-app prompt is shown. This code reads
        // the flag but does not write it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (!getSharedPreferences("notif", Context.MODE_PRIVATE).getBoolean("asked", false))
                permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            else
                showNotificationPrompt()
        }

        BackPressHelper.register(this, ObserverRegistry(this, 1))

        // startLoad is called without waiting for initialize to finish.
        lifecycleScope.launch { SessionInitializer(this@MainActivity).initialize() }
        startLoad()
    }

    override fun onDestroy() {
        // The pending timeout and animations are cleared before the WebView is destroyed, so no
        // posted runnable runs against it afterwards.
        mainHandler.removeCallbacks(retryRunnable)
        stopAnimations()
        web.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only replaces the stored intent so that later getIntent calls see it; no reload starts
        // here.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // A reload happens only when lastStopTime is non-zero and more than 300000 ms (5 min)
        // have passed since it. A zero value never triggers one.
        if (now - lastStopTime > 5 * 60 * 1000L && lastStopTime != 0L) startLoad()
    }

    override fun onStart() {
        super.onStart()
        // Presence is written only for a signed-in user, and nothing is sent when presenceRef
        // returns null.
        if (SessionManager.currentUid() != null) {
            session.online = true
            session.presenceRef()?.updateChildren(session.buildPresenceData(true))
        }
    }

    override fun onStop() {
        super.onStop()
        lastStopTime = System.currentTimeMillis()
        if (SessionManager.currentUid() != null) {
            session.online = false
            session.presenceRef()?.updateChildren(session.buildPresenceData(false))
        }
    }

    fun loadNextUrl() {
        mainHandler.removeCallbacks(retryRunnable)
        // The check needs only NET_CAPABILITY_INTERNET on the active network, not a validated
        // connection; no active network gives null caps and OFFLINE.
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            setPageState(LoadStatus.OFFLINE); return
        }

        val urls = urlRotation.urls
        // The index is advanced only when another URL exists. With three URLs and index 1, this
        // loads urls[2]. The following call finds no further URL, resets the index to -1 and shows
        // ERROR. An empty list goes straight to ERROR.
        val raw = if (urlRotation.index + 1 < urls.size) (++urlRotation.index).let { urls.getOrNull(it) } else null
        if (raw != null) {
            setPageState(LoadStatus.LOADING)
            // The timeout is armed before loadUrl, and retryRunnable runs 30 s later unless a
            // later loadNextUrl or onDestroy removes it.
            mainHandler.postDelayed(retryRunnable, timeoutMillis)
            web.loadUrl(raw.url)
        } else {
            urlRotation.index = -1
            setPageState(LoadStatus.ERROR)
        }
    }

    /**
     * WEB shows the swipe layout and WebView, and LOADING shows only the loading container. Every
     * other state shows the message container; OFFLINE, MAINTENANCE and ERROR also set its texts,
     * and any other value leaves the earlier texts in place.
     */
    fun setPageState(state: LoadStatus) {
        swipe.visibility = if (state == LoadStatus.WEB) View.VISIBLE else View.GONE
        web.visibility = if (state == LoadStatus.WEB) View.VISIBLE else View.GONE
        // Stops a running pull-to-refresh indicator whenever the page is hidden.
        if (state != LoadStatus.WEB) swipe.isRefreshing = false

        loading.visibility = if (state == LoadStatus.LOADING) View.VISIBLE else View.GONE
        message.visibility = if (state == LoadStatus.LOADING || state == LoadStatus.WEB) View.GONE else View.VISIBLE

        // Animations are kept only while LOADING is shown.
        if (state != LoadStatus.LOADING) stopAnimations()

        val msgResIds: Pair<Int, Int>? = when (state) {
            LoadStatus.OFFLINE -> Pair(R.string.connection_lost_title, R.string.connection_lost_message)
            LoadStatus.MAINTENANCE -> Pair(R.string.under_maintenance_title, R.string.under_maintenance_message)
            LoadStatus.ERROR -> Pair(R.string.quota_title, R.string.quota_message)
            else -> null
        }

        msgResIds?.let { (titleRes, msgRes) ->
            findViewById<TextView>(R.id.tv_title).setText(titleRes)
            findViewById<TextView>(R.id.tv_message).setText(msgRes)
        }
    }

    fun showNotificationPrompt() {
        val prefs = getSharedPreferences("notif", Context.MODE_PRIVATE)
        // "settingsShown" is saved before the dialog appears, so the dialog is shown at most once
        // for this preference file.
        if (prefs.getBoolean("settingsShown", false)) return
        val system = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Example: on API 34 with the permission granted but notifications turned off in the app's
        // settings, areNotificationsEnabled is false, so the dialog still appears.
        if (system && NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        prefs.edit().putBoolean("settingsShown", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Aktifkan notifikasi")
            .setMessage("Notifikasi dimatikan. Aktifkan lewat Pengaturan > Aplikasi > ${getString(R.string.app_name)} > Notifikasi.")
            .setPositiveButton("Buka Pengaturan", SettingsDialogListener(this, 0))
            .setNegativeButton("Nanti", null)
            .show()
    }

    /**
     * Registered in a property initializer, which runs during construction, before the activity is
     * started, as registerForActivityResult requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionHandler(this)
    )

    fun startLoad() {
        // Cancelling the earlier job keeps two ConfigLoader runs from overlapping when startLoad
        // is called again, for example from onResume.
        loadJob?.cancel()
        setPageState(LoadStatus.LOADING)
        loadJob = lifecycleScope.launch {
            ConfigLoader(this@MainActivity).load()
        }
    }

    fun onNavClick() {
        // Opens the system wireless settings screen.
        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    /** The page's `MemberApp.postMessage(json)`; handled on the main thread. */
    inner class PageBridge {
        /**
         * Only methods with this annotation can be called from page script. The raw message string
         * goes to PushMessageHandler without parsing.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            lifecycleScope.launch { PushMessageHandler(message, this@MainActivity).handle() }
        }
    }

    /**
     * Does nothing for an animator that is already null.
     */
    private fun stopAnimations() {
        pulseAnimator?.cancel(); pulseAnimator = null
        dotsAnimator?.let { mainHandler.removeCallbacks(it) }; dotsAnimator = null
    }

    companion object {
        /**
         * An empty or unparseable splashBackground leaves the loading background unchanged,
         * because parseColor throws and runCatching turns that into null.
         */
        fun applyBanner(activity: app.member.client.MainActivity, ui: AppUi) {
            ui.splashBackground.takeIf { it.isNotEmpty() }?.let { bgColor ->
                runCatching { Color.parseColor(bgColor) }.getOrNull()?.let { color ->
                    activity.findViewById<View>(R.id.loadingContainer).setBackgroundColor(color)
                    // Weighted brightness from 0 to 1. For #FFFFFF it is 1.0, above 0.6, so the
                    // text is black; for #336699 it is 92.565 / 255 ≈ 0.36, so the text is white.
                    val luminance = (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255
                    activity.findViewById<TextView>(R.id.tv_status_text)
                        .setTextColor(if (luminance > 0.6) Color.BLACK else Color.WHITE)
                }
            }

            activity.findViewById<TextView>(R.id.tv_status_text).apply {
                text = ui.loadingText
                visibility = if (ui.loadingText.isNotEmpty()) View.VISIBLE else View.GONE
            }

            val logoView = activity.findViewById<ImageView>(R.id.iv_splash)
            // The splash logo path wins, with the general logo as fallback; when both are empty,
            // no image is loaded.
            val logoUrl = ui.splashLogoPath.ifEmpty { ui.logoPath }

            if (logoUrl.isNotEmpty()) {
                activity.lifecycleScope.launch {
                    AssetImageLoader(activity, logoUrl, logoView).load()
                }
            }

            // Earlier animators are stopped first so that repeated calls do not stack them.
            activity.stopAnimations()
            activity.findViewById<ProgressBar>(R.id.loading_spinner).visibility =
                if (ui.loadingAnimation == "spinner") View.VISIBLE else View.GONE

            // "spinner" shows the ProgressBar, and "pulse" fades the logo from alpha 1 to 0.3 over
            // 800 ms and back, forever. "dots" starts only when loadingText is non-empty, and any
            // other value starts no animation.
            when {
                ui.loadingAnimation == "pulse" -> {
                    ObjectAnimator.ofFloat(logoView, View.ALPHA, 1f, 0.3f).apply {
                        duration = 800
                        repeatMode = ObjectAnimator.REVERSE
                        repeatCount = ObjectAnimator.INFINITE
                    }.also { anim -> anim.start(); activity.pulseAnimator = anim }
                }
                ui.loadingAnimation == "dots" && ui.loadingText.isNotEmpty() -> {
                    // A fresh counter starting at 0 is shared with DotsRunnable for each call.
                    val counter = IntRef()
                    val runner = DotsRunnable(activity.findViewById(R.id.tv_status_text), ui.loadingText, counter, activity)
                    activity.mainHandler.post(runner)
                    activity.dotsAnimator = runner
                }
            }
        }

        @JvmStatic
        fun handleLoadFailure(activity: app.member.client.MainActivity) {
            // The page state is not changed; the refresh indicator stops, a short toast appears,
            // and the WebView steps back in its history when it can.
            activity.swipe.isRefreshing = false
            Toast.makeText(activity, "Halaman tidak dapat dibuka", Toast.LENGTH_SHORT).show()
            if (activity.web.canGoBack()) activity.web.goBack()
        }
    }
}
