package org.valdefen.duckeye;

import android.content.Context;
import android.webkit.WebView;

// The shell's web view, known to the Rust core by its id.
public final class RustWebView extends WebView {
    private final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
    }

    public String getWebViewId() {
        return id;
    }
}
