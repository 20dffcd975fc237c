package com.renledex.android.fing.engine.model.net;

/**
 * Kinds of network; NetworkSnapshot defaults to WIFI.
 */
public enum NetworkType {
    WIFI, ETHERNET, IP, ETHWIFI
}
