// Stands in for the event-transport runtime's backend (not in this checkout).
package backends;

import events.EventPayload;

public interface TransportBackend {
    EventPayload decorate(EventPayload payload);
}
