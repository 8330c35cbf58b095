// Stand-in of Google Play services common (not served by any registry). Here it names the result
// code GooglePlayServicesUtil answers with.
package com.google.android.gms.common;

/**
 * Result codes of the Play services availability check.
 */
public class ConnectionResult {

    /** Play services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
