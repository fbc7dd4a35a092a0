package unnamed;

// Edge-to-edge below Android 8.
public final class lf extends gv {
}
