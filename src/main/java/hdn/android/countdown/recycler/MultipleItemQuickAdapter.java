/*
 * Shows a list that mixes countdown events and ad banners, binding each row according to its item
 * type, and keeps the visible countdowns live with a one-second tick. Attaching to a RecyclerView
 * stores it and starts the tick; detaching stops the tick and clears the reference. Each tick
 * reads the visible range from the layout manager, recomputes the time for every visible event row
 * from the current clock, and pushes it straight into that row's countdown view without rebinding.
 * Event backgrounds load through Picasso, with images wider than 2048 pixels scaled down first.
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

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mopub.mobileads.AdUtils;
import com.mopub.mobileads.MoPubView;
import com.squareup.picasso.Transformation;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.view.CountdownMainView;
import hdn.android.countdown.view.CountdownView;
import hdn.android.countdown.widget.FncdDuration;

import java.util.ArrayList;
import java.util.List;

public class MultipleItemQuickAdapter extends BaseMultiItemQuickAdapter<MultipleItem> {

	/**
	 * A no-argument Handler posts to the looper of the thread that creates the adapter; the tick
	 * changes views, so that must be the main thread.
	 */
	private Handler handler = new Handler();
	private RecyclerView recyclerView;
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposting first keeps the one-second cadence whatever this pass does; the loop ends
			// only when removeCallbacks is called on detach or re-attach.
			handler.postDelayed(refreshRunnable, 1000);
			if (recyclerView != null) {
				// Needs a LinearLayoutManager or a subclass such as GridLayoutManager; any other
				// layout manager makes this cast throw.
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				int firstVisible = llm.findFirstVisibleItemPosition();
				int lastVisible = llm.findLastVisibleItemPosition();
				for (int position = firstVisible; position <= lastVisible; position++) {
					// A position with no laid-out holder yet returns null and is skipped until the
					// next tick.
					BaseViewHolder holder = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
					if (holder != null) {
						MultipleItem multipleItem = getItem(position);
						Event item = multipleItem.getEvent();
						// Ad rows have no event and keep their view unchanged.
						if (item != null) {
							// The duration is rebuilt from the current time on every tick, so the
							// displayed value follows the clock without a rebind.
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

	public MultipleItemQuickAdapter(List<MultipleItem> data) {
		super(data);
		// Registers a layout for each item type; convert's switch relies on getItemViewType
		// returning these same constants.
		addItemType(MultipleItem.EVENT, R.layout.event_recycler_item2);
		addItemType(MultipleItem.AD, R.layout.ad_recycler_item2);
	}

	public static MultipleItemQuickAdapter newInstanceFromData(List<MultipleItem> multipleItems) {
		return new MultipleItemQuickAdapter(multipleItems);
	}

	/**
	 * Wraps each event as an EVENT item in the given order; no ad rows are added.
	 */
	public static MultipleItemQuickAdapter newInstanceFromEventList(List<Event> events) {
		List<MultipleItem> multipleItems = new ArrayList<>();
		for(Event event : events) {
			multipleItems.add(MultipleItem.newBuilder()
					.withItemType(MultipleItem.EVENT)
					.withEvent(event)
					.build());
		}
		return new MultipleItemQuickAdapter(multipleItems);
	}

	@Override
	protected void convert(BaseViewHolder holder, MultipleItem multipleEvent) {
		switch (holder.getItemViewType()) {
			case MultipleItem.EVENT:
				Event item = multipleEvent.getEvent();
				// Registering the buttons routes edit and delete taps to the adapter's child-click
				// listener.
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
				break;
			case MultipleItem.AD:
				MoPubView adview = holder.getView(R.id.adview);
				CountdownApplication app = CountdownApplication.getInstance();
				// Runs on every bind of an ad row, including rebinds of recycled holders.
				AdUtils.initAds(adview, app.getDatastore().getUser());
				break;
			default:
				break;
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		Log.d(TAG, "onAttachedToRecyclerView()");
		this.recyclerView = recyclerView;
		// Removing first stops a second attach from running two tick loops at once; the short
		// first delay gives an update almost immediately.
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

	private void loadBackground(Event evt, ImageView background) {
		if (evt == null) {
			background.setVisibility(View.GONE);
		} else {
			// An empty or null result means no usable background, and the image is hidden.
			final String localBackground = CountdownUtils.getLocalBackground(evt.getBackgroundImage());
			if (!TextUtils.isEmpty(localBackground)) {
				Log.d(TAG, "updateCurrentEvent load background " + localBackground);
				try {
					CountdownApplication.getInstance().getPicasso()
							.load(localBackground).transform(new Transformation() {
						@Override
						public Bitmap transform(Bitmap source) {
							// Example: a 4096x3072 source gives a ratio of 0.75 and is scaled to
							// 2048x1536; sources 2048 pixels wide or narrower pass through
							// unchanged.
							if (source.getWidth() > 2048) {
								int desiredWidth = 2048;
								double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
								int desiredHeight = (int) (aspectRatio * desiredWidth);
								Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
								// Picasso requires a transformation to recycle the source itself
								// when it returns a different bitmap.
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
							// Picasso adds this key to its cache key; it is constant because the
							// rule is the same for every image.
							return "transformation desiredWidth";
						}
					}).into(background);
					// The load runs asynchronously, so the view is shown before the image arrives;
					// the catch below only covers exceptions thrown while the request is being
					// built.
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
