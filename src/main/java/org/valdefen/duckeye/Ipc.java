/*
 * Lets scripts in a RustWebView send string messages to the Rust core under the name "ipc". Each
 * message goes to Rust.ipc with the view's id and the URL the client holds at that moment. Where
 * the WebView supports web message listeners, a listener is registered directly on the WebView
 * provider and given the origin of Rust.START_URL as its only allowed origin. Otherwise this
 * object itself is exposed as a JavaScript interface. Both paths end in postMessage.
 */
package org.valdefen.duckeye;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebMessageListenerAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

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
    if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
      // Only the app's own origin, where the Rust core serves its pages, may post.
      Uri start = Uri.parse(Rust.START_URL);
      Set<String> allowedOrigins = Collections.singleton(start.getScheme() + "://" + start.getAuthority());
      WebViewCompat.WebMessageListener listener =
          (view, message, sourceOrigin, isMainFrame, replyProxy) -> postMessage(message.getData());
      // This check asks the installed WebView APK itself. If it fails after the public feature
      // check passed, this throws instead of registering anything.
      if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }
      // Gets the provider-side interface for this view and registers the listener on it. The
      // listener is wrapped in an adapter and an invocation handler that the boundary layer can
      // call.
      WebViewProviderBoundaryInterface provider = WebViewGlueCommunicator.getFactory().createWebView(webView);
      String[] origins = allowedOrigins.toArray(new String[0]);
      provider.addWebMessageListener("ipc", origins,
          BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new WebMessageListenerAdapter(listener)));
    } else {
      // Only methods marked @JavascriptInterface are reachable from the page, so postMessage is
      // what scripts call here.
      this.webView.addJavascriptInterface(this, "ipc");
    }
  }

  @JavascriptInterface
  public final void postMessage(String message) {
    // Null messages are dropped.
    if (message != null) {
      Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
    }
  }
}
