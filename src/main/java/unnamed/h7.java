package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class h7 {
    // The array's items, sorted into a list.
    public static <T> List<T> B(T[] items, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<>(Arrays.asList(items));
        sorted.sort(comparator);
        return sorted;
    }
}
