package unnamed;

import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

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

    // The WebView calls onPostMessage(view, message, source origin, main frame, reply).
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if ("onPostMessage".equals(method.getName())) b.d(String.valueOf(args[1]));
        return null;
    }
}
