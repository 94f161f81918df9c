/*
 * Shows a live countdown for one stored event inside a pager page, and keeps this page's layout
 * choices in that event's properties. The arguments from newInstance supply the page position and
 * document id. onCreate loads the properties, and onResume loads the event and builds a
 * FinalCountdownTimer whose ticks call onTick to redraw the CountdownView and the unit fields.
 * Page-selection events start the timer only when this fragment's position is the selected one and
 * stop it otherwise, while EventDataChanged swaps in a new event and rebuilds the timer. EventBus
 * registration runs from onStart to onStop, and the timer is stopped in onPause and onStop.
 */
package hdn.android.countdown;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.EventDataChanged;
import hdn.android.countdown.eventbus.LoadEventAction;
import hdn.android.countdown.eventbus.PageSelectedEvent;
import hdn.android.countdown.preference.MyPreferenceActivity;
import hdn.android.countdown.view.CountdownView;

import java.util.Calendar;
import java.util.Properties;

public class CountdownFragment extends Fragment implements FinalCountdownTimer.OnTickListener {
	static final String TAG = CountdownFragment.class.getName();
	public static final int MENU_ITEM_EDIT = Menu.FIRST;
	public static final int MENU_ITEM_SHARE = Menu.FIRST + 1;
	public static final String POSITION_KEY = "position_key";
	
	FinalCountdownTimer timer;
	private Event event;
	long lastUpdate = 0l;
	TextView yearsView, monthsView, weeksView, daysView, weekdaysView, hoursView, minutesView, secondsView, millisView, timeStringView;
	View detailsView;
	boolean showDetails = true;
	/**
	 * Starting at Long.MAX_VALUE means the first tick never matches a real count, so every text
	 * field is filled at once; setupTimer resets these for the same reason.
	 */
	long lastSecondsLeft = Long.MAX_VALUE;
	long lastMinutesLeft = Long.MAX_VALUE;
	long lastHoursLeft = Long.MAX_VALUE;
  View draggableView;
  RelativeLayout.LayoutParams layoutParams;
  Properties eventProperties;
  CountdownView countdownView;
  /**
   * Half the countdown view's height, set when a drag starts and subtracted from the drop Y so the
   * panel's top lines up with the top of the centred drag shadow.
   */
  int dragOffset;
  private String docId;
  /**
   * Stays -1 when no arguments were given; -1 never equals a pager position, so such a fragment's
   * timer is never started by page selection.
   */
  private int position = -1;
  private int currentPosition;
	private Style style;
	
