/*
 * Transport protocols a port or connection can use.
 */
package com.renledex.android.fing.engine.model.net;

public enum Protocol {
    TCP, UDP
}
