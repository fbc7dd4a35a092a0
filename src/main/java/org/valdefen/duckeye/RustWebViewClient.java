package org.valdefen.duckeye;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps the page's address and lets the Rust core serve its own pages.
public final class RustWebViewClient extends WebViewClient {
    public String currentUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return Rust.page(request.getUrl().toString());
    }
}
