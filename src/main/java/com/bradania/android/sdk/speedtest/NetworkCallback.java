/*
 * onSuccess takes an untyped Object, so receivers cast it back themselves.
 */
package com.bradania.android.sdk.speedtest;

/**
 * Outcome of a server lookup: the chosen Server, or an error text.
 */
public interface NetworkCallback {

    void onSuccess(Object data);

    void onError(String error);
}
