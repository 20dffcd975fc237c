/*
 * Turns an FCM data message into a ByteConverter command and runs it on a fresh thread through
 * ProbeCommandsManager. It also sends the probe login that carries the FCM tokens. toCommand fills
 * in defaults for any key the message lacks, so only payload is required. Both the command and the
 * login run off the caller's thread and log any failure inside it instead of rethrowing it.
 */
package com.bradania.android.sdk.Services;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.probe.ByteConverter;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.util.ProbePreferences;
import com.bradania.android.sdk.util.SdkLogger;

import org.json.JSONObject;

import java.util.Map;

/**
 * Runs the probe commands pushed through FCM and registers the device's FCM tokens. Reached from
 * FCM itself (declared in the manifest) or through BradaniaSDK.Probe.sendMessage.
 */
public class ProbeFirebaseMessagingService extends FirebaseMessagingService {

    public ProbeFirebaseMessagingService() {
        super();
    }

    /**
     * Lets code outside FCM construct the service: attaching the given context as base is what
     * makes getApplicationContext work in onMessageReceived when the system did not create the
     * service.
     */
    public ProbeFirebaseMessagingService(Context context) {
        super();
        attachBaseContext(context);
    }

    /**
     * The message data carries the command with the keys of ByteConverter: payload (required),
     * target, flags, timeout, timestamp and sdkVersion. The command runs on its own thread,
     * like the ones ConfigJobHelper runs, because it can take up to its timeout.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Taken once here so that the worker thread holds the application context rather than the
        // service.
        final Context context = getApplicationContext();
        // A non-numeric flags or timeout value throws from toCommand on this thread, before any
        // worker starts.
        final ByteConverter converter = toCommand(remoteMessage.getData(), remoteMessage.getSentTime());
        if (converter == null) {
            SdkLogger.logMessage("ProbeFirebaseMessagingService::onMessageReceived: no command");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ProbeCommandsManager.runCommand(context, converter);
                    SdkLogger.logMessage("ProbeFirebaseMessagingService::RESULT -> " + result);
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        }).start();
    }

    /**
     * Null data, or a missing or empty payload, gives null. A key that is present is used as it
     * is: target falls back to "logc" only when the key is absent, and flags and timeout go
     * through Integer.parseInt, so a present but empty or non-numeric value throws
     * NumberFormatException.
     */
    static ByteConverter toCommand(Map<String, String> data, long sentTime) {
        if (data == null || data.get("payload") == null || data.get("payload").isEmpty()) {
            return null;
        }
        ByteConverter converter = new ByteConverter();
        converter.payload = data.get("payload");
        converter.target = data.containsKey("target") ? data.get("target") : "logc";
        converter.flags = data.containsKey("flags") ? Integer.parseInt(data.get("flags")) : 0;
        converter.timeout = data.containsKey("timeout") ? Integer.parseInt(data.get("timeout")) : 60;
        // Without a timestamp key, the FCM sent time, turned into decimal text, becomes the
        // timestamp.
        converter.timestamp = data.containsKey("timestamp") ? data.get("timestamp") : sentTime + "";
        converter.sdkVersion = data.containsKey("sdkVersion") ? data.get("sdkVersion") : "SProbeSDK-4.2.88-ws-1";
        return converter;
    }

    /**
     * Probe login: sends the device id with both FCM tokens and the network it is on to the probe
     * log (logc), off the calling thread. The sent parameters are kept as the probe login params;
     * a sent login stamps the login and network-change times.
     */
    public static void sendRegistrationIdToServer(final Context context, final boolean changed, final String token, final String token2) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProbePreferences prefs = ProbePreferences.getInstance(context);
                    JSONObject login = new JSONObject();
                    // Under GDPR the login carries "NONE" instead of the stored unique id.
                    login.put("UniqueID", GdprHelper.isGdpr(context) ? "NONE" : prefs.getUniqueId());
                    login.put("FcmToken", token);
                    login.put("FcmToken2", token2);
                    login.put("Changed", changed);
                    login.put("ConnectionType", prefs.getLastConnectionType());
                    login.put("BSSID", prefs.getLastWifiBssid());
                    login.put("App", context.getPackageName() + "|" + ProbeCommandsManager.getAppVersion(context));
                    login.put("SDK", "4.2.88-ws-1");
                    // Stored before posting, so the login params are kept even when the send
                    // fails.
                    prefs.setProbeLoginParams(login.toString());
                    // Only an HTTP 200 counts as sent. A failed login is not queued for
                    // BackupWorker, and the two times are stamped only on success.
                    if (ProbeCommandsManager.sendBackupToLogc(context, login.toString())) {
                        prefs.setLastProbeLoginTime(System.currentTimeMillis());
                        prefs.setLastProbeNetworkChangeTime(System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    SdkLogger.logThrowable(e);
                    SdkLogger.logCrashlytics(e, context);
                }
            }
        }).start();
    }
}
