package unnamed;

// A one-method callback.
public interface kj {
    Object d(Object value);
}
