/*
 * Immutable pair of agent id and agent name, with Lombok generating the getters and the
 * two-argument constructor.
 */
package api.client;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The account an agent is attached to: the agent's id and name in it.
 */
@Getter
@AllArgsConstructor
public class AccountInfo {
    private final String agentId;
    private final String agentName;
}
