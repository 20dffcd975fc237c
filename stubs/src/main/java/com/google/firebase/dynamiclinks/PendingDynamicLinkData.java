// Stand-in for com.google.firebase:firebase-dynamic-links (PendingDynamicLinkData), which no registry
// serves. Only the members the app calls: the link read from the launch intent's data.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
