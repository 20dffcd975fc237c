/*
 * Immutable holder of one error description, read back through getDescription.
 */
package api.client;

/**
 * The engine's last service error, as a text for people.
 */
public class ServiceError {
    private final String description;

    public ServiceError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
