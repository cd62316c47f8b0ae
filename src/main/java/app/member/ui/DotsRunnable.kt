/*
 * Animates loading text: each run shows the text plus counter mod 4 dots, so counts 0, 1, 2, 3, 4
 * show none, one, two, three, none, then it reposts itself.
 */
package app.member.ui

import android.widget.TextView
import app.member.client.MainActivity
import kotlin.jvm.internal.Ref.IntRef

/** Shows [text] followed by 0 to 3 dots, one step every 500 ms, until removed from mainHandler. */
class DotsRunnable(
    private val textView: TextView,
    private val text: String,
    private val counter: IntRef,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        textView.text = text + ".".repeat(counter.element % 4)
        counter.element++
        activity.mainHandler.postDelayed(this, 500)
    }
}
