// Stands in for the dependency-injection provider type (javax.inject style; not in this checkout).
package inject;

public interface Provider<T> {
    T get();
}
