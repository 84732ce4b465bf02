// Stands in for the dependency-injection null check (Dagger style; not in this checkout).
package di;

public final class Preconditions {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }
}
