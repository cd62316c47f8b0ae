/*
 * Fetches an asset bitmap off the main thread and shows it in the given ImageView once it arrives.
 */
package app.member.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.member.client.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetImageLoader(
    private val activity: MainActivity,
    private val assetPath: String,
    private val imageView: ImageView,
) {
    suspend fun load() {
        // Network and decoding run on the IO dispatcher, and the view is changed only after
        // withContext resumes in the caller's context, which must be allowed to touch views.
        val bitmap: Bitmap? = withContext(Dispatchers.IO) {
            AssetBitmapFetcher(assetPath).fetch()
        }
        // On a failed fetch the view keeps its current image and visibility.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
            imageView.visibility = View.VISIBLE
        }
    }
}
