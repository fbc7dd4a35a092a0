package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

// g50.e: whether the resources are in dark mode.
public final class g50 implements kj {
    public static final g50 e = new g50();

    @Override
    public Object d(Object resources) {
        return (((Resources) resources).getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
