/*
 * Applies server-side child events from a Firebase location to the local CountdownStore, but only
 * while cloud backup is enabled. Added and changed children are parsed into Event objects with
 * Gson and saved when their lastUpdated is newer than the local copy's. EventBus subscribers then
 * get the full event list and the saved event. Each child's Firebase priority serves as a server
 * timestamp that moves the user's download sync time forward, and a child lacking one is stamped
 * with the current time.
 */
package hdn.android.countdown.sync;

import android.util.Log;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;
import com.fendedor.fncd.model.User;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.job.CountdownStore;

public class FirebaseEventsListener implements ChildEventListener {

    private static final String TAG = FirebaseEventsListener.class.getName();
    private final CountdownStore store;
    private final Gson gson;
    private final User user;

    /**
     * Gson and the store come from the application singleton, which must therefore be initialised
     * first; user supplies the id that keys the download sync time.
     */
    public FirebaseEventsListener(User user) {
        this.user = user;
        gson = CountdownApplication.getInstance().getGson();
        store = CountdownApplication.getInstance().getDatastore();
    }

    /**
     * Gives the priority as a long, treating a null snapshot, a missing or non-Double priority,
     * and zero all as 0; for a missing or zero priority it also writes the current time as the
     * server priority. A priority of 1.5E12 yields 1500000000000.
     */
    private long readPriority(DataSnapshot dataSnapshot) {
        long serverPriority;
        if (dataSnapshot == null) {
            serverPriority = 0;
        } else if (dataSnapshot.getPriority() == null) {
            // update server priority here
            dataSnapshot.getRef().setPriority(System.currentTimeMillis());
            serverPriority = 0;
        } else {
            try {
                serverPriority = (long) ((Double) dataSnapshot.getPriority()).doubleValue();
            } catch (Exception e) {
                serverPriority = 0;
            }

            if (serverPriority == 0) {
                // update server priority here
                dataSnapshot.getRef().setPriority(System.currentTimeMillis());
            }
        }
        return serverPriority;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        if (store.isCloudBackupEnabled()) {
            // The snapshot's generic value is turned into a JSON tree and then into an Event, so
            // Gson maps fields by name.
            Event event = gson.fromJson(gson.toJsonTree(dataSnapshot.getValue()), Event.class);
            Log.d(TAG, "FirebaseSaveEventAction " + previousChildName);
            if (event != null) {

                // An event without a timestamp is stamped now, which makes it newer than any local
                // copy stamped earlier.
                if (event.getLastUpdated() == 0) {
                    event.setLastUpdated(System.currentTimeMillis());
                }

                Event oldEvent = store.getEventById(dataSnapshot.getKey());

                // Last writer wins: a remote lastUpdated of 300 replaces a local 200, while a
                // remote 100 or an equal 200 is skipped. The event returned by saveEvent is the
                // one broadcast.
                if (oldEvent == null || event.getLastUpdated() > oldEvent.getLastUpdated()) {
                    event.updateRecurringEvent();
                    // Сохраняем
                    event = store.saveEvent(event);

                    // Сообщаем о изменения данных
                    EventBus.getDefault().post(new EventListChanged(store.getEventList()));
                    EventBus.getDefault().post(new EventDataChanged(event));
                }

                // Читаем текущее время загрузки
                long currentDownloadSyncTime = store.getDownloadSyncTime(user.getUserId());

                // Получаем время модификации сервера
                long serverPriority = readPriority(dataSnapshot);

                // The sync time only moves forward, and it advances even when the event itself was
                // skipped; a priority of 0 cannot move it past a non-negative stored time.
                if (serverPriority > currentDownloadSyncTime) {
                    store.setDownloadSyncTime(user.getUserId(), serverPriority);
                }
            }
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        // Changes take the same parse, compare and save path as additions.
        onChildAdded(dataSnapshot, previousChildName);
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        if (store.isCloudBackupEnabled()) {
            Log.d(TAG, "FirebaseRemoveEventAction " + dataSnapshot.getKey());
            // The local event is removed by the snapshot key, then subscribers get the refreshed
            // list.
            store.getCouchbaseHelper().removeEvent(dataSnapshot.getKey(), true);
            EventBus.getDefault().post(new EventListChanged(store.getEventList()));
        }
    }

    /**
     * Reordering on the server needs no local action, and a cancelled listener is likewise
     * ignored.
     */
    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {

    }
}
