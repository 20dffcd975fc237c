/*
 * Holds the outcome of one speed test: speeds, ping, transferred volume, location, network type,
 * target server and sample series. Instances come only from Builder. Its constructor captures the
 * current network type, and its build() copies every collected value across and derives serverInfo
 * from the server. Afterwards only location, accuracy and ping can change, through setters. The
 * has* methods report whether a value was set, and the is*Valid methods judge whether it is
 * positive.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SpeedTestResult implements Serializable {

    private final static long serialVersionUID = 0L;

    /**
     * Milliseconds since the epoch, as from Date.getTime(); it is 0 when the builder's date() was
     * never called.
     */
    private long dateInMillis;
    private Float downloadSpeed;
    private Float uploadSpeed;
    private Float downloadCrossTrafficSpeed;
    private Float uploadCrossTrafficSpeed;
    private Integer ping;
    /**
     * Primitive doubles, so 0 both when set to zero and when never set.
     */
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    private Float longitude;
    private Float latitude;
    private Float accuracy;
    /**
     * Holds a ConnectivityManager type, a TelephonyManager network type on mobile, or -1 with no
     * active network. Both schemes use small numbers, so the raw value alone does not say which
     * scheme applies.
     */
    private int connectionType;
    private String connectionTypeHuman;
    /**
     * Set by build() from server.printInfo(); it stays null when no server was given.
     */
    private String serverInfo;
    private Server server;
    /**
     * The sample lists are the very list objects handed to the builder, not copies, so later
     * changes by the caller show through.
     */
    private ArrayList<Long> downloadSamples;
    private ArrayList<Long> uploadSamples;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> RSSISamples;
    private Float downloadCrossTrafficTransferredMb;
    private Float uploadCrossTrafficTransferredMb;
    /**
     * toString() prints this value as lengthInMillis.
     */
    private long length;
    private String crossTrafficStatsErrors;

    /**
     * Private, so instances are created only by Builder.build().
     */
    private SpeedTestResult() {

    }

    public Float getAccuracy() {
        return accuracy;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Returns the same value as getConnectionType().
     */
    public int getConnectionTypeId() {
        return connectionType;
    }

    public String getConnectionTypeHuman() {
        return connectionTypeHuman;
    }

    public String getCrossTrafficStatsErrors() {
        return crossTrafficStatsErrors;
    }

    /**
     * Returns a new Date on each call, so changing it does not alter this result.
     */
    public Date getDate() {
        return new Date(dateInMillis);
    }

    public Float getDownloadCrossTrafficSpeed() {
        return downloadCrossTrafficSpeed;
    }

    public Float getDownloadCrossTrafficTransferredMb() {
        return downloadCrossTrafficTransferredMb;
    }

    public ArrayList<Long> getDownloadSamples() {
        return downloadSamples;
    }

    public Float getDownloadSpeed() {
        return downloadSpeed;
    }

    public double getDownloadTransferredMb() {
        return downloadTransferredMb;
    }

    public Float getLatitude() {
        return latitude;
    }

    public long getLength() {
        return length;
    }

    public ArrayList<Double> getLinkSpeedSamples() {
        return linkSpeedSamples;
    }

    public Float getLongitude() {
        return longitude;
    }

    public Integer getPing() {
        return ping;
    }

    public ArrayList<Double> getPingToRouterSamples() {
        return pingToRouterSamples;
    }

    public ArrayList<Integer> getRSSISamples() {
        return RSSISamples;
    }

    public Server getServer() {
        return server;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public Float getUploadCrossTrafficSpeed() {
        return uploadCrossTrafficSpeed;
    }

    public Float getUploadCrossTrafficTransferredMb() {
        return uploadCrossTrafficTransferredMb;
    }

    public ArrayList<Long> getUploadSamples() {
        return uploadSamples;
    }

    public Float getUploadSpeed() {
        return uploadSpeed;
    }

    public double getUploadTransferredMb() {
        return uploadTransferredMb;
    }

    /**
     * The has* checks test only for null, not for positive values; hasServerInfo also treats "" as
     * absent.
     */
    public boolean hasDownloadSpeed() {
        return downloadSpeed != null;
    }

    public boolean hasPing() {
        return ping != null;
    }

    public boolean hasServerInfo() {
        return serverInfo != null && !serverInfo.equals("");
    }

    public boolean hasUploadSpeed() {
        return uploadSpeed != null;
    }

    /**
     * Unboxes the stored Float, so hasDownloadSpeed() must be true first. A zero or negative speed
     * counts as invalid.
     */
    public boolean isDownloadSpeedValid() {
        return getDownloadSpeed() > 0;
    }

    /**
     * As with the speed checks, the Integer is unboxed, so hasPing() must hold first.
     */
    public boolean isPingValid() {
        return getPing() > 0;
    }

    public boolean isServerValid() {
        return getServer() != null;
    }

    public boolean isUploadSpeedValid() {
        return getUploadSpeed() > 0;
    }

    /**
     * All four checks must pass. Evaluation stops at the first failure, so ping and the speeds are
     * unboxed only once the server is present and the earlier values are positive.
     */
    public boolean isValid() {
        return isServerValid() && isPingValid() && isDownloadSpeedValid() && isUploadSpeedValid();
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    /**
     * The value is boxed into the Integer field, so after this call hasPing() is true.
     */
    public void setPing(int ping) {
        this.ping = ping;
    }

    /**
     * serverInfo is recomputed from server here instead of using the stored field. The sample
     * lists, location and cross-traffic values are left out.
     */
    @Override
    public String toString() {
        return "SpeedTestResult{" +
                "dateInMillis=" + dateInMillis +
                ", downloadSpeed=" + downloadSpeed +
                ", uploadSpeed=" + uploadSpeed +
                ", downloadCrossTrafficSpeed=" + downloadCrossTrafficSpeed +
                ", uploadCrossTrafficSpeed=" + uploadCrossTrafficSpeed +
                ", ping=" + ping +
                ", downloadTransferredMb=" + downloadTransferredMb +
                ", uploadTransferredMb=" + uploadTransferredMb +
                ", connectionTypeHuman='" + connectionTypeHuman + '\'' +
                ", serverInfo='" + (server != null ? server.printInfo() : "") + '\'' +
                ", lengthInMillis=" + length +
                '}';
    }

    /**
     * Collects values through chained setters and creates the result in build(). Fields that are
     * never set keep Java defaults: null for boxed values and lists, 0 for primitives.
     */
    public static class Builder {
        private long dateInMillis;
        private Float downloadSpeed;
        private Float uploadSpeed;
        private Float downloadCrossTrafficSpeed;
        private Float uploadCrossTrafficSpeed;
        private Integer ping;
        private double downloadTransferredMb;
        private double uploadTransferredMb;
        /**
         * Location and accuracy are primitive floats here, so a built result always has non-null
         * values for them, 0 when unset. The double inputs are narrowed to float.
         */
        private float longitude;
        private float latitude;
        private float accuracy;
        private Server server;
        private long length;
        private Float downloadCrossTrafficTransferredMb;
        private Float uploadCrossTrafficTransferredMb;
        private String crossTrafficStatsErrors;

        /**
         * Stays null until initConnectionType finds an active network.
         */
        private Integer connectionType;
        private String connectionTypeHuman;

        private ArrayList<Long> downloadSamples;
        private ArrayList<Long> uploadSamples;

        private ArrayList<Double> linkSpeedSamples;
        private ArrayList<Double> pingToRouterSamples;
        private ArrayList<Integer> RSSISamples;

        /**
         * The network type is captured here, when the builder is created, not when build() runs.
         */
        public Builder(Context context) {
            initConnectionType(context);
        }

        private void initConnectionType(Context context) {
            // A missing ConnectivityManager and a missing active network both leave connectionType
            // null.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            } else {
                activeNetwork = null;
            }
            if (activeNetwork != null) {
                connectionType = activeNetwork.getType();
            }

            // On mobile networks the telephony network type is stored instead
            if (connectionType != null) {
                // For example, on an LTE connection TYPE_MOBILE (0) is replaced by
                // TelephonyManager.NETWORK_TYPE_LTE (13).
                if (connectionType == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        connectionType = telephonyManager.getNetworkType();
                    }
                }
            }

            // Read independently of the branches above, so it is set even without an active
            // network.
            connectionTypeHuman = CommonUtils.getNetworkGeneration(context);
        }

        public Builder RSSISamples(ArrayList<Integer> RSSISamples) {
            this.RSSISamples = RSSISamples;
            return this;
        }

        public Builder accuracy(double accuracy) {
            this.accuracy = (float) accuracy;
            return this;
        }

        public SpeedTestResult build() {

            SpeedTestResult speedTestResult = new SpeedTestResult();

            // -1 (no type) when there was no active network
            speedTestResult.connectionType = connectionType != null ? connectionType : -1;
            speedTestResult.connectionTypeHuman = connectionTypeHuman;

            speedTestResult.downloadSpeed = downloadSpeed;
            speedTestResult.uploadSpeed = uploadSpeed;
            speedTestResult.ping = ping;

            speedTestResult.longitude = longitude;
            speedTestResult.latitude = latitude;
            speedTestResult.accuracy = accuracy;

            speedTestResult.downloadTransferredMb = downloadTransferredMb;
            speedTestResult.uploadTransferredMb = uploadTransferredMb;

            speedTestResult.dateInMillis = dateInMillis;
            speedTestResult.server = server;

            // serverInfo is derived once, here, so later changes to the Server's location do not
            // update it.
            if (server != null) {
                speedTestResult.serverInfo = server.printInfo();
            }

            speedTestResult.length = length;

            speedTestResult.downloadSamples = downloadSamples;
            speedTestResult.uploadSamples = uploadSamples;
            speedTestResult.linkSpeedSamples = linkSpeedSamples;
            speedTestResult.pingToRouterSamples = pingToRouterSamples;
            speedTestResult.RSSISamples = RSSISamples;

            speedTestResult.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
            speedTestResult.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;

            speedTestResult.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
            speedTestResult.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
            speedTestResult.crossTrafficStatsErrors = crossTrafficStatsErrors;

            return speedTestResult;
        }

        public Builder crossTrafficStatsErrors(String crossTrafficStatsErrors) {
            this.crossTrafficStatsErrors = crossTrafficStatsErrors;
            return this;
        }

        /**
         * Stores only the millisecond value, so later changes to the passed Date have no effect.
         */
        public Builder date(Date date) {
            dateInMillis = date.getTime();
            return this;
        }

        public Builder downloadCrossTrafficSpeed(Float downloadCrossTrafficSpeed) {
            this.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
            return this;
        }

        public Builder downloadCrossTrafficTransferredMb(Float downloadCrossTrafficTransferredMb) {
            this.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
            return this;
        }

        public Builder downloadSamples(ArrayList<Long> downloadSamples) {
            this.downloadSamples = downloadSamples;
            return this;
        }

        /**
         * Takes a primitive, so once this is called the built result's hasDownloadSpeed() is true;
         * left uncalled, the speed stays null. The same holds for uploadSpeed.
         */
        public Builder downloadSpeed(float downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        public Builder downloadTransferredMb(double downloadTransferredMb) {
            this.downloadTransferredMb = downloadTransferredMb;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = (float) latitude;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder linkSpeedSamples(ArrayList<Double> linkSpeedSamples) {
            this.linkSpeedSamples = linkSpeedSamples;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = (float) longitude;
            return this;
        }

        /**
         * Without this call ping stays null, and the result's hasPing() is false.
         */
        public Builder ping(int ping) {
            this.ping = ping;
            return this;
        }

        public Builder pingToRouterSamples(ArrayList<Double> pingToRouterSamples) {
            this.pingToRouterSamples = pingToRouterSamples;
            return this;
        }

        /**
         * The Server is kept by reference, and build() also uses it to derive serverInfo.
         */
        public Builder targetServer(Server server) {
            this.server = server;
            return this;
        }

        public Builder uploadCrossTrafficSpeed(Float uploadCrossTrafficSpeed) {
            this.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;
            return this;
        }

        public Builder uploadCrossTrafficTransferredMb(Float uploadCrossTrafficTransferredMb) {
            this.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
            return this;
        }

        public Builder uploadSamples(ArrayList<Long> uploadSamples) {
            this.uploadSamples = uploadSamples;
            return this;
        }

        public Builder uploadSpeed(float uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            return this;
        }

        public Builder uploadTransferredMb(double uploadTransferredMb) {
            this.uploadTransferredMb = uploadTransferredMb;
            return this;
        }
    }
}
