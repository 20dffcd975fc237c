/*
 * Discovers UPnP devices on the local Wi-Fi network with SSDP, on its own thread. run() sends one
 * M-SEARCH to the multicast group and gathers matching 200 responses for about two seconds. It
 * then fetches the description at each distinct location and keeps the devices whose parsed
 * description yields a friendly name and a model name. Found devices collect in devices and
 * failures in errors, so the getters give complete answers only after run() has returned, for
 * example after join().
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.model.UpnpDevice;
import com.bradania.android.sdk.util.CommonUtils;
import com.bradania.android.sdk.util.SdkLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class UpnpDiscoveryThread extends Thread {

    private static final String TAG = "UPnPT";

    private Context context;

    private int ssdpPort;
    private String multicastAddress;
    private String searchRequest;

    // Device and service types accepted in SSDP responses
    private static String IGD_DEVICE_URN = "urn:schemas-upnp-org:device:InternetGatewayDevice";
    private static String WAN_IP_CONNECTION_URN = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static String WAN_COMMON_INTERFACE_URN = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private static String WAN_PPP_CONNECTION_URN = "urn:schemas-upnp-org:service:WANPPPConnection:1";
    private static String ROOT_DEVICE_URN = "upnp:rootdevice";

    private static int SSDP_PORT = 1900;

    private HashSet<UpnpDevice> devices = new HashSet<>();
    /**
     * Accumulates entries such as "[UPnPT:1]message;". ":0" marks a discovery failure in run(),
     * ":1" a failed description fetch, and untagged entries a missing Wi-Fi manager or connection.
     */
    private String errors = "";

    public UpnpDiscoveryThread(Context ctx) {
        this.context = ctx;
        ssdpPort = UpnpDiscoveryThread.SSDP_PORT;
        // The SSDP group; the "ssdp.address" setting can point discovery at a responder on this
        // machine.
        multicastAddress = System.getProperty("ssdp.address", "239.255.255.250");
        // MX: 2 lets responders delay their reply by up to two seconds, which matches the
        // listening window in run(). ST ssdp:all asks every device and service to answer, so one
        // device may reply many times. The HOST header stays fixed even when ssdp.address changes
        // the destination.
        searchRequest = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: " + "ssdp:all" + "\r\n\r\n";
    }

    // Fetch device's description from its location
    private void fetchDeviceDescription(String location, final UpnpDevice dev) {
        // Reads the body line by line and joins the lines without separators before parsing. Any
        // failure, from a bad URL to a parse exception, is appended to errors and the device is
        // not added. The connection is disconnected either way.
        SdkLogger.appendLog(TAG + ":getData", "Start");

        BufferedReader reader;
        StringBuilder data = new StringBuilder();
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(location);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }

            SdkLogger.logMessage("UPnPThread::getData: url -> " + location + "\n" + data.toString());
            SdkLogger.appendLog(TAG + ":getData", location);
            SdkLogger.appendLog(TAG + ":getData", data.toString());

            // Parse received XML
            dev.parse(data.toString());

            // Add the device if the data received is valid
            if ((dev.getFriendlyName() != null) && (dev.getModelName() != null)) {
                devices.add(dev);
            }

        } catch (Exception e) {
            errors += "[" + TAG + ":1]" + e.getMessage() + ";";
            SdkLogger.logMessage("@ UPnPThread::getData:Exception: " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }


    /**
     * Returns the live set itself, not a copy.
     */
    public HashSet<UpnpDevice> getDevices() {
        return devices;
    }

    /**
     * Returns whichever element the HashSet iterates first, which is not tied to discovery order,
     * or null when no device was kept.
     */
    public UpnpDevice getFirstDevice() {
        if (devices != null && !devices.isEmpty()) {
            for (UpnpDevice device : devices) {
                return device;
            }
        }

        return null;
    }

    @Override
    public void run() {

        // Both early returns record the reason in errors and leave devices empty.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            errors += "[" + TAG + "]" + "WifiManager is null;";
            return;
        }

        if (!CommonUtils.isWifiConnected(context)) {
            errors += "[" + TAG + "]" + "No WiFi connection;";
            return;
        }

        // SSDP Discovery
        DatagramSocket socket = null;
        try {

            // Create UDP socket
            InetAddress address = InetAddress.getByName(multicastAddress);
            socket = new DatagramSocket();
            socket.setReuseAddress(true);

            // Send UPnP discovery request packet to the multicast group
            DatagramPacket packet = new DatagramPacket(
                    searchRequest.getBytes(), searchRequest.length(),
                    address, ssdpPort);
            socket.send(packet);

            // Receive timeout
            socket.setSoTimeout(2000);

            // Get response packet
            ArrayList<UpnpDevice> responseDevices = new ArrayList<UpnpDevice>();

            SdkLogger.appendLog(TAG, "0");

            long timeout = 2000;

            // endTime is the end of the listening window: 2000 ms after the
            // request was sent.
            long endTime = System.currentTimeMillis() + timeout;

            // Each receive is bounded by the 2000 ms socket timeout, so one started just before
            // endTime can hold the loop for up to about two more seconds. A timeout is swallowed,
            // and the loop then re-checks the clock.
            while (System.currentTimeMillis() < endTime) {
                // A fresh 1024-byte buffer is used each pass, so longer responses are cut to 1024
                // bytes. After a timeout the packet still reports length 1024 over zeroed data,
                // which fails the status check below.
                DatagramPacket responsePacket = new DatagramPacket(new byte[1024], 1024);
                try {
                    socket.receive(responsePacket);
                } catch (SocketTimeoutException ste) { }
                String responseText = new String(responsePacket.getData(), 0, responsePacket.getLength());

                SdkLogger.appendLog(TAG + ":loop", responseText.trim());

                // A response is kept only if its status line is a 200, compared
                // case-insensitively, and its text contains the gateway device, one of the three
                // WAN services or the root device. The match is a plain substring search over the
                // whole response.
                if (responseText.toUpperCase().startsWith("HTTP/1.1 200") &&
                        (responseText.contains(IGD_DEVICE_URN) ||
                                responseText.contains(WAN_IP_CONNECTION_URN) ||
                                responseText.contains(WAN_COMMON_INTERFACE_URN) ||
                                responseText.contains(WAN_PPP_CONNECTION_URN) ||
                                responseText.contains(ROOT_DEVICE_URN)
                        )) {
                    SdkLogger.logMessage("Found UPnP device -> " + responseText);
                    UpnpDevice device = new UpnpDevice(responsePacket.getAddress().getHostAddress(), responseText);

                    responseDevices.add(device);
                    SdkLogger.appendLog(TAG + ":loop:add", "List.size: " + responseDevices.size());

                }
            }

            SdkLogger.appendLog(TAG, "1");

            // Get data from each device's Location
            HashSet<String> uniqueLocations = new HashSet<String>();
            // Descriptions are fetched one at a time on this thread after listening ends. Only the
            // first response per location is fetched, so repeated answers from one device cost a
            // single request.
            for (UpnpDevice device : responseDevices) {
                if (!uniqueLocations.contains(device.getLocation())) {
                    SdkLogger.logMessage(TAG + "::uniqueLocation: " + device.getLocation());
                    SdkLogger.appendLog(TAG, "uniqueLocation: " + device.getLocation());
                    uniqueLocations.add(device.getLocation());
                    fetchDeviceDescription(device.getLocation(), device);
                }
            }

        } catch (Throwable e) {
            // Catching Throwable means even errors end the thread with an entry here, and the
            // socket is still closed in finally.
            errors += "[" + TAG + ":0]" + e.getMessage() + ";";
            SdkLogger.logThrowable(e);
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    public String getErrors() {
        return errors;
    }

    public UpnpDevice getGatewayDevice(Context context) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }

        String gatewayAddress = WifiUtils.getGatewayIp(context);
        if (gatewayAddress == null) {
            return null;
        }

        UpnpDevice gatewayDevice = null;
        for (UpnpDevice device : devices) {
            if (device.getHostAddress().contentEquals(gatewayAddress)) {
                gatewayDevice = device;
                break;
            }
        }

        return gatewayDevice;
    }

}
