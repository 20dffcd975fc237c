/*
 * Assembles one speed test record for Gson: user, server, ping, download and upload results, plus
 * operator and build details of the device. Every constructor runs init, which reads telephony
 * operator data, Build properties and the serving cell id. The full constructor also builds the
 * nested User from the given id, a Client and a Location, and converts the test result into Speed
 * and PingResult holders. Speed, PingResult and User carry no SerializedName, so their JSON keys
 * are their field names.
 */
package com.bradania.android.sdk.Public.Model;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Tests.AppProfile;

public class mobileTakenTest {

    @SerializedName("User")
    public User User;

    @SerializedName("Server")
    public Server Server;

    @SerializedName("Ping")
    public PingResult Ping;

    @SerializedName("Download")
    public Speed Download;

    @SerializedName("Upload")
    public Speed Upload;

    @SerializedName("NetworkOperatorCode")
    public String NetworkOperatorCode;

    @SerializedName("NetworkOperatorName")
    public String NetworkOperatorName;

    @SerializedName("Device")
    public String Device;

    @SerializedName("DeviceBrand")
    public String DeviceBrand;

    @SerializedName("DeviceHardware")
    public String DeviceHardware;

    @SerializedName("DeviceModel")
    public String DeviceModel;

    @SerializedName("DeviceProduct")
    public String DeviceProduct;

    @SerializedName("DeviceCdmaCellId")
    public int DeviceCdmaCellId;

    @SerializedName("DeviceGsmCellId")
    public int DeviceGsmCellId;

    @SerializedName("BuildId")
    public String BuildId;

    @SerializedName("Manufacturer")
    public String Manufacturer;

    @SerializedName("CarrierName")
    public String CarrierName;

    /**
     * Comes from the network's country, via getNetworkCountryIso.
     */
    @SerializedName("IsoCountryCode")
    public String IsoCountryCode;

    /**
     * Split out of NetworkOperatorCode by init; null when that code is missing or shorter than
     * three characters.
     */
    @SerializedName("MobileCountryCode")
    public String MobileCountryCode;

    @SerializedName("MobileNetworkCode")
    public String MobileNetworkCode;

    /**
     * Set only for servers whose Domain contains the host checked in the full constructor;
     * otherwise null.
     */
    @SerializedName("CDNPoP")
    public String CDNPoP;

    /**
     * Copied as given from the caller; no range is checked.
     */
    @SerializedName("VpnActive")
    public int VpnActive;

    public mobileTakenTest(Context context) {
        init(context);
    }

    public mobileTakenTest(User user, Context context) {
        // init leaves User untouched, so the assignment afterwards is not overwritten.
        init(context);
        this.User = user;
    }

    /**
     * description becomes User.Id. speedTestResult must have a non-null ping, and server a
     * non-null Domain.
     */
    public mobileTakenTest(Context context, int description, Location location,
                    Server server, SpeedTestResult speedTestResult, int vpnActive) {
        // Client takes AppProfile.profileId as its id; its LicenseId is the fixed value Client
        // sets.
        this.User = new User(description, new Client(AppProfile.profileId), location);
        this.Server = server;
        // intValue drops any fractional part of the ping.
        this.Ping = new PingResult(speedTestResult.getPing().intValue());
        // Speeds are scaled by 1000 and truncated to int: 12.3456 becomes 12345, and anything
        // below 0.001 becomes 0.
        this.Download = new Speed((int) (speedTestResult.getDownloadSpeed() * 1000));
        this.Upload = new Speed((int) (speedTestResult.getUploadSpeed() * 1000));

        this.VpnActive = vpnActive;

        // CDNPoP uses the server's city, so server.Location and its City must be present when the
        // domain matches.
        if (server.Domain.contains("loadingtest.com"))
            this.CDNPoP = server.Location.City;

        // init runs last but writes only device and operator fields, so it overwrites nothing set
        // above.
        init(context);
    }

