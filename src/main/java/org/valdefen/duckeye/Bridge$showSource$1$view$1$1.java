/*
 * A WebViewClient for the source browser overlay. It updates the shared Bridge fields loading,
 * mainUrl and sslError, and calls reportSource when a page starts, when it finishes, on each
 * history update and on a main-page certificate error. onPageStarted clears sslError first, so any
 * error stored later belongs to the new page. onReceivedSslError stores an error only when the
 * failing address equals mainUrl.
 */
package org.valdefen.duckeye;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

public final class Bridge$showSource$1$view$1$1 extends WebViewClient {
    public final Bridge bridge;

    public Bridge$showSource$1$view$1$1(Bridge bridge) {
        this.bridge = bridge;
    }

    // Only http, https and file addresses load.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        String scheme = req.getUrl().getScheme();
        boolean block = (!"http".equals(scheme) && !"https".equals(scheme)
                && !"file".equals(scheme));
        // Only allowed main-frame navigations update mainUrl, so subframe loads never change the
        // address that certificate errors are matched against.
        if (!block && req.isForMainFrame())
            this.bridge.mainUrl = req.getUrl().toString();
        // Returning true cancels the navigation. A mailto: link has scheme mailto, so block is
        // true and the view stays on its page.
        return block;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        this.bridge.sslError = null;
        this.bridge.loading = true;
        this.bridge.mainUrl = url;
        this.bridge.reportSource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.bridge.loading = false;
        this.bridge.reportSource(view, url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String u, boolean r) {
        this.bridge.reportSource(view, u);
    }

    // The load is always cancelled; only the main page's error is reported.
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError err) {
        handler.cancel();
        // Errors from other resources are cancelled without reaching the page, and sslError keeps
        // its value.
        if (!Intrinsics.areEqual(err.getUrl(), this.bridge.mainUrl))
            return;
        // Each listed primary error maps to a short phrase and any other code becomes "invalid".
        // reportSource reads this field next.
        this.bridge.sslError = switch (err.getPrimaryError()) {
            case android.net.http.SslError.SSL_NOTYETVALID -> "not yet valid";
            case android.net.http.SslError.SSL_EXPIRED -> "expired";
            case android.net.http.SslError.SSL_IDMISMATCH -> "the name does not match the site";
            case android.net.http.SslError.SSL_UNTRUSTED -> "untrusted issuer";
            case android.net.http.SslError.SSL_DATE_INVALID -> "invalid date";
            default -> "invalid";
        };
        this.bridge.reportSource(view, err.getUrl());
    }
}
