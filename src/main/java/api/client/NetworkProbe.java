/*
 * Callback contract through which the engine reports one probe run: start, snapshots, per-probe
 * progress, scan updates and changes to individual nodes. The enums name the probe kinds, their
 * progress and their state.
 */
package api.client;

import com.renledex.android.fing.engine.model.net.NetworkSnapshot;

/**
 * The discovery engine's probing of one network: what it reports to a listener while it runs.
 */
public interface NetworkProbe {

    interface Listener {
        void onStarted();

        /**
         * The two query callbacks hand the listener a ResponseSink, and the listener answers the
         * engine with an int through it.
         */
        void onInitialQuery(NetworkSnapshot info, ResponseSink sink);

        void onSnapshot(NetworkSnapshot info);

        /**
         * Progress names which probe (IDENTIFICATION, NETBOX or DISCOVERY) reached which
         * ProbeResult, together with the snapshot at that point.
         */
        void onProbeProgress(ProbeType probe, NetworkSnapshot info, ProbeResult result);

        void onProbeEvent(ProbeEvent event);

        void onNodeChanged(NetworkNode host, boolean to);

        void onScanUpdate(ScanUpdate scan);

        void onNodeReplaced(NetworkNode host, NetworkNode newHost);

        void onFollowUpQuery(NetworkSnapshot info, ResponseSink sink);

        void onNodeMerged(NetworkNode host, NetworkNode newHost, boolean to);

        void onNodeStatus(NetworkNode host, boolean to, boolean stopped);

        void onNodeCompared(NetworkNode host, NetworkNode newHost);
    }

    enum ProbeType {IDENTIFICATION, NETBOX, DISCOVERY}

    enum ProbeResult {IN_PROGRESS, COMPLETED}

    enum ProbeState {RUNNING, READY}

    /**
     * A probe's own event; the listeners in this code take no data from it.
     */
    class ProbeEvent {
    }
}
