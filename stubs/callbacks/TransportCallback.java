// Stands in for the event-transport runtime's completion callback (not in this checkout).
package callbacks;

public interface TransportCallback {
    /** Null on success, else the failure. */
    void onComplete(Exception error);
}
