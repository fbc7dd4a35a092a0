package org.valdefen.duckeye;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import unnamed.fa0;
import unnamed.ha0;
import unnamed.ka0;
import unnamed.ma0;
import unnamed.nk;
import unnamed.y8;

public final class Ipc {
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public static final class Companion {
  }

  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;

    // Use a web message listener where the WebView supports one,
    // otherwise a JavaScript interface, both under the name "ipc".
    if (ka0.a("WEB_MESSAGE_LISTENER")) {
      // Only the app's own origin, where the Rust core serves its pages, may post.
      Uri start = Uri.parse(Rust.START_URL);
      Set<String> allowedOrigins = Collections.singleton(start.getScheme() + "://" + start.getAuthority());
      nk listener = new nk(this);
      if (!ka0.c.b()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }
      ma0 provider = ha0.b(webView);
      String[] origins = allowedOrigins.toArray(new String[0]);
      WebViewProviderBoundaryInterface boundary = provider.a;
      boundary.addWebMessageListener("ipc", origins, new y8(new fa0(0, listener)));
    } else {
      this.webView.addJavascriptInterface(this, "ipc");
    }
  }

  @JavascriptInterface
  public final void postMessage(String message) {
    if (message != null) {
      Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
    }
  }
}
