package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class db {
    // The items after the first n.
    public static <T> List<T> z(Iterable<T> items, int n) {
        List<T> all = B(items);
        return new ArrayList<>(all.subList(Math.min(n, all.size()), all.size()));
    }

    // A list copy.
    public static <T> List<T> B(Iterable<T> items) {
        List<T> copy = new ArrayList<>();
        for (T item : items) copy.add(item);
        return copy;
    }
}
