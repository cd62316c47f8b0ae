/*
 * Holds either a member's Firebase session and realtime presence, a back-press dispatcher, or a
 * gRPC method description, depending on which constructor built it. Session methods build the
 * presence node and device document id from the signed-in uid plus a stored install id.
 * startPresence calls stopPresence before attaching a new .info/connected listener, so only one
 * listener is held. Back-press methods read the callback deque and use online to keep the platform
 * OnBackInvokedCallback registered exactly while some callback is enabled. Methods cast the shared
 * fields to the types their own kind stores, so calling a method meant for another kind can throw
 * ClassCastException.
 */
package app.member.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.member.client.App
import app.member.client.ImageViewerActivity
import app.member.client.MainActivity
import app.member.presence.PresenceListener
import app.member.ui.ObserverRegistry
import backpress.BackDispatcherHelper
import backpress.BackInvokedCallbackImpl
import backpress.BackRegistration
import com.google.common.base.MoreObjects
import com.google.common.base.Preconditions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.protobuf.CodedInputStream
import com.google.protobuf.GeneratedMessageLite
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.MessageLite
import com.onesignal.OneSignal
import fragment.ListenerSink
import io.grpc.KnownLength
import io.grpc.MethodDescriptor.MethodType
import io.grpc.Status
import io.grpc.StatusRuntimeException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import protolite.MessageMarshaller
import protolite.ProtoInputStream
import protolite.ProtoLiteUtils
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Member session state, back-press dispatch and a gRPC method description share this class.
 * [kind] tells which one an instance is: 0 method description, 1 session, 2 back dispatcher.
 * The fields are shared by all three kinds.
 */
class SessionManager {
    val kind: Int
    /**
     * Holds the App for a session, the fallback Runnable for a back dispatcher, and the MethodType
     * for a method description.
     */
    val app: Any
    /**
     * Holds the install id for a session, the deque of registered back callbacks for a dispatcher,
     * and the full method name for a method description.
     */
    val installId: Any
    /**
     * Holds the username, empty when unset, for a session; for a dispatcher on API 33 and later,
     * the callback assigned as each registered callback's handler; and the service name for a
     * method description.
     */
    var username: Serializable? = null
    /**
     * Holds the SharedPreferences for a session, the platform OnBackInvokedCallback for a
     * dispatcher, and the request marshaller for a method description.
     */
    var prefs: Any? = null
    /**
     * Holds the active connection listener for a session, the OnBackInvokedDispatcher read by
     * updateBackCallback, and the response marshaller for a method description.
     */
    var presenceListener: Any? = null
    /**
     * For a session it is the flag setUsername writes into presence; for a dispatcher it records
     * whether the platform callback is registered; for a method description it is
     * sampledToLocalTracing.
     */
    var online: Boolean = false

    constructor(app: App) {
        kind = 1
        this.app = app
        val sessionPrefs = app.getSharedPreferences("member_session", Context.MODE_PRIVATE)
        prefs = sessionPrefs
        // The install id is generated once and persisted, so presence and device ids built from it
        // stay the same for this install across launches.
        var id = sessionPrefs.getString("installId", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            sessionPrefs.edit().putString("installId", id).apply()
        }
        installId = id
        online = true
        // The elvis keeps username a String, which buildPresenceData and the OneSignal calls cast
        // it to.
        username = sessionPrefs.getString("username", "") ?: ""
    }

