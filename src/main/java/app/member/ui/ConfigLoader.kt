/*
 * Fetches the remote config with an App Check token and applies it to MainActivity in a fixed
 * order: banner, maintenance check, page rotation, scripts, update offer, then the first page. Any
 * failure of the token, the fetch or the reply's parsing stores the message in lastError and shows
 * the error screen.
 */
package app.member.ui

import androidx.appcompat.app.AlertDialog
import app.config.AppCheckTokenLoader
import app.config.AppUi
import app.config.RemoteConfigLoader
import app.config.UpdateInfo
import app.config.UrlMatcher
import app.member.client.MainActivity
import app.member.client.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

class ConfigLoader(private val activity: MainActivity) {
    suspend fun load() {
        val result = try {
            val token = coroutineScope { with(AppCheckTokenLoader) { load() } }
            // The reply of a callable function: {"result": {...}}.
            JSONObject(RemoteConfigLoader.loadRemote(activity.webHelper, token)).getJSONObject("result")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            activity.lastError = e.message ?: e.toString()
            activity.setPageState(LoadStatus.ERROR)
            return
        }
        // The banner is applied before the maintenance check, so the maintenance screen also gets
        // it.
        result.optJSONObject("ui")?.let {
            MainActivity.applyBanner(
                activity,
                AppUi(
                    it.optString("splashBackground"), it.optString("loadingText"), it.optString("splashLogoPath"),
                    it.optString("logoPath"), it.optString("loadingAnimation"),
                ),
            )
        }
        if (result.optBoolean("maintenance")) {
            activity.setPageState(LoadStatus.MAINTENANCE)
            return
        }
        val urls = result.optJSONArray("urls")
        // A missing "urls" array gives an empty rotation; entries are read outside the try, so one
        // without "url" throws out of load.
        activity.urlRotation = UrlMatcher(List(urls?.length() ?: 0) { UpdateInfo(urls!!.getJSONObject(it).getString("url")) })
        val scripts = result.optJSONArray("scripts")
        // Scripts join with no separator, e.g. ["a;", "b;"] becomes "a;b;".
        activity.pageScripts = List(scripts?.length() ?: 0) { scripts!!.getString(it) }.joinToString("")
        result.optJSONObject("update")?.let {
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update_button, RedirectDialogListener(0, activity, UpdateInfo(it.getString("url"))))
                .show()
        }
        activity.loadNextUrl()
    }
}
