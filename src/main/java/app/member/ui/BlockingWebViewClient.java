/*
 * shouldOverrideUrlLoading null-checks both arguments and then returns true for every request,
 * telling the WebView the request was handled, so no URL is ever loaded through it.
 */
package app.member.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

/**
 * WebViewClient that blocks all navigation.
 */
public final class BlockingWebViewClient extends WebViewClient {
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(r, "r");
        return true;
    }
}
