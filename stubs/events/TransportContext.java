// Stands in for the event-transport runtime's transport context (not in this checkout).
package events;

public interface TransportContext {
    String getBackendName();
}
