package unnamed;

// A saved page: its file and the address it came from.
public final class gx {
    public final String d;
    public final String e;

    public gx(String path, String url) {
        this.d = path;
        this.e = url;
    }
}
