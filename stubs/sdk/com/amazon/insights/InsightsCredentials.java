// Stand-in of the Amazon Insights SDK (not served by any registry). Here it holds the
// application and private keys an instance is made with.
package com.amazon.insights;

/**
 * The keys of one application.
 */
public class InsightsCredentials {

    private final String mApplicationKey;
    private final String mPrivateKey;

    InsightsCredentials(String applicationKey, String privateKey) {
        mApplicationKey = applicationKey;
        mPrivateKey = privateKey;
    }

    String getApplicationKey() {
        return mApplicationKey;
    }
}
