// Stand-in of the Amazon Insights SDK (not served by any registry). Here it is the entry
// point SplashScreenActivity would use for A/B testing: it hands out the A/B test client and the
// event client for one set of credentials. No service is reached.
package com.amazon.insights;

import android.content.Context;

/**
 * One configured Insights instance.
 */
public class AmazonInsights {

    private final ABTestClient mABTestClient;
    private final EventClient mEventClient;

    private AmazonInsights(InsightsCredentials credentials, Context context) {
        mABTestClient = new ABTestClient();
        mEventClient = new EventClient(credentials.getApplicationKey());
    }

    public static InsightsCredentials newCredentials(String applicationKey, String privateKey) {
        return new InsightsCredentials(applicationKey, privateKey);
    }

    public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
        return new AmazonInsights(credentials, context);
    }

    public ABTestClient getABTestClient() {
        return mABTestClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
