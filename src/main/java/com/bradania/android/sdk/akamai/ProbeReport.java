/*
 * Holds one probe run's report for JSON serialization with Gson. Each field carries a
 * @SerializedName that gives its snake_case JSON key, and an @Expose that includes it when Gson is
 * built to serialize only exposed fields. It combines start and completion values, the user city,
 * server hostname and resolved IP with the test configuration, error counters, free-text messages,
 * ping lines and probe info. Callers fill it through setters, and it does nothing beyond storing
 * and returning values.
 */
package com.bradania.android.sdk.akamai;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.probe.model.ErrorCounters;
import com.bradania.android.sdk.probe.model.ProbeInfo;
import com.bradania.android.sdk.akamai.model.TestConfiguration;

import java.util.List;

public class ProbeReport {

    @SerializedName("started")
    @Expose
    private long started;

    @SerializedName("completed")
    @Expose
    private long completed;

    @SerializedName("user_city")
    @Expose
    private String userCity;

    @SerializedName("server_hostname")
    @Expose
    private String serverHostname;

    @SerializedName("resolved_ip")
    @Expose
    private String resolvedIp;

    @SerializedName("configuration")
    @Expose
    private TestConfiguration configuration;

    @SerializedName("errors")
    @Expose
    private ErrorCounters errors;

    @SerializedName("messages")
    @Expose
    private List<String> messages = null;

    @SerializedName("pings")
    @Expose
    private List<String> pings = null;

    @SerializedName("probe_info")
    @Expose
    private ProbeInfo probeInfo;

    public void setProbeInfo(ProbeInfo probeInfo) {
        this.probeInfo = probeInfo;
    }

    public void setResolvedIp(String resolvedIp) {
        this.resolvedIp = resolvedIp;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in the report.
     */
    public List<String> getMessages() {
        return messages;
    }

    public List<String> getPings() {
        return pings;
    }

    public String getUserCity() {
        return userCity;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public TestConfiguration getConfiguration() {
        return configuration;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public void setPings(List<String> pings) {
        this.pings = pings;
    }

    public void setConfiguration(TestConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setErrors(ErrorCounters errors) {
        this.errors = errors;
    }
}
