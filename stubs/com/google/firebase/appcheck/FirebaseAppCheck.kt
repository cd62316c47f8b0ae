// Stand-in for Firebase App Check (an attestation service, not reachable here): token requests always fail.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class AppCheckToken(val token: String)

class FirebaseAppCheck private constructor() {
    /**
     * Always fails here; App Check returns a token from its attestation provider.
     */
    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> =
        Tasks.forException(IllegalStateException("no App Check attestation provider on this machine"))

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
