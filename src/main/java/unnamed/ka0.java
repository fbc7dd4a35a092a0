package unnamed;

import android.webkit.WebView;

// A WebView feature of the support library, and whether the installed WebView has it.
public final class ka0 {
    public static final ka0 c = new ka0("WEB_MESSAGE_LISTENER");
    private final String name;

    private ka0(String name) {
        this.name = name;
    }

    // Whether the installed WebView supports the feature; c is the one known here.
    public static boolean a(String feature) {
        return c.name.equals(feature) && c.b();
    }

    // Whether the WebView holds the support library glue that serves the feature.
    public boolean b() {
        try {
            Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                    WebView.getWebViewClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
