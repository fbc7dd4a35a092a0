package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class y80 {
    public interface Listener {
        Insets a(View view, Insets insets);
    }

    public static final class Insets {
        public final Bars a;

        Insets(WindowInsets insets) {
            this.a = new Bars(insets);
        }
    }

    public static final class Bars {
        final WindowInsets insets;

        Bars(WindowInsets insets) {
            this.insets = insets;
        }

        // The insets of the given types (7: status, navigation and caption bars).
        public tk f(int types) {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(types);
                return new tk(i.left, i.top, i.right, i.bottom);
            }
            return new tk(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }

    public static void u(View view, Listener listener) {
        view.setOnApplyWindowInsetsListener(
                (v, insets) -> listener.a(v, new Insets(insets)).a.insets);
    }
}
