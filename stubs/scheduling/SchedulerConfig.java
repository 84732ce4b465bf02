// Stands in for the event-transport runtime's scheduler configuration type (not in this checkout).
package scheduling;

public interface SchedulerConfig {
    /** How long to wait before delivery attempt number attempt (1 for the first). */
    long delayMillis(int attempt);
}
