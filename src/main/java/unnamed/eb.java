package unnamed;

import java.util.Arrays;
import java.util.List;

public final class eb {
    public static <T> List<T> y(T[] items) {
        return Arrays.asList(items);
    }
}
