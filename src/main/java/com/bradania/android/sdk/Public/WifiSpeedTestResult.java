/*
 * Holds one Wi-Fi test's headline figures (router latency, frequency, signal strength, speed, link
 * speed and data moved) together with the per-sample series gathered during the run. The
 * constructor keeps every list reference as given, and each getter hands back that same list.
 * Anything later added to one of those lists therefore shows up in this result and in its JSON.
 */
package com.bradania.android.sdk.Public;

import java.util.ArrayList;

/**
 * Result of a Wi-Fi speed test. Serialised with Gson, so the field names are the JSON keys.
 */
public class WifiSpeedTestResult {

    private int routerLatency;
    private int frequency;
    private int signalStrength;
    private double speed;
    private int linkSpeed;
    private double transferredMb;
    private ArrayList<Long> wifiSamples;
    private ArrayList<Long> procWifiSamples;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> rssiSamples;
    private ArrayList<Integer> signalLevelSamples;

    /**
     * All twelve values are positional and stored without copying, so a null list passed here
     * makes its getter return null.
     */
    public WifiSpeedTestResult(int routerLatency, int frequency, int signalStrength, double speed, int linkSpeed,
                               double transferredMb, ArrayList<Long> wifiSamples, ArrayList<Long> procWifiSamples,
                               ArrayList<Double> linkSpeedSamples, ArrayList<Double> pingToRouterSamples,
                               ArrayList<Integer> rssiSamples, ArrayList<Integer> signalLevelSamples) {
        this.routerLatency = routerLatency;
        this.frequency = frequency;
        this.signalStrength = signalStrength;
        this.speed = speed;
        this.linkSpeed = linkSpeed;
        this.transferredMb = transferredMb;
        this.wifiSamples = wifiSamples;
        this.procWifiSamples = procWifiSamples;
        this.linkSpeedSamples = linkSpeedSamples;
        this.pingToRouterSamples = pingToRouterSamples;
        this.rssiSamples = rssiSamples;
        this.signalLevelSamples = signalLevelSamples;
    }

    public int getRouterLatency() {
        return routerLatency;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public double getSpeed() {
        return speed;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public double getTransferredMb() {
        return transferredMb;
    }

    public ArrayList<Long> getWifiSamples() {
        return wifiSamples;
    }

    public ArrayList<Long> getProcWifiSamples() {
        return procWifiSamples;
    }

    public ArrayList<Double> getLinkSpeedSamples() {
        return linkSpeedSamples;
    }

    public ArrayList<Double> getPingToRouterSamples() {
        return pingToRouterSamples;
    }

    /**
     * Reads rssiSamples; the getter is spelled differently, but Gson uses the field name, so the
     * JSON key is rssiSamples.
     */
    public ArrayList<Integer> getRSSISamples() {
        return rssiSamples;
    }

    public ArrayList<Integer> getSignalLevelSamples() {
        return signalLevelSamples;
    }

    @Override
    public String toString() {
        return "WifiSpeedTestResult{routerLatency=" + routerLatency + ", frequency=" + frequency
                + ", signalStrength=" + signalStrength + ", speed=" + speed + ", linkSpeed=" + linkSpeed
                + ", transferredMb=" + transferredMb + '}';
    }
}
