/*
 * Runs the blocking config fetch on the IO dispatcher and returns its body text.
 */
package app.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RemoteConfigLoader {

    suspend fun loadRemote(repository: ObjectHolder, appCheckToken: String?): String {
        return withContext(Dispatchers.IO) {
            PublicConfigFetcher.fetch(appCheckToken)
        }
    }
}
