// Stands in for the event-transport runtime's logging class; only its name is used, as logger name.
package events;

public final class TransportLog {
}
