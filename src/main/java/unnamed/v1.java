package unnamed;

import android.app.Activity;
import android.content.Intent;

// What a launcher does: 1 starts an activity for its result, 0 asks for a permission.
public final class v1 {
    private final int kind;

    public v1(int kind) {
        this.kind = kind;
    }

    void a(Activity activity, Object input, int request) {
        if (kind == 1) activity.startActivityForResult((Intent) input, request);
        else activity.requestPermissions(new String[]{(String) input}, request);
    }
}
