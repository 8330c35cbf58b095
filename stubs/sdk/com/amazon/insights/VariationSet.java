// Stand-in of the Amazon Insights SDK (not served by any registry). Here it holds the
// variation of each A/B project that was asked for.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

/**
 * The variations of the asked-for projects, by project name.
 */
public class VariationSet {

    private final Map<String, Variation> mVariations;

    VariationSet(Map<String, Variation> variations) {
        mVariations = variations;
    }

    /** A project not asked for gets a variation without variables. */
    public Variation getVariation(String projectName) {
        Variation variation = mVariations.get(projectName);
        return variation != null ? variation : new Variation(projectName, new HashMap<String, String>());
    }
}
