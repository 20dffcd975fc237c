/*
 * Supplies ordered lists of metric names, one chosen by network type and one fixed default; each
 * call returns a new mutable list.
 */
package com.bradania.android.sdk.cellinfo;

import java.util.ArrayList;
import java.util.List;

public class MetricList {

    public static List<String> getMetricsFor(String networkType) {
        List<String> metrics = new ArrayList<>();

        // Only a non-null type other than exactly 'WIFI' gets the packet and throughput metrics,
        // placed first; the match is case-sensitive.
        if (networkType != null && !networkType.contentEquals("WIFI")) {
            metrics.add("PacketTrafficAndQuality");
            metrics.add("Throughput");
        }

        metrics.add("PhoneState");

        metrics.add("PoorDominance");
        metrics.add("SignalStrength");
        metrics.add("VoiceTrafficAndQuality");
        metrics.add("Coverage");
        metrics.add("MobilityAndHOs");
        metrics.add("NeighborVisibility");

        return metrics;
    }

    public static List<String> getDefaultMetrics() {
        List<String> metrics = new ArrayList<>();

        metrics.add("PhoneState");
        metrics.add("PacketTrafficAndQuality");
        metrics.add("Throughput");

        return metrics;
    }
}
