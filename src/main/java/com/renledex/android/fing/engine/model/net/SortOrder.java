/*
 * Keys a node list can be sorted by.
 */
package com.renledex.android.fing.engine.model.net;

public enum SortOrder {
    IPADDRESS, HWADDRESS, NAME, STATE, VENDOR, LASTCHANGE, PRIORITY
}
