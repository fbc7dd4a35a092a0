package unnamed;

import android.view.View;

// fa0(view): the view whose system bars a controller drives.
public final class fa0 {
    final View a;

    public fa0(View view) {
        this.a = view;
    }
}
