/*
 * Named list of Parameter entries; Lombok's constructor stores the list as passed.
 */
package api.client;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class ParameterGroup {
    private final String name;
    private final List<Parameter> parameters;
}
