package unnamed;

import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

// fa0(view): the view whose system bars a controller drives;
// fa0(0, listener): the adapter the WebView calls with a page's web messages.
public final class fa0 implements InvocationHandler {
    final View a;
    private final nk b;

    public fa0(View view) {
        this.a = view;
        this.b = null;
    }

    public fa0(int kind, nk listener) {
        this.a = null;
        this.b = listener;
    }

    // The WebView asks getSupportedFeatures() and calls
    // onPostMessage(view, message, source origin, main frame, reply).
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if ("getSupportedFeatures".equals(method.getName())) return new String[]{"WEB_MESSAGE_LISTENER"};
        if ("onPostMessage".equals(method.getName())) b.invoke(BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageBoundaryInterface.class, (InvocationHandler) args[1]).getData());
        return null;
    }
}
