package app.config

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

object AppCheckTokenLoader {

    // Requests the App Check token; any failure yields null.
    suspend fun CoroutineScope.load(): String? = runCatching {
        // runCatching also catches CancellationException, so a cancelled caller receives null
        // instead of cancellation.
        val appCheck = J1.i_2.e().c(N1.f_2::class.java)
        val task = appCheck.j.continueWithTask(appCheck.h, N1.d_2(appCheck))
        (task.await() as N1.b_2).a
    }.getOrNull()
}
