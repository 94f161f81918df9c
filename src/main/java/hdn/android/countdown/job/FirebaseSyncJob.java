/*
 * Carries a user, a list of events and a backup flag in a persisted job that waits for a network
 * connection. The job is built through its Builder, or copied from another job with
 * newBuilder(copy). remoteSyncTime has package access so that RemoteSyncTimeListener, in the same
 * package, can write a time read from the server into it.
 */
package hdn.android.countdown.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.fendedor.fncd.model.User;

import hdn.android.countdown.domain.Event;

import java.util.List;

public class FirebaseSyncJob extends Job {
    private static final String tag = FirebaseSyncJob.class.getName();
    public static final int PRIORITY = 1;
    private final User user;
    private final List<Event> eventList;
    private final boolean backupEvents;
    /**
     * status, remoteSyncTime and syncTime are not set by the builder; they start at zero.
     */
    private int status;
    long remoteSyncTime;
    private long syncTime;

    private FirebaseSyncJob(Builder builder) {
        super(new Params(PRIORITY).requireNetwork().persist());
        user = builder.user;
        eventList = builder.eventList;
        backupEvents = builder.backupEvents;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only the three builder fields are copied; the status and time fields of the source job are
     * not.
     */
    public static Builder newBuilder(FirebaseSyncJob copy) {
        Builder builder = new Builder();
        builder.user = copy.user;
        builder.eventList = copy.eventList;
        builder.backupEvents = copy.backupEvents;
        return builder;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throw is not retried, so the queue cancels the job.
        return false;
    }


    public static final class Builder {
        private User user;
        private List<Event> eventList;
        /**
         * Defaults to false when withBackupEvents is not called.
         */
        private boolean backupEvents;

        private Builder() {
        }

        public Builder withUser(User value) {
            this.user = value;
            return this;
        }

        public Builder withEventList(List<Event> value) {
            this.eventList = value;
            return this;
        }

        public Builder withBackupEvents(boolean value) {
            this.backupEvents = value;
            return this;
        }

        public FirebaseSyncJob build() {
            return new FirebaseSyncJob(this);
        }
    }
}
