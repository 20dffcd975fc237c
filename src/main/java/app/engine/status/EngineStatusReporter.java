/*
 * Turns engine events into JSON strings for an agent layer and tracks the account login state.
 * Engine events arrive through the probe and service-monitor listener methods, while the setters
 * are called by other code to install the service binder, agent identity, detail policy and result
 * callbacks. onProbeProgress builds a progress JSON for each accepted probe update, and
 * onServiceStateChanged drives the login state and answers the pending login or logout callback.
 * Field access is synchronized on this object. Results are posted through the handler, so
 * callbacks run on the handler's thread after the lock is released.
 */
package app.engine.status;

import android.os.Handler;

import com.renledex.android.fing.engine.FingService;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;

import api.client.AccountInfo;
import api.client.NetworkNode;
import api.client.NetworkProbe;
import api.client.ResponseSink;
import api.client.ScanUpdate;
import api.client.ServiceError;
import api.client.ServiceMonitor;

import org.json.JSONException;
import org.json.JSONObject;

class EngineStatusReporter implements NetworkProbe.Listener, ServiceMonitor.Listener {

    private final Handler handler;

    /**
     * Read by onProbeProgress to choose between enrichment handling and a plain progress report.
     */
    private boolean active;
    private FingService.ServiceBinder service;
    private String agentId;
    private String agentName;
    /**
     * Timestamp baseline for enrichment; it is set from the first partial result that carries a
     * host timestamp, and it is only replaced through setLastUpdate.
     */
    private long lastUpdate;
    private LoginState state = LoginState.FSAS_NOT_LOGGED;
    private DetailPolicy detailPolicy;

    private AgentManager.ResultCallback loginCallback;
    private AgentManager.ResultCallback logoutCallback;
    /**
     * Kept after each post, so it receives every accepted progress update.
     */
    private AgentManager.ResultCallback completionCallback;

    public EngineStatusReporter(Handler handler) {
        this.handler = handler;
    }

    private synchronized boolean isEngineReady() {
        return service != null && service.isConnected()
                && service.getEngine().getAccountAgent().isReady();
    }

    /**
     * An unrecognized level falls back to an empty object, as NONE does, so the caller can still
     * add its progress fields.
     */
    private JSONObject buildStatusJson(final NetworkSnapshot snapshot, final DetailLevel detail) {
        if (detail == DetailLevel.NONE) {
            return new JSONObject();
        } else if (detail == DetailLevel.SUMMARY) {
            return StatusJsonBuilder.toSummaryJson(snapshot);
        } else if (detail == DetailLevel.FULL) {
            return StatusJsonBuilder.toFullJson(snapshot);
        } else {
            return new JSONObject();
        }
    }

    /**
     * A null callback drops the message; the post moves delivery off the caller's thread and out
     * of the synchronized block.
     */
    private void postError(final AgentManager.ResultCallback callback, final Exception error) {
        if (callback == null)
            return;
        handler.post(() -> deliverError(callback, error));
    }

    private void postResult(final AgentManager.ResultCallback callback, final String result) {
        if (callback == null)
            return;
        handler.post(() -> deliverResult(callback, result));
    }

    private static void deliverError(final AgentManager.ResultCallback callback, final Exception error) {
        callback.onResult(null, error);
    }

    private static void deliverResult(final AgentManager.ResultCallback callback, final String result) {
        callback.onResult(result, null);
    }

    synchronized void setAgentName(final String agentName) {
        this.agentName = agentName;
    }

