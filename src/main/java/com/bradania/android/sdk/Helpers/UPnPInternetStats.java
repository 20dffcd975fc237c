/*
 * Reads the router's WAN byte counters over UPnP and passes them to a Listener. Run records the
 * current Wi-Fi BSSID, then runs UpnpDiscoveryThread and waits for it. It then takes the first
 * discovered device whose description yields a WANCommonInterfaceConfig control URL and, when
 * autoCollect is set, polls that URL through collectData. Each poll sends a SOAP GetTotalBytesSent
 * request and a SOAP GetTotalBytesReceived request and reports the extracted totals with codes 200
 * and 100. Problems accumulate in errors and are reported with code 300. isValid tells callers
 * whether that URL still belongs to the current network, and isDone tells them whether run has
 * ended.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.os.Build;

import com.bradania.android.sdk.model.UpnpDevice;
import com.bradania.android.sdk.probe.ProbeCommands;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UPnPInternetStats extends Thread {

    private Context context;

    /**
     * Semicolon-terminated messages tagged by their source, appended by discovery, resolution and
     * each request; run reports the whole string.
     */
    private String errors = "";
    private Listener listener;
    /**
     * Absolute control URL of the first device that resolved; it stays empty if none did.
     */
    private String controlURL = "";
    /**
     * The BSSID seen when run began, which isValid compares against.
     */
    private String lastBSSID = null;
    /**
     * Polling window used by collectData; with 1000 ms and a 1 s pause after each pass, it usually
     * allows one pair of requests.
     */
    private long collectDurationMs = 1000;
    private boolean autoCollect = false;
    /**
     * Set in run's finally, so it becomes true on every exit, including the early return and
     * exceptions.
     */
    private boolean finished = false;

    public UPnPInternetStats(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Recorded before discovery, which ties the control URL to the network the search ran
            // on.
            lastBSSID = ProbeCommands.getWifiBssid(context);
            UpnpDiscoveryThread thread = new UpnpDiscoveryThread(context);
            thread.start();
            SdkLogger.logMessage("UPnPThread - STARTED");
            // Blocks until discovery has finished, so the device list and errors read below are
            // complete.
            thread.join();
            SdkLogger.logMessage("UPnPThread - FINISHED");
            if (!thread.getErrors().isEmpty()) {
                errors += thread.getErrors();
            }
            if (!thread.getDevices().isEmpty()) {
                for (UpnpDevice device : thread.getDevices()) {
                    // Devices are tried in discovery order and the first that resolves is used;
                    // failed ones only add to errors.
                    if (resolveControlUrl(device)) {
                        SdkLogger.logMessage("mainRouter::Location: " + device.getLocation());
                        break;
                    }
                }
                if (autoCollect) {
                    collectData();
                    SdkLogger.logMessage("UPnP collection started!");
                }
            } else {
                // With no devices the listener gets the error text here, and the return skips the
                // closing report below.
                errors += "[UPnPIS]Devices not found;";
                if (listener != null) {
                    listener.onResult(300, errors);
                }
                return;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            if (listener != null) {
                listener.onResult(300, errors + ";[UPnPIS:0]" + e.getMessage() + ";");
            }
        } finally {
            finished = true;
        }

        // Reached after success or after an exception. After an exception, this report follows the
        // one sent in the catch.
        if (!errors.isEmpty()) {
            SdkLogger.logMessage("Errors: " + errors);
            if (listener != null) {
                listener.onResult(300, errors);
            }
        }
    }

    /**
     * True only when run recorded a BSSID, the current BSSID is non-empty and has no ERROR marker,
     * the two match, and a control URL was resolved. Any exception, for example from a null
     * current BSSID, is logged and gives false.
     */
    public boolean isValid() {
        try {
            String bssid = ProbeCommands.getWifiBssid(context);
            if (lastBSSID == null) {
                SdkLogger.logMessage("UPnPInternetStats::isValid error -> lastBSSID == null");
                SdkLogger.appendLog("UPnPInternetStats:isValid error", "lastBSSID == null");
                return false;
            } else if (bssid.isEmpty() || bssid.contains("ERROR")) {
                SdkLogger.logMessage("UPnPInternetStats::isValid error -> " + bssid);
                SdkLogger.appendLog("UPnPInternetStats:isValid error", bssid);
                return false;
            } else if (!lastBSSID.contentEquals(bssid)) {
                SdkLogger.logMessage("UPnPInternetStats::isValid: error -> lastBSSID != bssid");
                SdkLogger.appendLog("UPnPInternetStats:isValid: error", "lastBSSID != bssid");
                return false;
            } else if (controlURL == null || controlURL.isEmpty()) {
                SdkLogger.logMessage("UPnPInternetStats::isValid: error -> fullControlURL empty or null");
                SdkLogger.appendLog("UPnPInternetStats:isValid: error", "fullControlURL empty or null");
                return false;
            } else {
                SdkLogger.logMessage("UPnPInternetStats::isValid: TRUE");
                return true;
            }
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
            SdkLogger.logCrashlytics(e, this.context);
        }
        return false;
    }

    /**
     * True once run has exited on any path; it says nothing about whether a control URL was found.
     */
    public boolean isDone() {
        return finished;
    }

    /**
     * Blocks the caller, because the polling thread is joined here. Request errors land in errors:
     * when called from run they reach the listener in run's closing report, and when called from
     * elsewhere nothing reports them.
     */
    public void collectData() {
        SdkLogger.appendLog("UPnPIS:collectData", "#3");
        // Query the byte counters once per second until the collection time is over
        Thread collectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long finishTime = System.currentTimeMillis() + collectDurationMs;
                // The deadline is checked only before each pass, so a started pass always
                // finishes. Each request may take up to 3 s to connect and 3 s to read, so a pass
                // can run well beyond the window.
                while (System.currentTimeMillis() < finishTime) {
                    requestSentBytes();
                    requestReceivedBytes();
                    CommonUtils.sleep(1000L);
                }
            }
        });
        collectionThread.start();
        try {
            collectionThread.join();
        } catch (Exception e) {
            errors += "[UPnPIS:2]" + e.getMessage() + ";";
            SdkLogger.logThrowable(e);
        }
    }

    /**
     * Takes the first controlURL element that follows the first mention of
     * WANCommonInterfaceConfig in the device description, resolves it to an absolute URL and
     * stores it in the field. It returns false and adds a message to errors when the service or
     * element is missing; a null description or a malformed URL is caught the same way.
     */
    private boolean resolveControlUrl(UpnpDevice device) {
        try {
            String mainXML = device.getXmlDescription();
            // This local shadows the field, which is assigned only once resolution has succeeded.
            String controlURL = "";

            SdkLogger.logMessage("getControlURL::mainXML: " + mainXML);

            if (mainXML.contains("WANCommonInterfaceConfig")) {
                // Searching from the service name skips the controlURL elements of services listed
                // before it. If none follows, startIndex is -1 and the bounds check rejects it.
                int startIndex = mainXML.indexOf("<controlURL>", mainXML.indexOf("WANCommonInterfaceConfig"));
                int endIndex = mainXML.indexOf("</controlURL>", startIndex);
                if (startIndex >= 0 && endIndex >= 0) {
                    controlURL = mainXML.substring(startIndex + ("<controlURL>").length(), endIndex);
                }
            }

            if (controlURL.isEmpty()) {
                errors += "[UPnPIS]controlURL.isEmpty():" + device.getFriendlyName() + ";";
                return false;
            }
            SdkLogger.logMessage("controlURL: " + controlURL);

            // Resolved against the description's URL: a path with a leading slash from the host
            // root, any other from the description's folder.
            this.controlURL = new URL(new URL(device.getLocation()), controlURL).toString();
            SdkLogger.appendLog("UPnPIS:getControlURL:fullURL", this.controlURL);
            SdkLogger.logMessage("fullControlURL: " + this.controlURL);
            return true;
        } catch (Throwable e) {
            errors += "[UPnPIS:1]" + e.getMessage() + ";";
            SdkLogger.logThrowable(e);
        }
        return false;
    }

    /**
     * Posts a SOAP GetTotalBytesSent call to controlURL and reports the text between the
     * NewTotalBytesSent tags with code 200, as a string exactly as the router sent it. If the tags
     * are absent, including in an error body read after a non-200 reply, the listener still gets
     * code 200 with an empty string. Network and parse failures go only to errors.
     */
    private void requestSentBytes() {
        String sentBytes = "";
        HttpURLConnection connection = null;
        InputStream responseStream;
        SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4");

        try {
            connection = (HttpURLConnection) new URL(controlURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // Asks the router to close the connection after replying; the finally block also
            // disconnects it.
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent\"");
            // Set timeout in ms
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            // Lets the SOAP envelope below be written as the request body.
            connection.setDoOutput(true);

            SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.1");
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesSent xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesSent></s:Body></s:Envelope>");
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            SdkLogger.appendLog("UPnPIS:requestSentBytes:responseCode", responseCode + "");
            SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.2");

            // A non-200 reply is still read, from the error stream, so its body is logged below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseStream = connection.getInputStream();
            } else {
                responseStream = connection.getErrorStream();
            }
            SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.2.1");
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.2.2");
            byte[] buffer = new byte[1024];
            int length;
            while ((length = responseStream.read(buffer)) != -1) {
                SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.2.3");
                result.write(buffer, 0, length);
                SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.2.4");
            }
            SdkLogger.appendLog("UPnPIS:requestSentBytes", "#4.3");

            String responseXml = result.toString("UTF-8");

            {
                int startIndex = responseXml.indexOf("<NewTotalBytesSent>");
                // The end tag is searched from startIndex. When the opening tag is missing,
                // startIndex is -1, the search covers the whole text, and the bounds check rejects
                // the pair.
                int endIndex = responseXml.indexOf("</NewTotalBytesSent>", startIndex);
                if (startIndex >= 0 && endIndex >= 0) {
                    sentBytes = responseXml.substring(startIndex + ("<NewTotalBytesSent>").length(), endIndex);
                }
            }

            SdkLogger.appendLog("UPnPIS:requestSentBytes", responseXml);
            if (listener != null) {
                listener.onResult(200, sentBytes);
            }

        } catch (Throwable e) {
            SdkLogger.appendLog("UPnPIS:requestSentBytes:error", SdkLogger.stackTraceToString(e));
            errors += "[UPnPIS:3]" + e.getMessage() + ";";
            SdkLogger.logThrowable(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same exchange as requestSentBytes but for GetTotalBytesReceived, reported with code 100. It
     * has the same timeouts, the same empty result when the tag is missing, and the same error
     * handling.
     */
    private void requestReceivedBytes() {
        String receivedBytes = "";
        HttpURLConnection connection = null;
        InputStream responseStream;
        SdkLogger.appendLog("UPnPIS:requestReceivedBytes", "#5");

        try {
            connection = (HttpURLConnection) new URL(controlURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesReceived\"");

            // Set timeout in ms
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            connection.setDoOutput(true);

            SdkLogger.appendLog("UPnPIS:requestReceivedBytes", "#5.1");
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesReceived xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesReceived></s:Body></s:Envelope>");
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            SdkLogger.appendLog("UPnPIS:requestReceivedBytes:responseCode", responseCode + "");
            SdkLogger.appendLog("UPnPIS:requestReceivedBytes", "#5.2");

            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseStream = connection.getInputStream();
            } else {
                responseStream = connection.getErrorStream();
            }

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = responseStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            SdkLogger.appendLog("UPnPIS:requestReceivedBytes", "#5.3");

            String responseXml = result.toString("UTF-8");

            {
                int startIndex = responseXml.indexOf("<NewTotalBytesReceived>");
                int endIndex = responseXml.indexOf("</NewTotalBytesReceived>", startIndex);
                if (startIndex >= 0 && endIndex >= 0) {
                    receivedBytes = responseXml.substring(startIndex + ("<NewTotalBytesReceived>").length(), endIndex);
                }
            }

            SdkLogger.appendLog("UPnPIS:requestReceivedBytes", responseXml);
            if (listener != null) {
                listener.onResult(100, receivedBytes);
            }

        } catch (Throwable e) {
            SdkLogger.appendLog("UPnPIS:requestReceivedBytes:error", SdkLogger.stackTraceToString(e));
            errors += "[UPnPIS:4]" + e.getMessage() + ";";
            SdkLogger.logThrowable(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The listener can be replaced at any time. Its callbacks arrive on run's thread or on the
     * polling thread, never on the caller's thread.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * resultCode is 100 for the received total, 200 for the sent total, 300 for error text. result
     * is a String in every call here.
     */
    public interface Listener {
        void onResult(int resultCode, Object result);
    }

}
