package app.config

import com.google.firebase.appcheck.FirebaseAppCheck
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

object AppCheckTokenLoader {

    // Requests the App Check token; any failure yields null.
    // Cancellation is passed on to the caller.
    suspend fun CoroutineScope.load(): String? = runCatching {
        val appCheck = FirebaseAppCheck.getInstance()
        val task = appCheck.getAppCheckToken(false)
        task.await().token
    }.onFailure {
        if (it is CancellationException) throw it
    }.getOrNull()
}
