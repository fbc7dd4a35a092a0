package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

// Hands the WebView's calls on to the wrapped handler.
public final class y8 implements InvocationHandler {
    private final InvocationHandler a;

    public y8(InvocationHandler handler) {
        this.a = handler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return a.invoke(proxy, method, args);
    }
}
