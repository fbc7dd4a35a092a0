package unnamed;

import android.view.View;
import android.view.Window;

// Edge-to-edge from Android 10: the system adds no contrast scrim of its own.
public class of extends nf {
    @Override
    public void r(h50 statusBarStyle, h50 navigationBarStyle, Window window, View view,
            boolean statusBarIsDark, boolean navigationBarIsDark) {
        super.r(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
