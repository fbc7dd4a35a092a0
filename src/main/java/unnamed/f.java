package unnamed;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// f(1, activity): the answer to Bridge.back; the activity leaves when the page did not handle back.
public final class f implements Function1<Boolean, Unit> {
    private final Activity activity;

    public f(int kind, Activity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Boolean handled) {
        if (!handled) activity.finish();
        return Unit.INSTANCE;
    }
}
