package unnamed;

// The single "no value" a callback returns.
public final class o70 {
    public static final o70 a = new o70();
}
