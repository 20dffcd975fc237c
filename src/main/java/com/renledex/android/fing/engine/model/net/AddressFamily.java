/*
 * The two IP versions; each IpAddress subclass returns one from getFamily().
 */
package com.renledex.android.fing.engine.model.net;

public enum AddressFamily {
    IPV4, IPV6
}
