package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.valdefen.duckeye.Ipc;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.valdefen.duckeye.MainActivity;

// MainActivity's result callback, which hands a result to the callback of that launch,
// or the web message listener that hands a message to Ipc.
public final class nk implements Function1<Object, Unit> {
    private final Object target;

    public nk(MainActivity activity) {
        this.target = activity;
    }

    public nk(Ipc ipc) {
        this.target = ipc;
    }

    @Override
    public Unit invoke(Object value) {
        if (target instanceof Ipc ipc) {
            ipc.postMessage((String) value);
        } else {
            MainActivity activity = (MainActivity) target;
            Function1<Object, Unit> callback = activity.resultCallback;
            activity.resultCallback = null;
            if (callback != null) callback.invoke(value);
        }
        return Unit.INSTANCE;
    }
}
