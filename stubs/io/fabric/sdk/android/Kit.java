// Stand-in for the Fabric SDK kit base class.
package io.fabric.sdk.android;

/**
 * Has no abstract methods, unlike Fabric's Kit.
 */
public abstract class Kit {
}
