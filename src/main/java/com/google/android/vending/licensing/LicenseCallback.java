package com.google.android.vending.licensing;

/**
 * Receives the result of a license query.
 */

public interface LicenseCallback {

    /**
     * Receives the query's response code, the signed data and its signature.
     */
    void dataFromServer(int responseCode, String signedData, String signature);

}
