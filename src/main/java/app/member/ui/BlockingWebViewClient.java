package app.member.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import e5.h_2;

/**
 * WebViewClient that blocks all navigation.
 */
public final class BlockingWebViewClient extends WebViewClient {
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        h_2.e(v, "v");
        h_2.e(r, "r");
        // Returning true marks every navigation as handled, so this WebView never loads a new URL.
        return true;
    }
}
