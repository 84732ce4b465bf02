// Stands in for the event-transport runtime's work scheduler type (not in this checkout).
package scheduling;

import events.TransportContext;

public interface TransportRuntime {
    void schedule(TransportContext transportContext, int attempt);
}
