package unnamed;

import org.valdefen.duckeye.Ipc;
import org.valdefen.duckeye.MainActivity;

// MainActivity's result callback, which hands a result to the callback of that launch,
// or the web message listener that hands a message to Ipc.
public final class nk implements kj {
    private final Object target;

    public nk(MainActivity activity) {
        this.target = activity;
    }

    public nk(Ipc ipc) {
        this.target = ipc;
    }

    @Override
    public Object d(Object value) {
        if (target instanceof Ipc ipc) {
            ipc.postMessage((String) value);
        } else {
            MainActivity activity = (MainActivity) target;
            kj callback = activity.resultCallback;
            activity.resultCallback = null;
            if (callback != null) callback.d(value);
        }
        return o70.a;
    }
}
