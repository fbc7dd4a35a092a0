package unnamed;

import android.view.View;
import android.view.Window;

// Hides and shows the system bars through the decor view's system UI flags.
public class kb0 extends l30 {
    private static final int BARS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private final fa0 view;

    public kb0(Window window, fa0 view, int kind) {
        this.view = view;
    }

    private void flags(int add, int clear) {
        View v = view.a;
        v.setSystemUiVisibility((v.getSystemUiVisibility() & ~clear) | add);
    }

    @Override
    public void w() {
        flags(BARS, 0);
    }

    @Override
    public void l() {
        flags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public void x() {
        flags(0, BARS);
    }
}
