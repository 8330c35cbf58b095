/*
 * Checks that Robolectric loads the app's own package name, string and layout resources, by
 * reading the package name and app_name and inflating activity_main.
 */
package com.drarivex.core;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The built resource table and manifest: the app's R ids resolve to its own resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void coreResourcesResolveThroughTheBuiltTable() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.drarivex.talent.croatia", context.getPackageName());
        assertEquals("Talent", context.getString(R.string.app_name));
        // Inflated under AppTheme, as the activity is; the null parent means no layout params are
        // applied.
        View main = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme)).inflate(R.layout.activity_main, null);
        assertNotNull(main.findViewById(R.id.toolbar_actionbar));
        assertNotNull(main.findViewById(R.id.content_frame));
    }
}
