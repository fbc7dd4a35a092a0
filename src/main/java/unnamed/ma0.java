package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

// A WebView's provider, as the support library sees it.
public final class ma0 {
    public final WebViewProviderBoundaryInterface a;

    ma0(WebViewProviderBoundaryInterface provider) {
        this.a = provider;
    }
}
