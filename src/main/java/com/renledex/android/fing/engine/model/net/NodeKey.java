/*
 * Which node field identifies a node: its hardware address or its IP address.
 */
package com.renledex.android.fing.engine.model.net;

public enum NodeKey {
    HWADDRESS, IPADDRESS
}
