/*
 * Values for filtering nodes by state, alert, star, flag, block or watch status.
 */
package com.renledex.android.fing.engine.model.net;

public enum NodeFilter {
    ALL, ONLINE, OFFLINE, UNRECOGNIZED, ALERTED, STARRED, FLAGGED, BLOCKED, WATCHED
}
