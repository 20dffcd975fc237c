// Stand-in for com.teskalabs.cvio.CatVision, the third-party screen-sharing SDK, which no registry
// serves. Screen sharing is not rebuilt: this asks the system's screen-capture consent, counts the
// share as started when it is given, and keeps a client tag; no screen is sent anywhere.
// Only the members the app calls.
package com.teskalabs.cvio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.io.IOException;
import java.util.UUID;

public class CatVision {

    private static CatVision instance;

    private final String clientTag = "[" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase() + "]";
    private double downscaleFactor = 2.0;
    private boolean started;

    public static synchronized CatVision getInstance(Context context) {
        if (instance == null)
            instance = new CatVision();
        return instance;
    }

    public String getClientTag() {
        return clientTag;
    }

    public void overrideDownscaleFactor(double factor) {
        downscaleFactor = factor;
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks the user for screen-capture consent; the answer comes to the activity under requestCode. */
    public void requestStart(Activity activity, int requestCode) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
    }

    public void onActivityResult(Activity activity, int resultCode, Intent data) {
        started = resultCode == Activity.RESULT_OK;
    }

    public void reset() throws IOException {
        if (!started)
            throw new IOException("screen sharing not started");
    }

    public void stop() {
        started = false;
    }
}
