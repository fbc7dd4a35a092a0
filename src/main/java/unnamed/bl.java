package unnamed;

public final class bl {
    // Null-safe equals.
    public static boolean b(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
