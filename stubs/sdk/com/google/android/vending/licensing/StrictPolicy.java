// Stand-in of the Play licensing library (not served by any registry). Here it is the policy
// handed to LicenseChecker, which allows access only on a "licensed" answer. The checker
// stand-in refuses every check, so the policy has nothing to decide and holds no state.
package com.google.android.vending.licensing;

/**
 * Allows access only on a licensed answer from the licence server.
 */
public class StrictPolicy {

    public StrictPolicy() {
    }
}
