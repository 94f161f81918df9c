/*
 * A job-queue job that holds the events given to it, runs at priority 1, requires network access
 * and is persisted by the queue.
 */
package hdn.android.countdown.share;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import hdn.android.countdown.domain.Event;

import java.util.ArrayList;
import java.util.List;

public class UpdateHitCountJob extends Job {

	public static final int PRIORITY = 1;
	public static final String TAG = UpdateHitCountJob.class.getName();

	List<Event> events = new ArrayList<>();

	public UpdateHitCountJob(Event... events) {

		super(new Params(PRIORITY).requireNetwork().persist());
		// Events are added in argument order; calling with no arguments leaves the list empty.
		for (Event event : events) {
			this.events.add(event);
		}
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

	/**
	 * Returning false means a run that throws is not retried.
	 */
	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {

		return false;
	}
}
