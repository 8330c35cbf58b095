/*
 * Counts app launches in a SharedPreferences file and shows a rating dialog, with texts taken from
 * StringsConfig. The dialog appears once there have been at least three launches and seven days
 * have passed since the first recorded one. Its buttons open the store page and stop further
 * prompts, restart the seven-day wait, or stop prompts without rating.
 */
package com.drarivex.shared.engine;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.drarivex.shared.R;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 7;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Each call counts as one launch; once a dialog button has set dontshowagain, every later call
     * returns at once.
     */
    public static void app_launched(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no date is stored yet, so the first call records the current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Example: with a first launch at time T, the third or any later launch shows the
            // dialog once the clock reaches T + 604800000 ms, which is seven days.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    ((long) DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

                long reminder_count = prefs.getLong("rater_request_count", 0) + 1;
                editor.putLong("rater_request_count",  reminder_count);
                showRateAlertDialog(context, editor);
            }
        }

        // apply writes asynchronously; the dialog buttons reuse this same editor and apply again.
        editor.apply();
    }

    private static void showRateAlertDialog(final Context context, final SharedPreferences.Editor editor) {

        final String appTitle = context.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(StringsConfig.getInstance().getJson().rateDialogMessage)
                .setTitle(StringsConfig.getInstance().getJson().rateDialogTitle);

        // The rate-now label is a format string that receives the app name.
        builder.setPositiveButton(String.format(StringsConfig.getInstance().getJson().rateDialogButtonRateNow,appTitle), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                try {
                    // The market link opens this package's store listing; if no app can handle it,
                    // the exception is ignored and the dialog still closes.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No app on the device can open the market link.
                }
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(StringsConfig.getInstance().getJson().rateDialogButtonRemindMe, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Resetting the first-launch time restarts the seven-day wait; the launch count is
                // kept, so the dialog returns on the first launch after the new seven days.
                Long date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
                editor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(StringsConfig.getInstance().getJson().rateDialogButtonDontRate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        // Show the AlertDialog
        dialog.show();
    }
}
