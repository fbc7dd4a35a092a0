package unnamed;

import android.view.View;
import android.view.Window;

// Edge-to-edge from Android 8: the navigation bar's icons turn dark on a light scrim.
public class mf extends gv {
    @Override
    public void r(h50 statusBarStyle, h50 navigationBarStyle, Window window, View view,
            boolean statusBarIsDark, boolean navigationBarIsDark) {
        super.r(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark);
        if (!navigationBarIsDark)
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
