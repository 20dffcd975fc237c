// Stand-in for io.fabric.sdk.android.Kit of the retired Fabric SDK (no registry serves it):
// the base type of the kits passed to Fabric.with. Only what the SDK uses.
package io.fabric.sdk.android;

/**
 * Empty here, though Fabric's Kit declares abstract methods each kit implements.
 */
public abstract class Kit {
}
