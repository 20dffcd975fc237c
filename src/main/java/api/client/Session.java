/*
 * Immutable record with Lombok getters and an all-arguments constructor in field order: id,
 * revision, name.
 */
package api.client;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One network stored in the cloud: its id, the revision held locally and its file name. */
@Getter
@AllArgsConstructor
public class Session {
    private final String id;
    private final long revision;
    private final String name;
}
