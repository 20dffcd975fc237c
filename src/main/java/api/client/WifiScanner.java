/*
 * Holds only the callback type that is called on each Wi-Fi scan update.
 */
package api.client;

/**
 * Wi-Fi scanning as the engine sees it.
 */
public interface WifiScanner {

    interface ScanCallback {
        void onScanUpdate();
    }
}
