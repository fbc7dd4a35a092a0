package unnamed;

// An origin: scheme, host and port.
public record p60(String scheme, String host, int port) {
}
