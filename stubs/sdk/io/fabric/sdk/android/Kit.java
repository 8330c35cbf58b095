// Stand-in of the Fabric SDK (not served by any registry). Here it is the base of the Crashlytics
// and Answers kits that the app registers with Fabric.with.
package io.fabric.sdk.android;

/**
 * A feature that can be registered with {@link Fabric}.
 */
public abstract class Kit {
}
