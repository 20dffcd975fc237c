// Stand-in for com.google.firebase:firebase-dynamic-links (FirebaseDynamicLinks), which no registry
// serves and whose service is discontinued. Only the members the app calls. The link is the launch
// intent's data (an App Link); with no data the result is null, as the real API gives when the app
// was opened without a link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent == null || intent.getData() == null)
            return Tasks.forResult(null);
        // Any data URI counts as the link here; the real method reports only links that came
        // through its own service.
        return Tasks.forResult(new PendingDynamicLinkData(intent.getData()));
    }
}
