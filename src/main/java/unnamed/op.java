package unnamed;

public final class op {
    public static int a(long a, long b) {
        return Long.compare(a, b);
    }
}
