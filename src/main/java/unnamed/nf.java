package unnamed;

import android.view.Window;
import android.view.WindowManager;

// Edge-to-edge from Android 9: the content goes into a cutout on the short edges.
public class nf extends mf {
    @Override
    public void a(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
