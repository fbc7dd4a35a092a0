package unnamed;

// A system bar style: its scrim in light and in dark mode.
public final class h50 {
    public final int a;
    public final int b;

    public h50(int lightScrim, int darkScrim, g50 detectDarkMode) {
        this.a = lightScrim;
        this.b = darkScrim;
    }
}
