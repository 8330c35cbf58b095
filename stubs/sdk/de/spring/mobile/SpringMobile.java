// Stand-in of the SpringMobile audience-measurement SDK (not served by any registry). Here it
// records, in this process only, each measurement the app commits, with the domain and service
// id it was made for, so a test can read them with getCommits(). Nothing is sent anywhere.
package de.spring.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Measurement sender for one domain and service id.
 */
public class SpringMobile {

    private static final List<String> sCommits = Collections.synchronizedList(new ArrayList<String>());
    private final String mDomain;
    private final String mServiceId;

    public SpringMobile(String domain, String serviceId, Context context) {
        mDomain = domain;
        mServiceId = serviceId;
    }

    /** Records one measurement with the given parameters (for example "ac"). */
    public void commit(Map<String, Object> parameters) {
        Map<String, Object> sorted = parameters == null ? new TreeMap<String, Object>() : new TreeMap<String, Object>(parameters);
        sCommits.add(mDomain + " " + mServiceId + " " + sorted);
    }

    /** The commits as "domain serviceId {parameters}", oldest first. */
    public static List<String> getCommits() {
        synchronized (sCommits) {
            return new ArrayList<String>(sCommits);
        }
    }
}
