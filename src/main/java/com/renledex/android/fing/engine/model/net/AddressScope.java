/*
 * Three-way address scope, with UNKNOWN for when neither public nor private applies.
 */
package com.renledex.android.fing.engine.model.net;

public enum AddressScope {
    PUBLIC, PRIVATE, UNKNOWN
}
