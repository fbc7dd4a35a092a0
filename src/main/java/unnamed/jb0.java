package unnamed;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

// jb0(window, view, 1): the bars through the window's insets controller (Android 11 and up);
// jb0(window, view, 0): through the system UI flags.
public final class jb0 extends kb0 {
    private final WindowInsetsController controller;

    public jb0(Window window, fa0 view, int kind) {
        super(window, view, kind);
        this.controller = kind == 1 ? window.getInsetsController() : null;
    }

    @Override
    public void w() {
        if (controller == null) super.w();
        else controller.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void l() {
        if (controller == null) super.l();
        else controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void x() {
        if (controller == null) super.x();
        else controller.show(WindowInsets.Type.systemBars());
    }
}
