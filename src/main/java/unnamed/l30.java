package unnamed;

import android.content.Context;
import android.os.Process;

// Hides and shows a window's system bars.
public abstract class l30 {
    // Hides the system bars.
    public abstract void w();

    // Lets a swipe show the hidden bars for a while.
    public abstract void l();

    // Shows the system bars.
    public abstract void x();

    // PERMISSION_GRANTED (0) when this app holds the permission.
    public static int f(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
