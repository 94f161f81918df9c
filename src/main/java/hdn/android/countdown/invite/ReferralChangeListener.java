/*
 * Listens to a Firebase value holding the referral count for one user. On each change it posts an
 * UpdateUserProfileAction with a copy of that user carrying the new count.
 */
package hdn.android.countdown.invite;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fendedor.fncd.model.User;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.eventbus.UpdateUserProfileAction;

public class ReferralChangeListener implements ValueEventListener {
	private static final String tag = ReferralChangeListener.class.getName();
	private final User user;
	
	public ReferralChangeListener(User user) {
		this.user = user;
	}
	
	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		Log.d(tag, "referrals: " + dataSnapshot.getValue());
		// Nothing is posted when there is no user or the value does not exist, which also keeps
		// the Integer unboxing below from meeting null.
		if ((user != null) && dataSnapshot.exists()) {
			int nbrReferrals = dataSnapshot.getValue(Integer.class);
			EventBus.getDefault().post(new UpdateUserProfileAction(User.newBuilder(user).withReferrals(nbrReferrals).build()));
		}
	}
	
	@Override
	public void onCancelled(FirebaseError firebaseError) {
		
	}
}
