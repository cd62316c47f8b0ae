/*
 * Holds the rotation's pages and the last-loaded position, and matches a URL by host only; a URL
 * with no host never matches.
 */
package app.config

import android.net.Uri

/** The page rotation; [index] is the entry loaded last, -1 before the first. */
class UrlMatcher(val urls: List<UpdateInfo>) {
    var index = -1

    /** A URL is one of the app's pages when its host is the host of an entry. */
    fun matches(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return urls.any { Uri.parse(it.url).host == host }
    }
}
