// Stands in for the event-transport runtime's event type (not in this checkout).
package events;

public interface EventPayload {
}