	public static CountdownFragment newInstance(int position, String docId) {
		CountdownFragment f = new CountdownFragment();
		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, position);
		// The arguments bundle is kept with the fragment, so onCreate can read these keys back
		// even after the fragment is recreated.
		args.putString("doc_id_key", docId);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != getArguments()) {
			position = getArguments().getInt(POSITION_KEY);
			docId = getArguments().getString("doc_id_key");
		}

    // Loaded once per creation; the show-detail flag and the panel offsets are later read from and
    // written into this same object.
    eventProperties = CountdownApplication.getInstance().getDatastore().getEventProperties(docId);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onOptionsItemSelected would not be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_countdown, container, false);
		
		countdownView = (CountdownView) view.findViewById(R.id.countdown);
		yearsView = (TextView) view.findViewById(R.id.years);
		monthsView = (TextView) view.findViewById(R.id.months);
		weeksView = (TextView) view.findViewById(R.id.weeks);
		hoursView = (TextView) view.findViewById(R.id.hours);
		daysView = (TextView) view.findViewById(R.id.days);
		weekdaysView = (TextView) view.findViewById(R.id.weekdays);
		minutesView = (TextView) view.findViewById(R.id.minutes);
		secondsView = (TextView) view.findViewById(R.id.seconds);
		millisView = (TextView) view.findViewById(R.id.millis);
		timeStringView = (TextView) view.findViewById(R.id.time_string);
		
		detailsView = view.findViewById(R.id.li_details);
		draggableView = view.findViewById(R.id.draggable);
		
		View btnGroup = view.findViewById(R.id.buttons);
		View.OnClickListener btnClick = new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        showDetails = !showDetails;
        // Persisting here also saves the panel's current offset along with the new flag.
        setShowDetails(showDetails, true);
      }
    };
    
		view.setOnClickListener(new View.OnClickListener() {
		  
      @Override
      public void onClick(View v) {
        // Assumes the host is an ActionBarActivity; a tap anywhere on the page toggles the action
        // bar.
        ActionBarActivity a = (ActionBarActivity) getActivity();
        ActionBar ab = a.getSupportActionBar();
        if (!ab.isShowing()) {
          ab.show();
        } else {
          ab.hide();
        }
      }
    });
		btnGroup.setOnClickListener(btnClick);
		draggableView.setOnClickListener(btnClick);
		
    // Restore the saved vertical offset of the draggable panel once it has been laid out
    draggableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    
      @Override
      public void onGlobalLayout() {
        // The layout pass can arrive after the fragment is detached, and getYOffsetKey needs
        // getResources, which requires an attached fragment.
        if (!isAdded()) {
          return;
        }
        String savedY = eventProperties.getProperty(getYOffsetKey());
        // With no saved value the panel keeps its laid-out top, e.g. a saved "240" gives topMargin
        // 240; a non-numeric value would make Integer.valueOf throw.
        int mTop = TextUtils.isEmpty(savedY) ? draggableView.getTop() : Integer.valueOf(savedY);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = mTop;
        draggableView.setLayoutParams(layoutParams);
        
        // Removing the listener makes the restore run once; setLayoutParams triggers another
        // layout, which would otherwise reapply the saved offset on every pass and undo later
        // drops.
        draggableView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
    
    draggableView.setOnLongClickListener(new View.OnLongClickListener() {
      
      @Override
      public boolean onLongClick(View v) {
        ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
        String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
        ClipData data = new ClipData("test drag", mimeTypes, item);
        dragOffset = countdownView.getHeight()/2;
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(countdownView);
        // The real panel is hidden while only its shadow moves; the drag listener makes it visible
        // again on drop or exit.
        draggableView.setVisibility(View.INVISIBLE);
        v.startDrag(data, shadowBuilder, null, 0);
        
        return true;
      }
    });
    
    view.setOnDragListener(new View.OnDragListener() {
      
      @Override
      public boolean onDrag(View v, DragEvent event) {
        if (DragEvent.ACTION_DROP == event.getAction()) {
          // layoutParams is created by the global layout listener. Example: a drop at Y 500 with a
          // 200-pixel countdown view gives dragOffset 100 and a topMargin of 400.
          layoutParams.topMargin = (int)event.getY()-dragOffset;
          draggableView.setLayoutParams(layoutParams);
          saveYOffset(eventProperties, layoutParams.topMargin);
          draggableView.setVisibility(View.VISIBLE);
        } else if (DragEvent.ACTION_DRAG_EXITED == event.getAction()) {
          draggableView.setVisibility(View.VISIBLE);
        }
        // Returning true for every action, including the drag start, keeps this view receiving the
        // later drop event.
        return true;
      }
    });
		
		return view;
	}
	
	final String getYOffsetKey() {
	  // Separate keys keep one offset for portrait and another for landscape, since the same Y
	  // position can differ between orientations.
	  return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? "yoffset-landscape" : "yoffset";
	}
	
	@Override
	public void onStart() {
    super.onStart();
	  // Defaults to showing details when nothing is stored; any stored value other than "true"
	  // hides them.
	  showDetails = "true".equals(eventProperties.getProperty("showdetail","true"));
		setShowDetails(showDetails, false);
		
		// Registration enables the EventBus onEvent and onEventMainThread handlers below; it is
		// paired with the unregister call in onStop.
		EventBus.getDefault().register(this);
	}
	
	final void saveYOffset(Properties eventProperties, int yOffset) {
	  eventProperties.setProperty(getYOffsetKey(), String.valueOf(yOffset));
	}
	
	public void setShowDetails(boolean show, boolean persist) {
		// Passing false only changes visibility, as onStart does when restoring the stored flag;
		// passing true also writes the flag and the current offset.
		if (persist) {
			eventProperties.setProperty("showdetail", show ? "true" : "false");
      if (null != layoutParams) {
        saveYOffset(eventProperties, layoutParams.topMargin);
      }
			detailsView.setVisibility(show ? View.VISIBLE : View.GONE);
		} else {
			detailsView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_ITEM_EDIT:
			Intent intent = new Intent(getActivity(), MyPreferenceActivity.class);
			// Event is cast to Parcelable for the extra, so the event class must implement it.
			intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
			startActivityForResult(intent, CountdownConstants.EVENT_EDIT_REQUEST);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void setupTimer() {
		// Clearing the cached counts forces the next tick to redraw every field for the possibly
		// new event.
		lastSecondsLeft = Long.MAX_VALUE;
		lastMinutesLeft = Long.MAX_VALUE;
		lastHoursLeft = Long.MAX_VALUE;
		if (null != event) {
			if (null == style) {
				style = Style.newDefaultStyle();
			}
			countdownView.setEvent(event);
		  countdownView.setStyle(style);
			countdownView.setShowCountUp(event.isCountUp());
			countdownView.setShowRecurring(event.recurringEnabled());
			countdownView.setShowMillis(true);
			countdownView.setShowAlarm(event.hasAlarm());
		}
		if (null == timer) {
		  // One timer is reused across rebuilds; only its frequency, listener and target are
		  // replaced.
		  timer = new FinalCountdownTimer(true);
		}
		// A 44 ms interval gives about 22 updates a second for the millisecond field.
		timer.setTickFrequency(44l);
		timer.setTickListener(this);
		timer.setTargetTime(event.getTargetTime());
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		// A recurring event reaching zero is moved to its next occurrence and the timer restarts
		// toward that new target.
		if (millisUntilFinished <= 0 && event.recurringEnabled()) {
			timer.stop();
	    event.updateRecurringEvent();
	    timer.setTargetTime(event.getTargetTime());
	    timer.start();
		} else if (millisUntilFinished <= 0 && !event.isCountUp() && timer.getTickFrequency() < 1000l) {
	    timer.stop();
	    timer.setTickFrequency(1000l);
	    timer.start();
	  }
		
		countdownView.setTimeLeft(millisUntilFinished);
		
		long absMillis = Math.abs(millisUntilFinished);
		// A count-up shows the size of the elapsed time, while a countdown past zero is clamped to
		// 0.
		if (millisUntilFinished < 0 && !event.isCountUp()) {
			absMillis = 0;
		}
		millisView.setText(String.format("%d", absMillis));
		long secondsLeft = absMillis / 1000l;
		// The unit fields below are recomputed only when the whole-second count changes, not on
		// every 44 ms tick.
		if (secondsLeft != lastSecondsLeft) {
			lastSecondsLeft = secondsLeft;
			secondsView.setText(String.format("%d", lastSecondsLeft));
			long minutesLeft = secondsLeft / 60l;
			if (minutesLeft != lastMinutesLeft) {
				Calendar nowCal = Calendar.getInstance();
				Calendar calTarget = Calendar.getInstance();
				// Only one calendar is shifted: forward for a future target or backward for a past
				// one, so the pair always spans the interval with the earlier date in nowCal.
				if (millisUntilFinished > 0) {
					calTarget.add(Calendar.MINUTE, (int) minutesLeft);
				} else {
					nowCal.add(Calendar.MINUTE, 0-(int)minutesLeft);
				}
				long monthsLong = (calTarget.get(Calendar.YEAR) * 12
										+ calTarget.get(Calendar.MONTH))
										- (nowCal.get(Calendar.YEAR) * 12
										+ nowCal.get(Calendar.MONTH));
				nowCal.add(Calendar.MONTH, (int)monthsLong);
				float daysLeft = calTarget.get(Calendar.DAY_OF_MONTH) - nowCal.get(Calendar.DAY_OF_MONTH);
				// Example: from 31 January to 15 March, monthsLong is 2, nowCal becomes 31 March,
				// daysLeft is -16, and the result is 2 - 16/30 = about 1.47.
				float months = monthsLong + (daysLeft / 30.0f);
				
				minutesView.setText(String.format("%d", lastSecondsLeft/60));
				hoursView.setText(String.format("%d", lastSecondsLeft/3600));
				// These units use fixed lengths: 86400 s per day, 604800 s per week and 31536000 s
				// (365 days) per year. Example: 90061 s shows 1501 minutes, 25 hours and 1.0 days.
				daysView.setText(String.format("%.1f", lastSecondsLeft / 86400.0));
				weekdaysView.setText(String.format("%d", calculateWeekdays(lastSecondsLeft)));
				weeksView.setText(String.format("%.1f", lastSecondsLeft/604800.0));
				monthsView.setText(String.format("%.1f", months));
				yearsView.setText(String.format("%.1f", lastSecondsLeft/31536000.0));
				
				timeStringView.setText(event.getTimeString());
			}
		}
	}
	
	// Counts the weekdays (Monday to Friday) between now and the given number of seconds
	private int calculateWeekdays(long secondsLeft) {
		Calendar nowCal = Calendar.getInstance();
		Calendar calTarget = Calendar.getInstance();
		boolean pos = true;
		if (secondsLeft > 0) {
			calTarget.setTimeInMillis(calTarget.getTimeInMillis() + secondsLeft*1000);
		} else {
			pos = false;
			nowCal.setTimeInMillis(nowCal.getTimeInMillis() + secondsLeft*1000);
		}
		long diff = calTarget.getTimeInMillis() - nowCal.getTimeInMillis();
		// Each full week adds exactly five weekdays, so only the remaining days are checked one by
		// one.
		long weeksLong = diff / CountdownConstants.MILLISECONDS_IN_WEEK;
		int weekdaysForRemWeeks = 0;
		nowCal.add(Calendar.DATE, (int)weeksLong * 7);
		for (int i = 0; i < weeksLong*5; i++) {
			weekdaysForRemWeeks++;
		}
		// Checking starts the day after the shifted now. For 10 days ahead, one week gives 5, then
		// the days 8 and 9 days out are checked.
		nowCal.add(Calendar.DATE, 1);
		while (nowCal.before(calTarget)) {
			int day = nowCal.get(Calendar.DAY_OF_WEEK);
			if (day != Calendar.SUNDAY && day != Calendar.SATURDAY) {
				weekdaysForRemWeeks++;
			}
			
			nowCal.add(Calendar.DATE, 1);
		}
		// For a past time the same count is made with the dates swapped and then negated.
		if (!pos) {
			weekdaysForRemWeeks = 0-weekdaysForRemWeeks;
		}
		
		return weekdaysForRemWeeks;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
			if (null != timer) {
				// Paired with onResume, which starts the timer again only if this page is still
				// the selected one.
				timer.stop();
			}
		
		super.onPause();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Posted on every resume so a listener elsewhere can load this document; the result comes
		// back through onEventMainThread.
		EventBus.getDefault().post(new LoadEventAction(docId));
		// A null activity means the fragment is detached, so nothing else is set up.
		CountdownActivity2 countdownActivity = (CountdownActivity2) getActivity();
		if (null == countdownActivity) {
			return;
		}
		currentPosition = countdownActivity.getCurrentPosition();

		// The event is loaded only once; later changes arrive through onEventMainThread. A missing
		// event closes the whole activity.
		if (null == this.event) {
			this.event = CountdownApplication.getInstance().getDatastore().getEventById(docId);
			if (null == this.event) {
				countdownActivity.finish();
			} else {
				style = event.getStyle();
				setupTimer();
			}
		}

		// Applies the current selection directly, so the timer starts only if this fragment's page
		// is showing.
		onEvent(new PageSelectedEvent(currentPosition));
	}
	
	@Override
	public void onStop() {
		if (null != timer) {
			timer.stop();
		}
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	public void startTimer() {
		if (null != timer) {
			timer.start();
		}
	}
	
	public void stopTimer() {
    if (null != timer) {
        timer.stop();
    }
  }

	public String getDocId() {
		// Returns null until the event is loaded, even though the docId field is already set from
		// the arguments.
		return null != event ? event.getDocId() : null;
	}

	public int getPosition() {
		return position;
	}
	
	/**
	 * Each fragment receives every page selection; only the matching one runs its timer, so
	 * off-screen pages stay stopped.
	 */
	public void onEvent(PageSelectedEvent eventObj) {
		currentPosition = eventObj.getPosition();
		if (currentPosition == position) {
			startTimer();
		} else {
			stopTimer();
		}
	}
	
	public void onEventMainThread(EventDataChanged eventObj) {
		// Delivered on the main thread because it touches views; events for other documents are
		// ignored.
		if (TextUtils.equals(docId, eventObj.event.getDocId())) {
			event = eventObj.event;
			style = event.getStyle();
			setupTimer();
		}
	}
}
