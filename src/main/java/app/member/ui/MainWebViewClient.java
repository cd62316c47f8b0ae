/*
 * Drives the main activity's loading from WebView callbacks. A page whose URL matches
 * activity.urlRotation switches the activity to the web state and cancels its pending retry
 * runnable; on finish the refresh spinner stops and activity.pageScripts runs. Main-frame network,
 * server and TLS failures on a matching URL advance through loadNextUrl, while other failures go
 * to handleLoadFailure. Link clicks are filtered by scheme.
 */
package app.member.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.member.client.MainActivity;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import kotlin.collections.CollectionsKt;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageCommitVisible(WebView v, String url) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(url, "url");
        MainActivity activity = this.activity;
        // A commit for a URL that urlRotation rejects leaves both the retry timer and the page
        // state untouched.
        if (activity.urlRotation.matches(url)) {
            activity.mainHandler.removeCallbacks(activity.retryRunnable);
            activity.setPageState(LoadStatus.WEB);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView v, String url) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(url, "url");
        MainActivity activity = this.activity;
        // The retry runnable is cancelled for every finished page, but the state switch and script
        // injection below happen only for a matching URL.
        activity.mainHandler.removeCallbacks(activity.retryRunnable);
        SwipeRefreshLayout swipeRefreshLayout = activity.swipe;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipe");
            throw null;
        }
        swipeRefreshLayout.setRefreshing(false);
        if (activity.urlRotation.matches(url)) {
            activity.setPageState(LoadStatus.WEB);
            v.evaluateJavascript(activity.pageScripts, null);
        }
    }

    @Override
    public final void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(r, "r");
        Intrinsics.checkNotNullParameter(e, "e");
        // Subresource errors such as a failed image are ignored; only a failed main document leads
        // to a fallback.
        if (!r.isForMainFrame()) {
            return;
        }
        MainActivity activity = this.activity;
        // A matching URL advances to the next candidate; any other URL is treated as a plain load
        // failure.
        if (activity.urlRotation.matches(r.getUrl().toString())) {
            activity.loadNextUrl();
            return;
        }
        MainActivity.handleLoadFailure(activity);
    }

    @Override
    public final void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(r, "r");
        Intrinsics.checkNotNullParameter(e, "e");
        // Only main-frame statuses of 500 and above on a matching URL advance; a 404, for example,
        // leaves the page as it is.
        if (r.isForMainFrame() && e.getStatusCode() >= 500) {
            MainActivity activity = this.activity;
            if (activity.urlRotation.matches(r.getUrl().toString())) {
                activity.loadNextUrl();
            }
        }
    }

    @Override
    public final void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(h, "h");
        Intrinsics.checkNotNullParameter(e, "e");
        // The handler is cancelled first, so a page with a certificate error is never shown; a
        // null error URL is matched as an empty string.
        h.cancel();
        MainActivity activity = this.activity;
        String url = e.getUrl();
        if (activity.urlRotation.matches(url == null ? "" : url)) {
            activity.loadNextUrl();
            return;
        }
        MainActivity.handleLoadFailure(activity);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri uri;
        String scheme;
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(r, "r");
        uri = r.getUrl();
        // Lowered with Locale.ROOT so locale rules cannot change the result; "HTTP" becomes
        // "http".
        String rawScheme = uri.getScheme();
        String externalScheme = null;
        if (rawScheme != null) {
            Locale locale = Locale.ROOT;
            String lowerCase = rawScheme.toLowerCase(locale);
            scheme = lowerCase;
        } else {
            scheme = null;
        }
        if (scheme != null) {
            switch (scheme) {
                case "http":
                    v.loadUrl(uri.buildUpon().scheme("https").build().toString());
                    return true;
                case "mailto":
                case "sms":
                case "tel":
                case "whatsapp":
                case "tg":
                    MainActivity activity = this.activity;
                    String uriScheme = uri.getScheme();
                    if (uriScheme != null) {
                        Locale locale = Locale.ROOT;
                        externalScheme = uriScheme.toLowerCase(locale);
                    }
                    if (CollectionsKt.contains(CollectionsKt.listOf(new String[]{"mailto", "tel", "sms", "whatsapp", "tg"}), externalScheme)) {
                        try {
                            // When no app handles the ACTION_VIEW intent the exception is
                            // swallowed and the link is still consumed.
                            activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                            return true;
                        } catch (ActivityNotFoundException e) {
                            return true;
                        }
                    }
                    return true;
                // about and https links return false, so the WebView loads them itself.
                case "about":
                case "https":
                    return false;
            }
        }
        // A missing scheme or any scheme not listed above is blocked by returning true.
        return true;
    }
}
