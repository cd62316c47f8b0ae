/*
 * Robolectric tests of MainActivity's session side: the notification permission flow and channel,
 * messages from the page's JavaScript bridge, presence in the realtime database across start, stop
 * and reconnects, and notification clicks that open pictures. Each test starts signed out with a
 * fresh config server; tearDown sets the connection flag back to true, which the presence test
 * turns off.
 */
package app.member.client

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.member.session.SessionManager
import app.member.ui.NotificationPermissionHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import configserver.ConfigServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FirebaseDatabase.getInstance().reference
    private lateinit var server: ConfigServer

    @Before fun setUp() {
        FirebaseAuth.getInstance().signOut()
        server = TestHost.startServer()
    }

    @After fun tearDown() {
        db.child(".info/connected").setValue(true)
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Attaches and at once detaches a listener; the value is captured only if onDataChange runs
     * inside addValueEventListener, otherwise null comes back.
     */
    private fun read(path: String): Map<*, *>? {
        var value: Any? = null
        val ref = db.child(path)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue() }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener)
        ref.removeEventListener(listener)
        return value as Map<*, *>?
    }

    /**
     * Presence lives under the current uid, then this session's presence id.
     */
    private fun presencePath(a: MainActivity) = "presence/${SessionManager.currentUid()}/${a.session.presenceId()}"

    /**
     * Replays the last permission request with the given result, then drains the main looper so
     * the dialogs and writes that follow have run.
     */
    private fun answer(a: MainActivity, result: Int) {
        val request = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    @Test fun grantedPermissionStoresAskedAndCreatesChannelOnce() {
        val a = TestHost.startMain()
        // Starting the activity alone requests the notification permission.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        val nm = a.getSystemService(NotificationManager::class.java)
        // Deleting the channel first means its presence afterwards proves the grant created it.
        nm.deleteNotificationChannel("member_default")
        answer(a, PERMISSION_GRANTED)
        assertTrue(a.getSharedPreferences("notif", 0).getBoolean("asked", false))
        assertNotNull(nm.getNotificationChannel("member_default"))
        // A further granted result still leaves exactly one channel, the current one.
        NotificationPermissionHandler(a).onActivityResult(true)
        assertEquals(listOf("member_default"), nm.notificationChannels.map { it.id })
    }

    @Test fun deniedPermissionPromptsOnceAndLaterStartsPromptInsteadOfAsking() {
        val a = TestHost.startMain()
        answer(a, PERMISSION_DENIED)
        shadowOf(a).clearNextStartedActivities()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Once that prompt was shown, a later start neither asks nor prompts again: the dialog
        // count stays 1.
        NotificationPermissionHandler(a).onActivityResult(false)
        assertNull(shadowOf(TestHost.startMain()).lastRequestedPermission)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Clearing settingsShown lets the next start prompt again, still without asking for the
        // permission.
        a.getSharedPreferences("notif", 0).edit().remove("settingsShown").commit()
        assertNull(shadowOf(TestHost.startMain()).lastRequestedPermission)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test fun pageBridgeMessages() {
        val a = TestHost.startMain()
        val bridge = shadowOf(a.web).getJavascriptInterface("MemberApp")
        fun post(json: String) { bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, json); idle() }
        // The token's middle part is base64url JSON carrying the uid.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"uid":"u1"}""".toByteArray())
        post("""{"type":"signIn","token":"h.$payload.s"}""")
        assertEquals("u1", SessionManager.currentUid())
        // Sign-in also writes a device document, keyed by the presence id, holding the member uid.
        val device = FirebaseFirestore.getInstance().collection("devices").document(a.session.presenceId()!!).get().result
        assertEquals("u1", device["memberUid"])
        val path = presencePath(a)
        assertEquals(true, read(path)!!["online"])
        // The name is stored trimmed of its spaces and newline in the session, the preferences and
        // presence.
        post("""{"type":"identify","username":"  Bob\n "}""")
        // Malformed JSON and unknown types are ignored, as the unchanged uid below shows.
        post("{bad")
        post("""{"type":"other"}""")
        assertEquals("Bob", a.session.username)
        assertEquals("Bob", a.getSharedPreferences("member_session", 0).getString("username", null))
        assertEquals("Bob", read(path)!!["user"])
        assertEquals("u1", SessionManager.currentUid())
        // Posting a notification needs the permission, granted just before.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        post("""{"type":"notify","title":"Hi","body":"News"}""")
        val n = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Sign-out marks presence offline and leaves a different, non-null uid signed in.
        post("""{"type":"signOut"}""")
        assertEquals(false, read(path)!!["online"])
        assertNotNull(SessionManager.currentUid())
        assertNotEquals("u1", SessionManager.currentUid())
    }

    @Test fun presenceFollowsStartStopAndConnection() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val path = presencePath(controller.get())
        // Stop writes offline presence and start writes online.
        controller.pause().stop()
        assertEquals(false, read(path)!!["online"])
        controller.start()
        assertEquals(true, read(path)!!["online"])
        // With the node deleted, a false connection flag writes nothing; true again makes
        // PresenceListener rewrite online presence.
        db.child(path).setValue(null)
        db.child(".info/connected").setValue(false)
        assertNull(read(path))
        db.child(".info/connected").setValue(true)
        assertEquals(true, read(path)!!["online"])
    }

    /**
     * Fires every registered OneSignal click listener with a fake event whose notification has
     * only a big picture.
     */
    private fun click(picture: String?) = OneSignal.Notifications.clickListeners.forEach {
        it.onClick(object : INotificationClickEvent {
            override val notification = object : INotification { override val bigPicture = picture }
        })
    }

    @Test fun notificationClickWithPictureOpensViewer() {
        // A picture URL opens the image viewer with it as the image_url extra.
        click("https://img.test/p.png")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, intent.component?.className)
        assertEquals("https://img.test/p.png", intent.getStringExtra("image_url"))
    }

    @Test fun notificationClickWithoutHttpPictureStartsNothing() {
        // Null, blank and non-http pictures fail the non-blank http(s) rule, so no activity
        // starts.
        listOf(null, " ", "ftp://img.test/p.png").forEach { click(it) }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
