package unnamed;

// A back callback; a() runs on back while it is enabled.
public abstract class hw {
    public boolean enabled;

    public hw(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void a();
}