    constructor(fallbackOnBackPressed: Runnable) {
        kind = 2
        app = fallbackOnBackPressed
        installId = ArrayDeque<ObserverRegistry>()
        // Before API 33 prefs stays null, so updateBackCallback does nothing for this dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            username = BackInvokedCallbackImpl(this, 0)
            prefs = BackDispatcherHelper.createOnBackInvokedCallback(BackInvokedCallbackImpl(this, 1))
        }
    }

    constructor(
        type: MethodType,
        fullMethodName: String,
        requestMarshaller: MessageMarshaller<*>,
        responseMarshaller: MessageMarshaller<*>,
        sampledToLocalTracing: Boolean
    ) {
        kind = 0
        AtomicReferenceArray<Any?>(2)
        app = Preconditions.checkNotNull(type, "type")
        installId = Preconditions.checkNotNull(fullMethodName, "fullMethodName")
        // For "pkg.Service/Method" lastSlash is 11 and the service name becomes "pkg.Service"; a
        // name without a slash leaves it null.
        val lastSlash = fullMethodName.lastIndexOf('/')
        username = if (lastSlash == -1) null else fullMethodName.substring(0, lastSlash)
        prefs = Preconditions.checkNotNull(requestMarshaller, "requestMarshaller")
        presenceListener = Preconditions.checkNotNull(responseMarshaller, "responseMarshaller")
        online = sampledToLocalTracing
    }

    companion object {
        @JvmStatic
        fun generateFullMethodName(fullServiceName: String, methodName: String): String {
            Preconditions.checkNotNull(fullServiceName, "fullServiceName")
            Preconditions.checkNotNull(methodName, "methodName")
            return "$fullServiceName/$methodName"
        }

        @JvmStatic
        fun currentUid(): String? = FirebaseAuth.getInstance().currentUser?.uid
    }

    fun presenceRef(): DatabaseReference? {
        val uid = currentUid() ?: return null
        val sessionId = presenceId() ?: return null
        // Each install of each user gets its own node, presence/<uid>/<uid>_<installId>, so
        // several devices of one member write separate entries.
        return FirebaseDatabase.getInstance().reference.child("presence/$uid/$sessionId")
    }

    fun presenceId(): String? {
        val uid = currentUid() ?: return null
        return "${uid}_$installId"
    }

    /**
     * The timestamp is a placeholder the database resolves on write; user is added only when a
     * username is set.
     */
    fun buildPresenceData(isOnline: Boolean): Map<String, Any> = buildMap {
        put("online", isOnline)
        put("ts", ServerValue.TIMESTAMP)
        put("app", "default")
        if ((username as String).isNotEmpty()) put("user", username as String)
    }

    suspend fun ensureSignedIn() {
        // Sign-in failures are swallowed except cancellation, which is rethrown so coroutine
        // cancellation still propagates; presence starts only if a uid exists afterwards.
        if (currentUid() == null) {
            runCatching { FirebaseAuth.getInstance().signInAnonymously().await() }
                .onFailure { if (it is CancellationException) throw it }
        }
        if (currentUid() != null) startPresence()
    }

    fun syncUserAlias() {
        // Skipped until OneSignal is initialized; any exception from addAlias is discarded by
        // runCatching.
        if (!(app as App).oneSignalInitialized) return
        val uid = currentUid() ?: return
        runCatching { OneSignal.User.addAlias("firebase_uid", uid) }
    }

    suspend fun initPresence() {
        val uid = currentUid()
        if (uid != null) {
            if ((app as App).oneSignalInitialized) {
                // A signed-in user logs into OneSignal under the username, or under the uid when
                // the username is empty.
                OneSignal.login((username as String).ifEmpty { uid })
                syncUserAlias()
            }
            startPresence()
        } else {
            // ensureSignedIn starts presence itself; OneSignal login here happens only for a
            // non-empty username.
            ensureSignedIn()
            if ((app as App).oneSignalInitialized && (username as String).isNotEmpty()) {
                OneSignal.login(username as String); syncUserAlias()
            }
        }
    }

    fun setUsername(name: String) {
        // Control characters are removed before trimming, then the result is cut to 40 characters:
        // "  Ann\n " becomes "Ann".
        val filtered = name.filter { !it.isISOControl() }.trim().take(40)
        // An unchanged name returns early, so no preference write, presence update or OneSignal
        // call happens.
        if (filtered == username) return
        username = filtered
        (prefs as SharedPreferences).edit().putString("username", filtered).apply()
        val isOnline = online
        // Rewrites the presence node so the new name appears at once; with no signed-in user
        // presenceRef is null and nothing is written.
        presenceRef()?.setValue(buildPresenceData(isOnline))
        // An empty name logs out of OneSignal instead of logging in.
        if ((app as App).oneSignalInitialized) if (filtered.isNotEmpty()) { OneSignal.login(filtered); syncUserAlias() } else OneSignal.logout()
    }

    suspend fun signInWithToken(token: String) {
        // The previous user's node is marked offline and its listener detached first, because
        // presenceRef points at the new uid once the token sign-in succeeds.
        if (currentUid() != null) {
            presenceRef()?.setValue(buildPresenceData(false))
            stopPresence()
        }
        // A rejected token makes await throw, so nothing below runs.
        FirebaseAuth.getInstance().signInWithCustomToken(token).await()
        val uid = currentUid() ?: return
        if ((app as App).oneSignalInitialized) {
            OneSignal.login((username as String).ifEmpty { uid }); syncUserAlias()
        }
        val memberUid = currentUid()
        if (memberUid != null) {
            val deviceId = presenceId()
            if (deviceId != null) {
                // The device document uses the same id as the presence node and is merged, so
                // stored fields not listed here keep their values; oneSignalId is null until
                // OneSignal is initialized.
                val device = hashMapOf<String, Any?>(
                    "memberUid" to memberUid,
                    "platform" to "android",
                    "appVersion" to "1.2.0",
                    "osVersion" to Build.VERSION.SDK_INT,
                    "model" to Build.MODEL?.take(60),
                    "oneSignalId" to if (app.oneSignalInitialized) OneSignal.User.pushSubscription.id else null,
                    "lastSeen" to System.currentTimeMillis()
                )
                FirebaseFirestore.getInstance().collection("devices").document(deviceId)
                    .set(device, SetOptions.merge())
            }
        }
        startPresence()
    }

    fun startPresence() {
        // With no user this returns before stopPresence, leaving any existing listener attached;
        // otherwise the old listener is removed before the new one is added.
        val ref = presenceRef() ?: return
        stopPresence()
        val connPath = FirebaseDatabase.getInstance().reference.child(".info/connected")
        // The listener is attached to the database's own .info/connected location and receives the
        // presence ref and this session.
        val listener = PresenceListener(2, ref, this)
        connPath.addValueEventListener(listener)
        presenceListener = listener
    }

    fun stopPresence() {
        val listener = presenceListener as PresenceListener?
        if (listener != null) {
            FirebaseDatabase.getInstance().reference.child(".info/connected").removeEventListener(listener)
        }
        presenceListener = null
    }

    // --- Back press dispatch ---

    fun registerBackCallback(owner: LifecycleOwner, onBackPressedCallback: ObserverRegistry) {
        // A destroyed lifecycle registers nothing; otherwise a BackRegistration for this
        // dispatcher and lifecycle joins the callback's listeners, and on API 33 and later the
        // platform registration is refreshed and the handler assigned.
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val remover = BackRegistration(this, lifecycle, onBackPressedCallback)
        onBackPressedCallback.listeners.add(remover)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            updateBackCallback()
            onBackPressedCallback.handler = username as BackInvokedCallbackImpl
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun handleBackPressed() {
        val callbacks = installId as ArrayDeque<ObserverRegistry>
        // findLast walks from the end of the deque, so the most recently added enabled callback
        // takes the press.
        val callback = callbacks.findLast { it.enabled }
        if (callback != null) {
            // The callback's kind picks the target type: 0 an ImageViewerActivity, 1 a
            // MainActivity, anything else a ListenerSink.
            when (callback.kind) {
                0 -> (callback.target as ImageViewerActivity).handleBack()
                1 -> {
                    val activity = callback.target as MainActivity
                    // The web view goes back only while visible and holding history; otherwise the
                    // activity finishes.
                    if (activity.web.visibility == View.VISIBLE && activity.web.canGoBack()) {
                        activity.web.goBack()
                    } else {
                        activity.finish()
                    }
                }
                else -> {
                    val sink = callback.target as ListenerSink
                    // Pending actions run before backCallback.enabled is read; if it is enabled
                    // the sink pops its back stack immediately, else the press goes to the sink's
                    // dispatcher.
                    sink.executePendingActions(true)
                    if (sink.backCallback.enabled) {
                        sink.popBackStackImmediate()
                    } else {
                        sink.dispatcher.handleBackPressed()
                    }
                }
            }
            // Returning here means the fallback Runnable runs only when no callback is enabled.
            return
        }
        (app as Runnable).run()
    }

    @Suppress("UNCHECKED_CAST")
    fun updateBackCallback() {
        val callbacks = installId as ArrayDeque<ObserverRegistry>
        // online tracks the current registration, so repeated calls neither register twice nor
        // unregister a callback that is not registered.
        val hasEnabledBackCallback = callbacks.any { it.enabled }
        val dispatcher = presenceListener as OnBackInvokedDispatcher?
        val invokedCallback = prefs as OnBackInvokedCallback?
        if (dispatcher != null && invokedCallback != null) {
            if (hasEnabledBackCallback && !online) {
                BackDispatcherHelper.registerOnBackInvokedCallback(dispatcher, 0, invokedCallback)
                online = true
            } else if (!hasEnabledBackCallback && online) {
                BackDispatcherHelper.unregisterOnBackInvokedCallback(dispatcher, invokedCallback)
                online = false
            }
        }
    }

    // --- gRPC method description ---

    fun parseResponse(stream: InputStream): MessageLite {
        val marshaller = presenceListener as MessageMarshaller<*>
        // A ProtoInputStream carrying the same parser already holds the message, so it is returned
        // without reparsing; if the message is no longer available the stream is parsed normally.
        if (stream is ProtoInputStream && stream.parser === marshaller.parser) {
            try {
                return stream.message ?: throw IllegalStateException("message not available")
            } catch (ignored: IllegalStateException) {
                // Fall back to parsing the stream.
            }
        }
        var codedInput: CodedInputStream? = null
        try {
            // Only KnownLength streams report a size here; size 0 yields the default instance,
            // while a larger or unreported size parses straight from the stream.
            if (stream is KnownLength) {
                val size = stream.available()
                // Messages up to 4 MiB are read into a reusable per-thread buffer.
                if (size > 0 && size <= 4194304) {
                    val bufs = MessageMarshaller.bufs
                    // The buffer is held weakly and may be collected; it is replaced only when
                    // missing or smaller than size, so a larger earlier buffer is reused.
                    var buf = bufs.get()?.get()
                    if (buf == null || buf.size < size) {
                        buf = ByteArray(size)
                        bufs.set(WeakReference(buf))
                    }
                    var remaining = size
                    // Reads loop until size bytes arrive: for size 100 with reads of 60 then 40,
                    // the offsets are 0 then 60.
                    while (remaining > 0) {
                        val count = stream.read(buf, size - remaining, remaining)
                        if (count == -1) break
                        remaining -= count
                    }
                    // Bytes still remaining here mean available() reported more than the stream
                    // delivered.
                    if (remaining != 0) {
                        throw RuntimeException("size inaccurate: $size != ${size - remaining}")
                    }
                    // Only the first size bytes of a possibly larger buffer are parsed.
                    codedInput = CodedInputStream.newInstance(buf, 0, size)
                } else if (size == 0) {
                    return marshaller.defaultInstance
                }
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
        val input = codedInput ?: CodedInputStream.newInstance(stream)
        val recursionLimit = marshaller.recursionLimit
        // A negative limit leaves CodedInputStream's default recursion limit in place.
        if (recursionLimit >= 0) {
            input.setRecursionLimit(recursionLimit)
        }
        try {
            val message = marshaller.parser.parseFrom(input, ProtoLiteUtils.globalRegistry)
            // Throws if parsing stopped on a nonzero tag instead of at end of input; that error is
            // caught below like any malformed input.
            input.checkLastTagWas(0)
            return message
        } catch (e: InvalidProtocolBufferException) {
            // Malformed bytes surface as an INTERNAL gRPC status with the parser error as cause.
            throw StatusRuntimeException(
                Status.INTERNAL.withDescription("Invalid protobuf byte sequence").withCause(e)
            )
        }
    }

    fun streamRequest(message: GeneratedMessageLite<*, *>): ProtoInputStream {
        // parseResponse returns the message of such a stream directly when its parser matches the
        // response marshaller's.
        val marshaller = prefs as MessageMarshaller<*>
        return ProtoInputStream(message, marshaller.parser)
    }

    override fun toString(): String {
        // Only method descriptions list their fields; idempotent and safe always read false, and
        // omitNullValues drops the null schemaDescriptor and a null service-derived entry.
        return when (kind) {
            0 -> MoreObjects.toStringHelper(this)
                .add("fullMethodName", installId)
                .add("type", app)
                .add("idempotent", false)
                .add("safe", false)
                .add("sampledToLocalTracing", online)
                .add("requestMarshaller", prefs)
                .add("responseMarshaller", presenceListener)
                .add("schemaDescriptor", null)
                .omitNullValues()
                .toString()
            else -> super.toString()
        }
    }
}
