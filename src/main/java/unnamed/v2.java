package unnamed;

import android.view.View;

// v2(13): pads the view by the system bars.
public final class v2 implements y80.Listener {
    public v2(int kind) {
    }

    @Override
    public y80.Insets a(View view, y80.Insets insets) {
        tk bars = insets.a.f(7);
        view.setPadding(bars.a, bars.b, bars.c, bars.d);
        return insets;
    }
}
