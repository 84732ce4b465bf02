// Stands in for the event-transport runtime's backend registry (not in this checkout).
package backends;

public interface BackendRegistry {
    /** The backend registered under this name, or null when there is none. */
    TransportBackend get(String backendName);
}
