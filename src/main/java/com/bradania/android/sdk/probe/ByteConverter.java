/*
 * Public fields filled directly by ProbeFirebaseMessagingService.toCommand; sdkVersion and
 * timestamp are echoed back in the result body.
 */
package com.bradania.android.sdk.probe;

/**
 * One remote command for ProbeCommandsManager.runCommand: payload is
 * "PROBE|id=<command id><CMD><command>|", target names the log endpoint the result goes to and
 * timeout is in seconds.
 */
public class ByteConverter {
    public String sdkVersion;
    public String timestamp;
    public String payload;
    public String target;
    public int flags;
    public int timeout;
}
