/*
 * Levels of IPv6 reach, from NONE up to I6S_INTERNET.
 */
package com.renledex.android.fing.engine.model.net;

public enum Ipv6Support {
    NONE, LOCAL, I6S_INTERNET
}
