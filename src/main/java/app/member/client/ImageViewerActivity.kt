/*
 * A WebView with a blocking client loads the picture URL from the intent; the close button and
 * back press each close the screen, and handleBack and onActionClick both just finish.
 */
package app.member.client

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import app.member.ui.BlockingWebViewClient
import app.member.ui.NavClickListener
import app.member.ui.ObserverRegistry
import i.ClickTarget

/** Shows the picture of a clicked notification (extra "image_url") full screen. */
class ImageViewerActivity : ClickTarget() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        val web = findViewById<WebView>(R.id.imageWeb)
        web.webViewClient = BlockingWebViewClient()
        // With no extra nothing loads, but the screen still opens.
        intent.getStringExtra("image_url")?.let { web.loadUrl(it) }
        findViewById<Button>(R.id.btn_close).setOnClickListener(NavClickListener(this, 0))
        BackPressHelper.register(this, ObserverRegistry(this, 0))
    }

    fun handleBack() = finish()

    fun onActionClick() = finish()
}
