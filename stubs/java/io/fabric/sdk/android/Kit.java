// Stands in for Fabric 1.4.x (io.fabric.sdk.android.Kit).
package io.fabric.sdk.android;

/**
 * A library that Fabric.with starts.
 */
public abstract class Kit<Result> {
}
