/*
 * Immutable key, value and type, plus two untyped extras, with Lombok getters.
 */
package api.client;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Parameter {
    private final String key, value, type;
    private final Object extra1, extra2;
}
