/*
 * Abstract ContextWrapper with no base context that receives WifiScanner scan callbacks;
 * subclasses implement onScanUpdate.
 */
package com.renledex.android.fing.engine.wifi.channel;

import android.content.ContextWrapper;

import api.client.WifiScanner;

public abstract class WifiContextWrapper extends ContextWrapper implements WifiScanner.ScanCallback {
    protected WifiContextWrapper() {
        super(null);
    }

    public abstract void onScanUpdate();
}
