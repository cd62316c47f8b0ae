/*
 * Posts a fixed JSON request to the getPublicConfig endpoint and returns the response body as a
 * string. The base URL comes from the member.config.url system property, with a default, and an
 * App Check header is added when a token is given. Any status outside 200..299 raises
 * IllegalStateException carrying the code and up to 300 characters of error text.
 */
package app.config

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import util.ToStringHelper

object PublicConfigFetcher {

    fun fetch(appCheckToken: String?): String {
        val url = URL(System.getProperty("member.config.url", "https://config.example") + "/api/getPublicConfig")
        val connection = url.openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // A null or empty token sends no header at all.
                if (!appCheckToken.isNullOrEmpty()) {
                    setRequestProperty("X-Firebase-AppCheck", appCheckToken)
                }
            }

            connection.outputStream.use { stream ->
                val payload = JSONObject()
                    .put("data", JSONObject().put("appKey", "default"))
                    .toString()
                stream.write(payload.toByteArray())
            }

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                // If reading the error body fails, the text is empty, so the status code is still
                // thrown.
                val errorText = runCatching {
                    val errorStream =
                        connection.errorStream ?: connection.inputStream
                    ToStringHelper.readBytes(errorStream, 2_048).decodeToString()
                }.getOrDefault("")
                throw IllegalStateException("HTTP ${connection.responseCode} ${errorText.take(300)}")
            }

            connection.inputStream.use { stream -> ToStringHelper.readBytes(stream, 262_144).decodeToString() }
        } finally {
            connection.disconnect()
        }
    }
}
