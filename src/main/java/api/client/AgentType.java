/*
 * The kind of agent an AccountStatus reports: HOME or LITE.
 */
package api.client;

public enum AgentType {
    HOME, LITE
}
