package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.functions.Function1;

// g50.e: whether the resources are in dark mode.
public final class g50 implements Function1<Resources, Boolean> {
    public static final g50 e = new g50();

    @Override
    public Boolean invoke(Resources resources) {
        return (resources.getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
