/*
 * STAND-IN for com.renledex.android.fing.engine.FingService, the bound service of the proprietary
 * device-discovery engine, which no package registry serves. It has only what app.engine.status
 * calls. Its engine works from what this machine itself knows, and sends no traffic:
 * - discovery: the Wi-Fi connection and DHCP data Android gives (through WifiConnectionBuilder,
 *   which falls back on this device's own interface), then the neighbours already in the kernel's
 *   ARP table (/proc/net/arp), reported as progress to the probe listener;
 * - account: there is no account service here to check an activation code against, so activation
 *   is refused with an error and no account is ever attached; logout always succeeds;
 * - sync: with no account to sync, a sync request ends in an error state.
 */
package com.renledex.android.fing.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.renledex.android.fing.engine.model.net.HardwareAddress;
import com.renledex.android.fing.engine.model.net.Ip4Address;
import com.renledex.android.fing.engine.model.net.IpSubnet;
import com.renledex.android.fing.engine.model.net.NetworkSnapshot;
import com.renledex.android.fing.engine.model.net.Node;
import com.renledex.android.fing.engine.wifi.channel.ConnectionInfo;
import com.renledex.android.fing.engine.wifi.channel.WifiConnectionBuilder;

import api.client.AccountInfo;
import api.client.NetworkNode;
import api.client.NetworkProbe;
import api.client.ServiceError;
import api.client.ServiceMonitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FingService extends Service {

    private Engine engine;
    private volatile boolean connected;

    @Override
    public void onCreate() {
        super.onCreate();
        engine = new Engine(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        connected = true;
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        engine.getDiscovery().stop();
        return false;
    }

    @Override
    public void onDestroy() {
        engine.worker.shutdownNow();
        super.onDestroy();
    }

    public class ServiceBinder extends Binder {
        public boolean isConnected() {
            return connected;
        }

        public Engine getEngine() {
            return engine;
        }
    }

    /**
     * All engine work runs in order on one worker thread; listeners are called there.
     */
    public static class Engine {
        private final Context context;
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final AccountAgent accountAgent = new AccountAgent();
        private final Discovery discovery = new Discovery();
        private volatile NetworkProbe.Listener probeListener;
        private volatile ServiceMonitor.Listener serviceListener;
        private volatile ServiceError lastError;

        Engine(Context context) {
            this.context = context.getApplicationContext();
        }

        public AccountAgent getAccountAgent() {
            return accountAgent;
        }

        public Discovery getDiscovery() {
            return discovery;
        }

        public void setProbeListener(NetworkProbe.Listener listener) {
            probeListener = listener;
        }

        public void setServiceListener(ServiceMonitor.Listener listener) {
            serviceListener = listener;
        }

        private void changeState(ServiceMonitor.ServiceState state) {
            ServiceMonitor.Listener listener = serviceListener;
            if (listener != null) {
                listener.onServiceStateChanged(state);
            }
        }

        private void fail(String description) {
            lastError = new ServiceError(description);
            changeState(ServiceMonitor.ServiceState.RUNNING_IDLE_ERROR);
        }

        public class AccountAgent {
            public boolean isReady() {
                return getAccount() != null;
            }

            /**
             * Always null: no account can be attached on this machine.
             */
            public AccountInfo getAccount() {
                return null;
            }

            public ServiceError getLastError() {
                return lastError;
            }

            public void activate(String code, String agentName) {
                worker.execute(() -> fail("no account service on this machine can check the activation code"));
            }

            public void logout() {
                worker.execute(() -> changeState(ServiceMonitor.ServiceState.DISABLED));
            }
        }

        public class Discovery {
            private Future<?> run;

            public synchronized void start() {
                stop();
                run = worker.submit(this::discover);
            }

            public synchronized void stop() {
                if (run != null) {
                    run.cancel(true);
                }
            }

            public void requestSync(String agentId, String agentName) {
                worker.execute(() -> {
                    changeState(ServiceMonitor.ServiceState.RUNNING_SYNC);
                    fail("agent " + agentId + " has no account to sync with");
                });
            }

            private void discover() {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcp = wifi.getDhcpInfo();
                ConnectionInfo connection = WifiConnectionBuilder.buildConnectionInfo(wifi.getConnectionInfo(), dhcp, wifi.getScanResults());
                long now = System.currentTimeMillis();
                NetworkSnapshot snapshot = new NetworkSnapshot();
                snapshot.timestamp = now;
                snapshot.name = connection.getSsid();
                snapshot.subnet = new IpSubnet(connection.getIpAddress(), connection.getPrefixLength());
                snapshot.gatewayAddress = connection.getGateway();
                // this device, valid until its DHCP lease ends
                snapshot.node = new NetworkNode(connection.getIpAddress(), now,
                        dhcp != null && dhcp.leaseDuration > 0 ? now + dhcp.leaseDuration * 1000L : 0);
                snapshot.members.add(new Node(connection.getMacAddress(), connection.getIpAddress()));
                snapshot.enrichmentEnabled = accountAgent.isReady();
                snapshot.state = NetworkProbe.ProbeState.RUNNING;
                report(snapshot, 50, NetworkProbe.ProbeResult.IN_PROGRESS);

                // Columns: IP address, HW type, flags (0x2: complete), HW address, mask, device.
                try (BufferedReader arp = new BufferedReader(new FileReader("/proc/net/arp"))) {
                    arp.readLine();
                    for (String line = arp.readLine(); line != null; line = arp.readLine()) {
                        String[] f = line.trim().split("\\s+");
                        if (f.length >= 4 && (Integer.decode(f[2]) & 2) != 0) {
                            snapshot.members.add(new Node(HardwareAddress.parse(f[3]), new Ip4Address(InetAddress.getByName(f[0]).getAddress())));
                        }
                    }
                } catch (IOException e) {
                    // Android 10+ keeps the table from apps: only this device is known then
                }
                snapshot.state = NetworkProbe.ProbeState.READY;
                report(snapshot, 100, NetworkProbe.ProbeResult.COMPLETED);
            }

            /**
             * Nothing is reported once the run is stopped.
             */
            private void report(NetworkSnapshot snapshot, int progress, NetworkProbe.ProbeResult result) {
                NetworkProbe.Listener listener = probeListener;
                if (listener == null || Thread.currentThread().isInterrupted()) {
                    return;
                }
                snapshot.progress = progress;
                snapshot.nodeCount = snapshot.members.size();
                listener.onProbeProgress(NetworkProbe.ProbeType.DISCOVERY, snapshot, result);
            }
        }
    }
}
