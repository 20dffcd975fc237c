/*
 * Immutable state record of one agent with Lombok getters. It is built only through the generated
 * builder, for example AccountStatus.newBuilder().setId(id).setAgentType(type).build().
 */
package api.client;

import lombok.Builder;
import lombok.Getter;

/**
 * The state of one agent of the account.
 */
@Getter
@Builder(builderMethodName = "newBuilder", builderClassName = "Builder", setterPrefix = "set")
public class AccountStatus {
    private final String id, name, version, platform, model, serialNumber;
    private final ConnectionState connectionState;
    private final AgentType agentType;
    private final long lastSeenTime, uptime;

    public enum ConnectionState {CONNECTED, DISCONNECTED}
}
