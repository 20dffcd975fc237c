/*
 * A plain, mutable holder for one speed-test result, with public fields filled by the caller. The
 * text fields start empty. downloadSpeed, uploadSpeed and pingTime start at -1, while ping,
 * received and sent start at 0. The rtts and durations lists are Vectors, which lock on each
 * single call.
 */
package com.bradania.android.sdk.probe;

import java.util.List;
import java.util.Vector;

public class TestResult {
    public String ip = "";
    public String host = "";
    public String serverName = "";
    public String country = "";
    public String city = "";
    public double ping; 
    public List<String> rtts = new Vector<String>();
    public List<Double> durations = new Vector<Double>();
    public String network = "";
    public String connectionType = "";
    public String provider = "";
    public double downloadSpeed = -1;
    public double uploadSpeed = -1;
    public double pingTime = -1;
    public int received = 0;
    public int sent = 0;
    public String error = "";
}
