// Stand-in of the Amazon Insights SDK (not served by any registry). Here it answers a
// request for the variations of A/B projects. With no A/B service, every project gets a variation
// that sets no variable, so the app's defaults apply.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the variations assigned to this device.
 */
public class ABTestClient {

    ABTestClient() {
    }

    /** The answer reaches the callback set on the returned handler, on the main looper. */
    public InsightsHandler<VariationSet> getVariations(String... projectNames) {
        Map<String, Variation> variations = new HashMap<String, Variation>();
        for (String name : projectNames) {
            variations.put(name, new Variation(name, new HashMap<String, String>()));
        }
        InsightsHandler<VariationSet> handler = new InsightsHandler<VariationSet>();
        handler.complete(new VariationSet(variations));
        return handler;
    }
}