    private void init(Context context) {
        // With no telephony service, the operator, country and carrier fields stay null and both
        // cell ids are -1.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            this.NetworkOperatorName = tm.getNetworkOperatorName();
            this.NetworkOperatorCode = tm.getNetworkOperator();
            this.IsoCountryCode = tm.getNetworkCountryIso();
        }
        this.DeviceBrand = Build.BRAND;
        this.Device = Build.DEVICE;
        this.DeviceHardware = Build.HARDWARE;
        this.BuildId = Build.ID;
        this.Manufacturer = Build.MANUFACTURER;
        this.DeviceModel = Build.MODEL;
        this.DeviceProduct = Build.PRODUCT;
        // The serving cell's id; -1 when it is of the other kind or unknown.
        CellLocation cell = null;
        try {
            cell = tm != null ? tm.getCellLocation() : null;
        } catch (SecurityException e) {
            // no location permission: the ids stay unknown
        }
        // A cell cannot be both kinds, so at least one of the two ids is -1.
        this.DeviceCdmaCellId = cell instanceof CdmaCellLocation ? ((CdmaCellLocation) cell).getBaseStationId() : -1;
        this.DeviceGsmCellId = cell instanceof GsmCellLocation ? ((GsmCellLocation) cell).getCid() : -1;
        // CarrierName holds the same value as NetworkOperatorName.
        this.CarrierName = this.NetworkOperatorName;
        // Operator code is MCC (first three digits) followed by MNC
        if (!TextUtils.isEmpty(this.NetworkOperatorCode) &&
                this.NetworkOperatorCode.length() >= 3) {
            // Example: "12345" gives MCC "123" and MNC "45"; "123" gives MCC "123" and leaves MNC
            // null.
            this.MobileCountryCode = this.NetworkOperatorCode.substring(0, 3);
            if (this.NetworkOperatorCode.length() >= 4)
                this.MobileNetworkCode = this.NetworkOperatorCode.substring(3);
        }
    }

    @Override
    public String toString() {
        // Gives a one-line debug summary; Download, Upload and Ping print through their own
        // toString, and null holders print as null.
        return "downloadSpeed - " + this.Download +
                ", uploadSpeed - " + this.Upload +
                ", pingResult - " + this.Ping +
                ", user - " + this.User +
                ", server - " + this.Server +
                ", networkOperatorCode - " + this.NetworkOperatorCode +
                ", networkOperatorName - " + this.NetworkOperatorName +
                ", device - " + this.Device +
                ", deviceBrand - " + this.DeviceBrand +
                ", deviceHardware - " + this.DeviceHardware +
                ", deviceModel - " + this.DeviceModel +
                ", deviceProduct - " + this.DeviceProduct +
                ", deviceCdmaCellId - " + this.DeviceCdmaCellId +
                ", deviceGsmCellId - " + this.DeviceGsmCellId +
                ", build_id - " + this.BuildId +
                ", manufacturer - " + this.Manufacturer +
                ", carrierName - " + this.CarrierName +
                ", isoCountryCode - " + this.IsoCountryCode +
                ", mobileCountryCode - " + this.MobileCountryCode +
                ", mobileNetworkCode - " + this.MobileNetworkCode +
                ", CDNPoP - " + this.CDNPoP +
                ", vpnActive - " + this.VpnActive;
    }

    public static class Speed {
        /**
         * Holds the speed as scaled by the full constructor; null when built with the no-arg
         * constructor.
         */
        public Integer speedInKbps;

        public Speed() {}

        public Speed(int value) {
            this.speedInKbps = value;
        }

        @Override
        public String toString() {
            return "speedInKbps - " + this.speedInKbps;
        }
    }

    public static class PingResult {
        /**
         * Ping time as an int; null after the no-arg constructor.
         */
        public Integer time;

        public PingResult() {}

        public PingResult(int value) {
            this.time = value;
        }

        @Override
        public String toString() {
            return "time - " + this.time;
        }
    }

    /**
     * Non-static, so each User is tied to an enclosing mobileTakenTest; its fields serialize under
     * their own names Id, Location and Client.
     */
    public class User {
        public Integer Id;

        public Location Location;

        public Client Client;

        public User(Integer userId, Client client, Location location) {
            this.Id = userId;
            this.Client = client;
            this.Location = location;
        }
    }
}
