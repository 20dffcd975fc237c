/*
 * Listener contract for the engine's service state and account changes. The four ServiceState
 * values are what onServiceStateChanged receives.
 */
package api.client;

/**
 * The discovery engine's service state and account, as reported to a listener.
 */
public interface ServiceMonitor {

    interface Listener {
        void onServiceStateChanged(ServiceState state);

        void onAccountUpdate(AccountInfo account);
    }

    enum ServiceState {RUNNING_IDLE_OK, RUNNING_IDLE_ERROR, RUNNING_SYNC, DISABLED}
}
