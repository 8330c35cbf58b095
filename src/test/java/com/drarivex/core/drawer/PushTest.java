/*
 * Two Robolectric tests of push handling. The first sends a GCM receive broadcast and checks that
 * it yields one notification, whose content intent opens MainActivity. The second waits for the
 * first start to store a registration id in GCM_PREFS, destroys that start and starts again, then
 * asks StubServer whether that id was stored.
 */
package com.drarivex.core.drawer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message becomes a notification that opens the app; the GCM id reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushMessagePostsANotificationThatOpensMainActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The message travels under the "default" extra, and the notification's content text must
        // equal it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", "The live show starts now"));
        AppDriver.idleFor(200);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification: a duplicate post would fail here.
        assertEquals(1, shown.size());
        assertEquals("The live show starts now", shadowOf(shown.get(0)).getContentText().toString());

        // Sending the content intent queues the activity start read on the next line.
        shown.get(0).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void registrationIdFromTheFirstStartIsStoredByTheServerOnTheNext() {
        SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
        ActivityController<MainActivity> first = Drive.startApp();
        // Both the registration id and the user id must be present before the first start is
        // destroyed.
        AppDriver.idleUntil(() -> !gcm.getString("registration_id", "").isEmpty()
                && !GameUtils.getDrarivexUserId().isEmpty(), 20000);
        String regId = gcm.getString("registration_id", "");
        // The first start is destroyed completely so that the next startApp is a fresh start.
        first.pause().stop().destroy();

        Drive.startApp();
        // last_registered_id equal to regId marks the second start's registration as done. Only
        // then is the server asked, at the gcm path ending in regId, and its body must contain
        // "stored":true.
        AppDriver.idleUntil(() -> regId.equals(gcm.getString("last_registered_id", "")), 20000);
        String url = StubServer.BASE + "/api/2/gcm/talentcroatia/" + regId;
        assertTrue(Drive.get(url).contains("\"stored\":true"));
    }
}
