package unnamed;

import android.view.Window;
import android.view.WindowManager;

// Edge-to-edge from Android 11: the content goes into any cutout.
public final class pf extends of {
    @Override
    public void a(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
