package unnamed;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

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

    // Whether the WebView holds the support library glue and the glue serves the feature.
    public boolean b() {
        try {
            return BoundaryInterfaceReflectionUtil.containsFeature(factory().getSupportedFeatures(), name);
        } catch (Throwable e) {
            return false;
        }
    }

    private static WebViewProviderFactoryBoundaryInterface factory;

    // The glue's factory, loaded from the WebView once: Ipc asks for the feature, then the provider.
    static synchronized WebViewProviderFactoryBoundaryInterface factory() throws ReflectiveOperationException {
        if (factory == null) factory = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebViewProviderFactoryBoundaryInterface.class,
                (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                        WebView.getWebViewClassLoader()).getDeclaredMethod("createWebViewProviderFactory").invoke(null));
        return factory;
    }
}
