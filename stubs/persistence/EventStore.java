// Stands in for the event-transport runtime's event store (not in this checkout).
package persistence;

import events.EventPayload;
import events.TransportContext;

public interface EventStore {
    void persist(TransportContext transportContext, EventPayload payload);
}
