package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class ha0 {
    // The WebView's provider, which the support library glue makes a boundary interface.
    public static ma0 b(WebView view) {
        try {
            return new ma0((WebViewProviderBoundaryInterface)
                    WebView.class.getMethod("getWebViewProvider").invoke(view));
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
