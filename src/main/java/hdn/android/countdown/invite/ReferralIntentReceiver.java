/*
 * Receives the install-referrer broadcast. When the intent carries a non-empty "referrer" extra,
 * it queues an UpdateReferralJob with that string and the device's ANDROID_ID, then starts the job
 * manager.
 */
package hdn.android.countdown.invite;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.job.UpdateReferralJob;

public class ReferralIntentReceiver extends CampaignTrackingReceiver {
	
	private static final String tag = ReferralIntentReceiver.class.getName();
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String referrerString = intent.getStringExtra("referrer");
		if (!TextUtils.isEmpty(referrerString)) {
			Log.d(tag, "referrer string detected " + referrerString);
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			CountdownApplication.getInstance().getJobManager().addJob(new UpdateReferralJob(referrerString, androidId));
			CountdownApplication.getInstance().getJobManager().start();
		}
		// Runs whether or not a referrer was present, so the analytics receiver still processes
		// every broadcast.
		super.onReceive(context, intent);
	}
}
