package transport.dispatch;

import callbacks.TransportCallback;

import events.EventPayload;
import events.TransportContext;

/** Takes an event for delivery; the outcome is reported through the callback. */
public interface EventScheduler {
    void dispatch(TransportContext transportContext, EventPayload payload, TransportCallback callback);
}
