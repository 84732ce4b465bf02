// Stands in for the dependency-injection factory type (Dagger style; not in this checkout).
package di;

import inject.Provider;

public interface Factory<T> extends Provider<T> {
}
