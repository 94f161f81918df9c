/*
 * Decides on each app launch whether to show a rate-this-app dialog, keeping its state in the
 * SharedPreferences file "apprater": a launch counter, the first-launch time, a snooze time and an
 * opt-out flag. app_launched returns early when the user has opted out or snoozed within the last
 * hour. Otherwise it counts the launch and opens showRateDialog with its own editor once both
 * thresholds are met. The dialog's buttons write the opt-out flag or the snooze time through that
 * same editor and commit it.
 */
package hdn.android.countdown.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import hdn.android.countdown.R;

public class AppRater {
    public static final String TAG = AppRater.class.getName();

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        // After the user rates or declines, nothing below runs, so the launch counter stops
        // changing too.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        long rateLaterTime = prefs.getLong("ratelater", 0);
        // The default of 0 means no snooze. After "rate later" is clicked at time t, launches
        // before t + 3,600,000 ms return here without being counted.
        if (System.currentTimeMillis() < (rateLaterTime + (DateUtils.HOUR_IN_MILLIS))) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means the value was never stored, so the first counted launch records the current
        // time and the three-day wait starts from it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Both conditions must hold: the seventh launch two days after the first shows nothing,
        // while the eighth launch on day four does. The counter keeps growing past seven, so every
        // later launch that is not snoozed shows the dialog again until a button sets a flag.
        if (launch_count >= 7) {
            if (System.currentTimeMillis() >= date_firstLaunch + (DateUtils.DAY_IN_MILLIS * 3)) {
                showRateDialog(context, editor);
            }
        }

        // Saves the counter and first-launch time. The dialog is shown without waiting, so this
        // commit normally runs before any button is clicked.
        editor.commit();
    }

    /**
     * Builds the dialog from R.layout.rate_dialog and gives the window its size from dimension
     * resources. If editor is null, the buttons only dismiss the dialog and the choice is not
     * remembered.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        String appName = context.getResources().getString(R.string.app_name);
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rate_dialog);
        dialog.setTitle(context.getResources().getString(R.string.rate_dialog_title, appName));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copies the window's current attributes so that only the width and height below replace
        // them.
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = context.getResources().getDimensionPixelSize(R.dimen.rate_dialog_width);
        lp.height = context.getResources().getDimensionPixelSize(R.dimen.rate_dialog_height);

        dialog.getWindow().setAttributes(lp);

        TextView rateMsg = (TextView) dialog.findViewById(R.id.rateMsg);
        rateMsg.setText(context.getResources().getString(R.string.rate_message,
                                                         appName));

        Button rateBtn = (Button) dialog.findViewById(R.id.rateBtn);
        rateBtn.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Opens the store page for this package id. If no app handles the market
                        // scheme, the exception is ignored and the opt-out flag is still set.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                                                                                       context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no app store on this device
                    }
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }

                    dialog.dismiss();
                }
            });

        Button rateLaterButton = (Button) dialog.findViewById(R.id.rateLaterBtn);
        rateLaterButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (editor != null) {
                        // This timestamp is the snooze that app_launched compares against its
                        // one-hour window.
                        editor.putLong("ratelater", System.currentTimeMillis());
                        editor.commit();
                    }

                    dialog.dismiss();
                }
            });

        Button rateDeclineButton = (Button) dialog.findViewById(R.id.rateDeclineBtn);
        rateDeclineButton.setText(context.getResources().getString(R.string.rate_decline_label));
        rateDeclineButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (editor != null) {
                        // Declining sets the same flag as rating, so the dialog never appears
                        // again.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }

                    dialog.dismiss();
                }
            });

        dialog.show();
    }
}
