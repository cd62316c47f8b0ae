/*
 * Keeps the load timeout running while a page loads: each progress update below 100 while the
 * loading view is visible reschedules the retry runnable timeoutMillis ahead.
 */
package app.member.ui;

import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.member.client.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import tasks.LoadingHideTask;

public final class ProgressWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ProgressWebChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView v, int newProgress) {
        Intrinsics.checkNotNullParameter(v, "v");
        MainActivity activity = this.activity;
        View view = activity.loading;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loading");
            throw null;
        }
        // 0 is View.VISIBLE. Progress at 40 and then 60 each restart the full timeout, so it fires
        // only after timeoutMillis with no progress; a hidden view or progress of 100 leaves it as
        // scheduled.
        if (view.getVisibility() == 0 && newProgress < 100) {
            Handler handler = activity.mainHandler;
            LoadingHideTask handlerRunnable = activity.retryRunnable;
            handler.removeCallbacks(handlerRunnable);
            handler.postDelayed(handlerRunnable, activity.timeoutMillis);
        }
    }
}
