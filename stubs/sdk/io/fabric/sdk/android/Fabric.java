// Stand-in of the Fabric SDK (not served by any registry). Here it keeps, in this process, the
// kits the app registers, so that a kit's getInstance() finds the registered one.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the kits in use.
 */
public final class Fabric {

    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<Class<? extends Kit>, Kit>();

    private Fabric() {
    }

    /** Registers the kits; a later kit of the same class replaces the earlier one. */
    public static void with(Context context, Kit... kits) {
        synchronized (sKits) {
            for (Kit kit : kits) {
                sKits.put(kit.getClass(), kit);
            }
        }
    }

    /** The registered kit of the class, or null. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        synchronized (sKits) {
            return kitClass.cast(sKits.get(kitClass));
        }
    }
}
