// Stands in for the event-transport runtime's guarded-section runner (not in this checkout).
package synchronization;

public interface ExecutionGuard {
    /** Runs the section under the guard and returns its value. */
    <T> T runGuarded(Section<T> section);

    interface Section<T> {
        T run();
    }
}
