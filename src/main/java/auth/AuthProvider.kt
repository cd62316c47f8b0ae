/*
 * Firebase Auth access and a filter that keeps only http(s) picture URLs.
 */
package auth

import com.google.firebase.auth.FirebaseAuth

object AuthProvider {
    /** A non-blank http(s) URL as given, else null. */
    @JvmStatic
    fun toImageUrl(value: String?): String? =
        value?.takeIf { it.isNotBlank() && (it.startsWith("https://") || it.startsWith("http://")) }

    fun current(): FirebaseAuth = FirebaseAuth.getInstance()
}
