package app.config

import com.google.firebase.appcheck.FirebaseAppCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

object AppCheckTokenLoader {

    // Requests the App Check token; any failure yields null.
    suspend fun CoroutineScope.load(): String? = runCatching {
        // runCatching also catches CancellationException, so a cancelled caller receives null
        // instead of cancellation.
        val appCheck = FirebaseAppCheck.getInstance()
        val task = appCheck.getAppCheckToken(false)
        task.await().token
    }.getOrNull()
}
