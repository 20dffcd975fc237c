/*
 * Immutable code with an optional detail, which getMessage turns into readable text.
 */
package com.bradania.android.sdk.Public;

/**
 * Why a Wi-Fi speed test stopped or what it warns about. Codes: 1 no samples, 2 no Wi-Fi,
 * 3 exception, 4 interrupted, 5 unstable, 6 slow, 7 congested.
 */
public class WifiSpeedTestError {

    private final int code;
    private final String message;

    /**
     * Code only; getMessage then returns the bare text for the code.
     */
    public WifiSpeedTestError(int code) {
        this(code, null);
    }

    public WifiSpeedTestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The text for the code, followed by the detail given at construction, if any.
     */
    public String getMessage() {
        String text;
        switch (code) {
            case 1: text = "No samples"; break;
            case 2: text = "No Wi-Fi connection"; break;
            case 3: text = "Exception"; break;
            case 4: text = "Interrupted"; break;
            case 5: text = "Unstable Wi-Fi"; break;
            case 6: text = "Slow Wi-Fi"; break;
            case 7: text = "Congested Wi-Fi"; break;
            default: text = "Error " + code; break;
        }
        // For example, code 6 with detail "2 Mbps" gives "Slow Wi-Fi: 2 Mbps", and code 9 without
        // detail gives "Error 9".
        return message == null ? text : text + ": " + message;
    }
}
