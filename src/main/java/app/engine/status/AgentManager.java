/*
 * Singleton that owns the binding to FingService and one EngineStatusReporter, which it sets as
 * both the engine's probe listener and its service listener once bound. register must come first:
 * until the binder connects, isReady is false and every request answers with NOT_REGISTERED.
 * sendCode, startScan and unregister only arm a callback and a state on the reporter and then
 * start the engine action, so the answer arrives later through the reporter. Fields are guarded by
 * the instance lock, and direct answers are posted through a main-looper Handler.
 */
package app.engine.status;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bradania.android.sdk.util.CommonUtils;
import com.renledex.android.fing.engine.FingService;

import api.client.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the discovery engine for the device scan: binds the engine service, registers an
 * EngineStatusReporter as its listener, and passes on activation, status, scan and logout.
 * Every answer reaches its callback on the main thread.
 */
public class AgentManager {

    public interface ResultCallback {
        void onResult(String result, Exception error);
    }

    private static final String NOT_REGISTERED = "Agent is not registered";

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static AgentManager instance;

    /**
     * Bound to the main looper, so post() runs callbacks on the main thread whichever thread calls
     * in.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Application context, kept so that unbind can later release the same binding.
     */
    private Context context;
    /**
     * Null when nothing is bound; unbind checks it to know whether there is anything to undo.
     */
    private ServiceConnection connection;
    /**
     * Set by attach and cleared on disconnect or unbind; isReady depends on it.
     */
    private FingService.ServiceBinder service;
    /**
     * Replaced on each register, so callbacks armed on an earlier reporter go unused once attach
     * installs the new one.
     */
    private EngineStatusReporter reporter;

    public static synchronized AgentManager getInstance() {
        if (instance == null) {
            instance = new AgentManager();
        }
        return instance;
    }

    /**
     * Also false while the binder exists but reports itself disconnected.
     */
    public synchronized boolean isReady() {
        return service != null && service.isConnected();
    }

    /**
     * Binds the engine service; once connected, the callback gets the agent status as
     * requestStatus gives it.
     */
    public synchronized void register(Context context, final ResultCallback callback) {
        // The application context outlives the caller's component, so the binding is not tied to
        // an Activity.
        this.context = context.getApplicationContext();
        reporter = new EngineStatusReporter(handler);
        reporter.setDetailPolicy(DetailPolicy.DEFAULT);
        // The agent id is this device's unique id as CommonUtils gives it.
        reporter.setAgentId(CommonUtils.getUniqueId(this.context));
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // ServiceConnection callbacks run on the main thread. attach takes the lock before
                // it publishes the binder.
                attach((FingService.ServiceBinder) binder);
                // The first answer to register is the same account JSON that requestStatus gives
                // later.
                requestStatus(callback);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is cleared. isReady turns false, while connection and reporter
                // stay as they are.
                synchronized (AgentManager.this) {
                    service = null;
                }
            }
        };
        // bindService returns false when the service cannot be bound. No connection callback will
        // then ever come, so the failure is posted directly.
        if (!this.context.bindService(new Intent(this.context, FingService.class), connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            post(callback, null, new Exception("The engine service is not available"));
        }
    }

    /**
     * The reporter learns the binder before it becomes the engine's listener, so it already holds
     * the service when the first engine callback arrives.
     */
    private synchronized void attach(FingService.ServiceBinder binder) {
        service = binder;
        reporter.setService(binder);
        binder.getEngine().setProbeListener(reporter);
        binder.getEngine().setServiceListener(reporter);
    }

    /**
     * Activates the agent with the code. The reporter answers with the account JSON, or with the
     * engine's error.
     */
    public synchronized void sendCode(String code, String agentName, ResultCallback callback) {
        if (!isReady()) {
            post(callback, null, new Exception(NOT_REGISTERED));
            return;
        }
        // Name, callback and logging-in state are set before activate, because the engine's answer
        // comes back through the reporter.
        reporter.setAgentName(agentName);
        reporter.setLoginCallback(callback);
        reporter.setState(EngineStatusReporter.LoginState.FSAS_LOGGING_IN);
        service.getEngine().getAccountAgent().activate(code, agentName);
    }

    /**
     * The account JSON while an account is attached, else {"attached":"false"}.
     */
    public synchronized void requestStatus(ResultCallback callback) {
        if (!isReady()) {
            post(callback, null, new Exception(NOT_REGISTERED));
            return;
        }
        // A null account is treated as "nothing attached".
        AccountInfo account = service.getEngine().getAccountAgent().getAccount();
        try {
            // For example, account id a1 named Home gives
            // {"attached":"true","agentId":"a1","agentName":"Home"}, pretty-printed with an indent
            // of 4.
            JSONObject json = account != null ? StatusJsonBuilder.toAccountJson(account) : new JSONObject().put("attached", "false");
            post(callback, json.toString(4), null);
        } catch (JSONException e) {
            post(callback, null, e);
        }
    }

    /**
     * Starts a discovery; the callback gets the status JSON at each step of it. A null policy
     * keeps the current one.
     */
    public synchronized void startScan(DetailPolicy policy, ResultCallback callback) {
        if (!isReady()) {
            post(callback, null, new Exception(NOT_REGISTERED));
            return;
        }
        // A null policy keeps the reporter's current one, which is DEFAULT unless an earlier scan
        // changed it.
        if (policy != null) {
            reporter.setDetailPolicy(policy);
        }
        // The callback is armed and reporting switched on before the discovery starts, so reports
        // from its first step already have a receiver.
        reporter.setCompletionCallback(callback);
        reporter.setActive(true);
        service.getEngine().getDiscovery().start();
    }

    /**
     * Stops the discovery and its reports; the agent stays registered.
     */
    public synchronized void release() {
        if (!isReady()) {
            return;
        }
        // The discovery is stopped first; then the reporter is deactivated and its callback
        // dropped.
        service.getEngine().getDiscovery().stop();
        reporter.setActive(false);
        reporter.setCompletionCallback(null);
    }

    /**
     * Logs the agent out, then unbinds the engine service and answers {"attached":"false"}.
     */
    public synchronized void unregister(final ResultCallback callback) {
        if (!isReady()) {
            post(callback, null, new Exception(NOT_REGISTERED));
            return;
        }
        // The wrapper unbinds before it passes the reporter's answer on, so the caller sees the
        // service already released.
        reporter.setLogoutCallback((result, error) -> {
            unbind();
            callback.onResult(result, error);
        });
        // The logging-out state is set before logout, so the reporter reads the engine's answer as
        // the end of a logout.
        reporter.setState(EngineStatusReporter.LoginState.FSAS_LOGGING_OUT);
        service.getEngine().getAccountAgent().logout();
    }

    /**
     * A second call returns at once because connection is already null.
     */
    private synchronized void unbind() {
        if (connection == null) {
            return;
        }
        // The listeners are detached while the binder is still known, so the engine stops calling
        // the reporter that is being dropped.
        if (service != null) {
            service.getEngine().setProbeListener(null);
            service.getEngine().setServiceListener(null);
        }
        context.unbindService(connection);
        connection = null;
        service = null;
        reporter = null;
    }

    /**
     * Every answer goes through the main-looper handler, even on the main thread. The callback
     * therefore runs after the synchronized caller has released the lock.
     */
    private void post(final ResultCallback callback, final String result, final Exception error) {
        handler.post(() -> callback.onResult(result, error));
    }
}
