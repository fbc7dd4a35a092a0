package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class ha0 {
    // The WebView's provider, as the support library glue hands it out.
    public static ma0 b(WebView view) {
        try {
            return new ma0(BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebViewProviderBoundaryInterface.class, ka0.factory().createWebView(view)));
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
