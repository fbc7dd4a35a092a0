package unnamed;

// Insets: left, top, right, bottom.
public final class tk {
    public final int a, b, c, d;

    public tk(int left, int top, int right, int bottom) {
        this.a = left;
        this.b = top;
        this.c = right;
        this.d = bottom;
    }
}
