/*
 * Downloads the image stored under one asset path over HTTP and decodes it into a Bitmap,
 * returning null instead of throwing when anything fails.
 */
package app.member.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import util.ToStringHelper

class AssetBitmapFetcher(private val assetPath: String) {
    fun fetch(): Bitmap? = try {
        // The base address can be replaced through the member.assets.url system property, and the
        // asset path is appended as given.
        val conn = URL(System.getProperty("member.assets.url", "https://member-assets.example") + "/api/asset/${assetPath}").openConnection() as HttpURLConnection
        // A connect or read timeout after 8 seconds throws and ends in the catch below.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // Reads at most 5 MiB of image data
        val data = conn.inputStream.use { ToStringHelper.readBytes(it, 5 * 1024 * 1024) }
        // decodeByteArray returns null for bytes it cannot decode, so callers see null for both
        // network and format failures.
        BitmapFactory.decodeByteArray(data, 0, data.size)
    } catch (_: Throwable) {
        null
    }
}