    synchronized boolean isActive() {
        return active;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onInitialQuery(NetworkSnapshot info, ResponseSink sink) {
        sink.reply(1);
    }

    @Override
    public void onSnapshot(NetworkSnapshot info) {
    }

    @Override
    public synchronized void onProbeProgress(NetworkProbe.ProbeType probe, NetworkSnapshot info, NetworkProbe.ProbeResult result) {
        // Updates are dropped until a completion callback is set, and also for an invalid or
        // expired host. setDetailPolicy must be called before updates arrive, because detailPolicy
        // is read without a check.
        if (completionCallback == null)
            return;
        NetworkNode host = info.node;
        if (host != null && (host.isInvalid() || host.isExpired())) {
            return;
        }
        // Identification and netbox probes always report full progress, whatever info.progress
        // says.
        int progress = probe == NetworkProbe.ProbeType.IDENTIFICATION || probe == NetworkProbe.ProbeType.NETBOX ? 100 : info.progress;
        long timestamp = host != null && host.getTimestamp() > 0 ? host.getTimestamp() : 0;
        boolean enriched = false;
        boolean completed = true;
        // set while an enrichment-enabled result is still below full progress
        boolean partial = false;
        if (info.enrichmentEnabled) {
            partial = progress < 100;
            boolean active = isActive();
            long lastUpdate = getLastUpdate();
            // Example: active, a non-identification probe, a result other than IN_PROGRESS,
            // lastUpdate 1000 and host timestamp 1500; the newer timestamp forces progress 100,
            // enriched true and partial false, so completed is true.
            if (active) {
                if (probe == NetworkProbe.ProbeType.IDENTIFICATION) {
                    enriched = true;
                } else if (result == NetworkProbe.ProbeResult.IN_PROGRESS
                        || lastUpdate > 0 && timestamp > getLastUpdate()) {
                    progress = 100;
                    enriched = true;
                    partial = false;
                } else {
                    // A sync is requested only for a full-progress result while the engine is
                    // ready.
                    if (!partial && isEngineReady())
                        service.getEngine().getDiscovery().requestSync(agentId, agentName);
                }
            }
            // When inactive, completion only needs full progress: at progress 60, partial is true
            // and completed is false.
            completed = active && enriched || !active && !partial;
        } else {
            completed = info.state == NetworkProbe.ProbeState.READY;
        }
        JSONObject json;
        if (partial) {
            json = buildStatusJson(info, detailPolicy.getPartialLevel());
            // Only the first partial result that has a timestamp sets the baseline; for example,
            // lastUpdate 0 and timestamp 1200 store 1200.
            if (getLastUpdate() == 0 && timestamp > 0) {
                setLastUpdate(timestamp);
            }
        } else {
            json = buildStatusJson(info, detailPolicy.getDefaultLevel());
        }
        // If the JSON fields cannot be added or serialized, the empty string is posted instead.
        String response = "";
        try {
            json.put("progress", Integer.toString(progress));
            json.put("enriched", enriched ? "true" : "false");
            json.put("completed", completed ? "true" : "false");
            response = json.toString(4);
        } catch (Exception ignored) {

        }
        postResult(completionCallback, response);
    }

    @Override
    public void onProbeEvent(NetworkProbe.ProbeEvent event) {
    }

    @Override
    public synchronized void onServiceStateChanged(ServiceMonitor.ServiceState serviceState) {
        // setService must be called before state changes arrive, because service is read here
        // without a null check.
        if (!service.isConnected()) {
            return;
        }
        if (state == LoginState.FSAS_LOGGING_IN && serviceState == ServiceMonitor.ServiceState.RUNNING_IDLE_OK) {
            AccountInfo account = service.getEngine().getAccountAgent().getAccount();
            // With no account yet, the state stays FSAS_LOGGING_IN and a later RUNNING_IDLE_OK can
            // still finish the login.
            if (account != null) {
                setState(LoginState.FSAS_LOGGED);
                if (loginCallback != null) {
                    // The callback is cleared before posting, so each login request is answered
                    // once.
                    AgentManager.ResultCallback callback = loginCallback;
                    loginCallback = null;
                    JSONObject json = StatusJsonBuilder.toAccountJson(account);
                    try {
                        postResult(callback, json.toString(4));
                    } catch (Exception e) {
                        postError(callback, e);
                    }
                    return;
                }
            }
        }
        if (state == LoginState.FSAS_LOGGING_IN && serviceState == ServiceMonitor.ServiceState.RUNNING_IDLE_ERROR) {
            state = LoginState.FSAS_NOT_LOGGED;
            if (loginCallback != null) {
                AgentManager.ResultCallback callback = loginCallback;
                loginCallback = null;
                ServiceError error = service.getEngine().getAccountAgent().getLastError();
                // A missing engine error still yields the message prefix, with an empty
                // description.
                postError(callback, new Exception("Account could not be activated: " + (error == null ? "" : error.getDescription())));
                return;
            }
        }
        if (state == LoginState.FSAS_LOGGING_OUT && serviceState == ServiceMonitor.ServiceState.DISABLED) {
            state = LoginState.FSAS_NOT_LOGGED;
            if (logoutCallback != null) {
                AgentManager.ResultCallback callback = logoutCallback;
                logoutCallback = null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("attached", "false");
                    postResult(callback, json.toString(4));
                } catch (JSONException e) {
                    postError(callback, e);
                }
                return;
            }
        }
        // These two steps follow sync activity while logged in: a sync moves the state to
        // FSAS_UPDATING, and the next idle state returns it to FSAS_LOGGED.
        if (state == LoginState.FSAS_LOGGED && serviceState == ServiceMonitor.ServiceState.RUNNING_SYNC) {
            state = LoginState.FSAS_UPDATING;
        }
        if (state == LoginState.FSAS_UPDATING
                && (serviceState == ServiceMonitor.ServiceState.RUNNING_IDLE_OK || serviceState == ServiceMonitor.ServiceState.RUNNING_IDLE_ERROR)) {
            state = LoginState.FSAS_LOGGED;
        }
    }

    @Override
    public void onNodeChanged(NetworkNode host, boolean to) {
    }

    @Override
    public void onScanUpdate(ScanUpdate scan) {
    }

    @Override
    public void onNodeReplaced(NetworkNode host, NetworkNode newHost) {
    }

    @Override
    public void onFollowUpQuery(NetworkSnapshot info, ResponseSink sink) {
        sink.reply(2);
    }

    @Override
    public void onNodeMerged(NetworkNode host, NetworkNode newHost, boolean to) {
    }

    @Override
    public void onNodeStatus(NetworkNode host, boolean to, boolean stopped) {
    }

    @Override
    public void onNodeCompared(NetworkNode host, NetworkNode newHost) {
    }

    @Override
    public void onAccountUpdate(AccountInfo account) {
    }

    synchronized void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    synchronized void setService(FingService.ServiceBinder service) {
        this.service = service;
    }

    synchronized void setDetailPolicy(DetailPolicy detailPolicy) {
        this.detailPolicy = detailPolicy;
    }

    synchronized void setCompletionCallback(AgentManager.ResultCallback completionCallback) {
        this.completionCallback = completionCallback;
    }

    synchronized void setLoginCallback(AgentManager.ResultCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    synchronized void setLogoutCallback(AgentManager.ResultCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    synchronized void setState(LoginState state) {
        this.state = state;
    }

    synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    synchronized void setActive(boolean active) {
        this.active = active;
    }

    synchronized long getLastUpdate() {
        return lastUpdate;
    }

    enum LoginState {
        FSAS_LOGGED, FSAS_NOT_LOGGED, FSAS_LOGGING_IN, FSAS_LOGGING_OUT, FSAS_UPDATING,
    }
}
