/*
 * Plain int constants rather than an enum, so any int can be passed where one is expected; names
 * starting with ERROR_ use 700 to 705, and the rest use 300 to 600.
 */
package com.bradania.wifiscan.Model;

public class StatusCode {
    public static final int INSTALLED = 300;
    public static final int OPENED = 400;
    public static final int SCAN_STARTED = 500;
    public static final int PRE_RESULT = 501;
    public static final int COMPLETED = 600;
    public static final int ERROR_FATAL = 700;
    public static final int ERROR_CANCELED_BY_USER = 701;
    public static final int ERROR_INTERNET_TEST = 702;
    public static final int ERROR_WIFI_TEST = 703;
    public static final int ERROR_BAD_FING_RESULTS = 704;
    public static final int ERROR_TIMEOUT = 705;
}
