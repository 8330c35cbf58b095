package com.drarivex.core.ui.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;

/**
 * A helper class that extends {@link BroadcastReceiver} and intercepts Google
 * Cloud Messaging messages and dispatches a notification to the user.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * A fixed id means each new message replaces the previous notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Intercepts GCM messages as they come via Google Cloud Messaging.
     * @param context the context.
     * @param intent the intent that is called through the Google Cloud Messaging service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        // Only regular messages with extras are shown. The text comes from the "default" key.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            sendNotification(context, extras.getString("default"));
    }

    /**
     * Send a GCM message to the system notifications pane.
     * @param context the context.
     * @param msg the message.
     */
    private void sendNotification(Context context, String msg) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // These flags reuse a MainActivity already at the top of the task and clear any activities
        // above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and no flags, every notification shares the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Resources res = context.getResources();
        // Tapping dismisses the notification. The big text style shows the whole message when
        // expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon_small)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        // set the notification background colour on lollipop and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = builder.setColor(res.getColor(R.color.notification_background_colour));

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
