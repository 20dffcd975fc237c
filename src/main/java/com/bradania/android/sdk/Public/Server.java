/*
 * Gson-mapped description of a speed-test server and its location, whose identity rests only on
 * Id. copy() fills this object from another server. printInfo() turns the location into a "City,
 * Country" label. hashCode hashes Id alone so that it stays consistent with equals.
 */
package com.bradania.android.sdk.Public;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Server {

    public static final int CUSTOM_SERVER_ID = 0;

    @SerializedName("Id")
    public Integer Id;

    @SerializedName("Domain")
    public String Domain;

    @SerializedName("Version")
    public Integer Version;

    @SerializedName("Location")
    public Location Location;

    @SerializedName("Scheme")
    public String Scheme;

    @SerializedName("Script")
    public String Script;

    @SerializedName("DownloadFolderPath")
    public String DownloadFolderPath;

    @SerializedName("UploadFolderPath")
    public String UploadFolderPath;

    @SerializedName("closeServer")
    public Boolean closeServer;

    @SerializedName("CustomDownloadURL")
    public String CustomDownloadURL;

    @SerializedName("CustomUploadURL")
    public String CustomUploadURL;

    /**
     * Shallow copy: the Location object is shared with source, not duplicated.
     */
    public void copy(Server source) {
        Id = source.Id;
        Domain = source.Domain;
        Version = source.Version;
        Scheme = source.Scheme;
        Script = source.Script;
        DownloadFolderPath = source.DownloadFolderPath;
        UploadFolderPath = source.UploadFolderPath;
        closeServer = source.closeServer;
        CustomDownloadURL = source.CustomDownloadURL;
        CustomUploadURL = source.CustomUploadURL;
        Location = source.Location;
    }

    /**
     * Only Id is compared. A server without an Id equals only itself; null or another type is
     * never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Server) || this.Id == null) return false;
        Server other = (Server) obj;
        return this.Id.equals(other.Id);
    }

    @Override
    public int hashCode() {
        // Every server without an Id hashes to 0, which is consistent with equals, since such a
        // server equals only itself.
        return Id != null ? Id.hashCode() : 0;
    }

    public String printInfo() {
        // Returns "" when no Location is set. For example, City Paris and Country France give
        // "Paris, France"; a null field prints as "null".
        if (Location != null) {
            return String.format(Locale.US, "%s, %s", Location.City, Location.Country);
        }

        return "";
    }

    @Override
    public String toString() {
        return "Server{" +
                "Id=" + Id +
                ", Domain='" + Domain + '\'' +
                ", Version=" + Version +
                ", Location=" + Location +
                ", Scheme='" + Scheme + '\'' +
                ", Script='" + Script + '\'' +
                ", DownloadFolderPath='" + DownloadFolderPath + '\'' +
                ", UploadFolderPath='" + UploadFolderPath + '\'' +
                ", closeServer=" + closeServer +
                ", CustomDownloadURL='" + CustomDownloadURL + '\'' +
                ", CustomUploadURL='" + CustomUploadURL + '\'' +
                '}';
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing Server. Only City and
     * Country are read, by printInfo.
     */
    public class Location {

        @SerializedName("City")
        public String City = "";

        @SerializedName("ContinentCode")
        public String ContinentCode = "";

        @SerializedName("Country")
        public String Country = "";

        @SerializedName("CountryCode")
        public String CountryCode = "";

        /**
         * These fields are private and have no accessors, so they are reachable only through Gson
         * or reflection.
         */
        @SerializedName("PostCode")
        private String PostCode = "";

        @SerializedName("IPAddress")
        private String IPAddress = "";

        @SerializedName("Longitude")
        private Double Longitude;

        @SerializedName("Latitude")
        private Double Latitude;

        @SerializedName("Accuracy")
        private Double Accuracy;
    }
}
