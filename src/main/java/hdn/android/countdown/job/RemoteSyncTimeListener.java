/*
 * Copies a Long read from the server into the remoteSyncTime of its job whenever the snapshot
 * exists. A missing value leaves the field as it was, and a cancelled read does nothing. job must
 * be set before data arrives.
 */
package hdn.android.countdown.job;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

class RemoteSyncTimeListener implements ValueEventListener {
    FirebaseSyncJob job;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            job.remoteSyncTime = dataSnapshot.getValue(Long.class);
        }
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {

    }
}
