// Stands in for the event-transport runtime's configuration source (not in this checkout).
package configuration;

public interface ConfigSource {
}
