/*
 * Shows a single-type list of countdown events and keeps the visible countdowns live with a
 * one-second tick driven by a Handler. Attaching to a RecyclerView stores it and starts the tick;
 * detaching stops it and clears the reference. Each tick recomputes every visible row's remaining
 * or elapsed time from the current clock and writes it straight into the row's countdown view.
 * Binding sets the event, its display options and a Picasso-loaded background that is scaled down
 * when wider than 2048 pixels.
 */
package hdn.android.countdown.recycler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Transformation;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.view.CountdownMainView;
import hdn.android.countdown.view.CountdownView;
import hdn.android.countdown.widget.FncdDuration;

import java.util.List;

public class QuickAdapter extends BaseQuickAdapter<Event> {

	/**
	 * Bound to the looper of the constructing thread; the tick touches views, so the adapter must
	 * be created on the main thread.
	 */
	private Handler handler = new Handler();
	private RecyclerView recyclerView;
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Posting the next run before doing any work keeps the tick alive even while
			// recyclerView is null; only removeCallbacks stops it.
			handler.postDelayed(refreshRunnable, 1000);
			if (recyclerView != null) {
				// The cast fails unless the list uses a LinearLayoutManager or a subclass of it.
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				int firstVisible = llm.findFirstVisibleItemPosition();
				int lastVisible = llm.findLastVisibleItemPosition();
				for (int position = firstVisible; position <= lastVisible; position++) {
					// Rows in the visible range that are not laid out yet give a null holder and
					// wait for the next tick.
					BaseViewHolder holder = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
					if (holder != null) {
						Event item = getItem(position);
						if (item != null) {
							FncdDuration duration = FncdDuration.newBuilder()
									.withCountUp(item.isCountUp())
									.withStart(System.currentTimeMillis())
									.withEnd(item.getTargetTime())
									.build();
							CountdownMainView cmv = holder.getView(R.id.countdownView);
							cmv.setTimeLeft(duration.millis);
						}
					}
				}
			}

		}
	};

	/**
	 * The one layout serves every row, so it must contain the countdownView, background,
	 * eventTimeTv, editBtn and deleteBtn views that convert looks up.
	 */
	public QuickAdapter(int layoutResId, List<Event> data) {
		super(layoutResId, data);
	}

	@Override
	public void addData(List<Event> newData) {
		super.addData(newData);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		Log.d(TAG, "onAttachedToRecyclerView()");
		this.recyclerView = recyclerView;
		// Clearing any pending run first ensures that attaching twice leaves only one tick loop;
		// the first update follows after 30 ms.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 30);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// The tick ends with the list and starts again when the adapter is attached again.
		handler.removeCallbacks(refreshRunnable);
		this.recyclerView = null;
	}

	@Override
	protected void convert(BaseViewHolder holder, Event item) {
		// The edit and delete taps reach the adapter's child-click listener through these
		// registrations.
		holder.addOnClickListener(R.id.editBtn)
				.addOnClickListener(R.id.deleteBtn)
				.setText(R.id.eventTimeTv, item.getTimeString());
		CountdownView cv = holder.getView(R.id.countdownView);
		cv.setEvent(item);
		cv.setStyle(item.getStyle());
		cv.setShowCountUp(item.isCountUp());
		cv.setShowRecurring(item.recurringEnabled());
		cv.setShowAlarm(item.hasAlarm());
		ImageView background = holder.getView(R.id.background);
		loadBackground(item, background);
	}


	private void loadBackground(Event evt, ImageView background) {
		if (evt == null) {
			background.setVisibility(View.GONE);
		} else {
			// Resolves the event's stored background to a location Picasso can load; an empty
			// result hides the image.
			final String localBackground = CountdownUtils.getLocalBackground(evt.getBackgroundImage());
			if (!TextUtils.isEmpty(localBackground)) {
				Log.d(TAG, "updateCurrentEvent load background " + localBackground);
				try {
					CountdownApplication.getInstance().getPicasso()
							.load(localBackground).transform(new Transformation() {
						@Override
						public Bitmap transform(Bitmap source) {
							// Scales wide images to 2048 pixels wide at the same aspect ratio,
							// e.g. 3000x2000 becomes 2048x1365 because the height is truncated to
							// an int.
							if (source.getWidth() > 2048) {
								int desiredWidth = 2048;
								double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
								int desiredHeight = (int) (aspectRatio * desiredWidth);
								Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
								// The scaled copy replaces the source, so the source is recycled
								// to free its memory.
								if (result != source) {
									// Same bitmap is returned if sizes are the same
									source.recycle();
								}
								return result;
							} else {
								return source;
							}
						}

						@Override
						public String key() {
							return "transformation desiredWidth";
						}
					}).into(background);
					// Shown as soon as the request is queued; a later decode failure is handled by
					// Picasso and does not reach this catch.
					background.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.d(TAG, "updateCurrentEvent load background error " + localBackground);
					background.setVisibility(View.GONE);
				}
			} else {
				background.setVisibility(View.GONE);
			}
		}
	}

}
