package unnamed;

import android.app.Activity;

// f(1, activity): the answer to Bridge.back; the activity leaves when the page did not handle back.
public final class f implements kj {
    private final Activity activity;

    public f(int kind, Activity activity) {
        this.activity = activity;
    }

    @Override
    public Object d(Object handled) {
        if (!(Boolean) handled) activity.finish();
        return o70.a;
    }
}
