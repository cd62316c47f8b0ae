/*
 * Delegates straight to loadNextUrl; the kind argument does not change what run does.
 */
package tasks

import app.member.client.MainActivity

/** The page-load timeout: when it runs, the next URL of the rotation is tried. */
class LoadingHideTask(private val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        activity.loadNextUrl()
    }
}
