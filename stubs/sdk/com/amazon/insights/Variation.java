// Stand-in of the Amazon Insights SDK (not served by any registry). Here it is the
// variation of one A/B project, with the variables it sets.
package com.amazon.insights;

import java.util.Map;

/**
 * The variables one project's variation sets.
 */
public class Variation {

    private final Map<String, String> mVariables;

    Variation(String projectName, Map<String, String> variables) {
        mVariables = variables;
    }

    /** The variable's value, or the default when the variation does not set it. */
    public String getVariableAsString(String name, String defaultValue) {
        String value = mVariables.get(name);
        return value != null ? value : defaultValue;
    }
}
