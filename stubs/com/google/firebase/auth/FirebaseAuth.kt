// Stand-in for Firebase Auth (a sign-in service, not reachable here): local anonymous and custom-token sign-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class FirebaseUser(val uid: String)

class FirebaseAuth {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<FirebaseUser> {
        val user = FirebaseUser(UUID.randomUUID().toString())
        currentUser = user
        return Tasks.forResult(user)
    }

    /**
     * Reads the uid from the payload without verifying the signature, unlike Firebase Auth, which
     * checks the token before signing in.
     */
    fun signInWithCustomToken(token: String): Task<FirebaseUser> {
        val user = try {
            val parts = token.split('.')
            require(parts.size == 3) { "malformed token" }
            val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
            FirebaseUser(JSONObject(payload).getString("uid"))
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        currentUser = user
        return Tasks.forResult(user)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
