package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.valdefen.duckeye.MainActivity;

// MainActivity's result callback, which hands a result to the callback of that launch.
public final class nk implements Function1<Object, Unit> {
    private final MainActivity activity;

    public nk(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Object value) {
        Function1<Object, Unit> callback = activity.resultCallback;
        activity.resultCallback = null;
        if (callback != null) callback.invoke(value);
        return Unit.INSTANCE;
    }
}
