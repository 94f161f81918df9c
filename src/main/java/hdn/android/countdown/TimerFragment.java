/*
 * A countdown timer screen: three wheels set hours, minutes and seconds, and Start turns them into
 * an absolute target time. The target, a state flag and the chosen alarm tone are kept in the
 * default SharedPreferences, so a running timer survives pause, resume and recreation. While the
 * screen is showing, a static CountDownTimer updates a CountdownMainView once a second.
 * Separately, an AlarmManager broadcast to NotifyReceiver, carrying the tone, fires at the target.
 * onPause stops only the on-screen countdown, and onResume either rebuilds it from the stored
 * target or restores the stopped layout. On finish, a dialog appears, and it clears the timer
 * notification when dismissed.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.notify.NotifyReceiver;
import hdn.android.countdown.view.CountdownMainView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerFragment extends Fragment implements View.OnClickListener,
        OnWheelChangedListener {

    /**
     * Shows minutes and seconds as two digits, for example "05".
     */
    public static final String TWO_DIGIT_FORMAT = "%02d";
    public static final String ALARM_TONE_KEY = "timer_alarm_tone";
    WheelView hoursWheel;
    WheelView minsWheel;
    WheelView secsWheel;
    LinearLayout wheelsPanel;
    Button startButton;
    LinearLayout controlsPanel;
    Button cancelButton;
    Button alarmToneButton;
    SharedPreferences prefs;
    /**
     * Absolute wall-clock time, in milliseconds, at which the timer ends. It is cached here and
     * stored under "timer_target_time".
     */
    long targetTime;
    /**
     * 2 while a timer has been started, 0 once it is stopped. It is cached here and stored under
     * "timer_state".
     */
    int timerState;
    /**
     * URI string of the chosen tone, or null. The tone picker passes it on as the current
     * selection.
     */
    String alarmTone;

    /**
     * Static, so a single display timer is shared by all instances. startTimer and stopTimer
     * cancel the old one before anything else uses it.
     */
    static CountDownTimer countDownTimer;
    CountdownMainView countdownView;

    static final String className = TimerFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timer_layout, container, false);
        hoursWheel = (WheelView) view.findViewById(R.id.hours);
        // Hours run from 0 to 99 and do not wrap. Minutes and seconds run from 0 to 59 and do
        // wrap.
        NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(
                getActivity(), 0, 99);
        hoursWheel.setViewAdapter(hoursAdapter);
        minsWheel = (WheelView) view.findViewById(R.id.mins);
        NumericWheelAdapter minutesAdapter = new NumericWheelAdapter(
                getActivity(), 0, 59, TWO_DIGIT_FORMAT);
        minsWheel.setViewAdapter(minutesAdapter);
        minsWheel.setCyclic(true);
        secsWheel = (WheelView) view.findViewById(R.id.secs);
        NumericWheelAdapter secondsAdapter = new NumericWheelAdapter(
                getActivity(), 0, 59, TWO_DIGIT_FORMAT);
        secsWheel.setViewAdapter(secondsAdapter);
        secsWheel.setCyclic(true);
        wheelsPanel = (LinearLayout) view.findViewById(R.id.timerWheels);

        controlsPanel = (LinearLayout) view.findViewById(R.id.timerControls);
        startButton = (Button) view.findViewById(R.id.startBtn);
        cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        alarmToneButton = (Button) view.findViewById(R.id.alarmTonePick);
        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        alarmToneButton.setOnClickListener(this);
        // Runs before prefs is assigned below, so getAlarmTone goes through getPrefs to load and
        // cache the preferences.
        alarmToneButton.setText(getResources().getString(
                R.string.timer_ringtone, getRingtoneTitle(getAlarmTone())));

        countdownView = (CountdownMainView) view
                .findViewById(R.id.countdownView);
        countdownView.setShowAlphaPattern(false);
        countdownView.setShowCountUp(false);
        countdownView.setShowRecurring(false);
        countdownView.setStyle(Style.newDefaultStyle());

        hoursWheel.addChangingListener(this);
        minsWheel.addChangingListener(this);
        secsWheel.addChangingListener(this);

        // Loads the state and target before onResume reads targetTime to restart a running timer.
        timerState = getTimerState();
        targetTime = getTargetTime();
        Event event = new Event(getResources().getString(R.string.timer_label),
                targetTime);
        countdownView.setEvent(event);

        prefs = getPrefs();
        // Restores the wheel positions that onPause saved, with 0 as the default for each.
        hoursWheel.setCurrentItem(prefs.getInt("timer_hours", 0));
        minsWheel.setCurrentItem(prefs.getInt("timer_minutes", 0));
        secsWheel.setCurrentItem(prefs.getInt("timer_seconds", 0));
        return view;
    }

    /**
     * Checking for an activity first skips all work once the fragment is detached, because the UI
     * reset and the dialog both need it.
     */
    private synchronized void onTimerFinished() {
        if (getActivity() != null) {
            // Stopped first, so stopTimer leaves the alarm to ring the chosen tone.
            setTimerState(0);
            stopTimer();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            showAlert(getResources().getString(R.string.timer_finished));
        }
    }

    /**
     * Reads the stored value again each time and refreshes the cached field. The default is 0.
     */
    public long getTargetTime() {
        targetTime = getPrefs().getLong("timer_target_time", 0);
        return targetTime;
    }

    public void setTargetTime(long targetTime) {
        // Writes only when the value changes. commit() writes synchronously, so a later read sees
        // the new value.
        if (this.targetTime != targetTime) {
            this.targetTime = targetTime;
            Editor editor = getPrefs().edit();
            editor.putLong("timer_target_time", targetTime);
            editor.commit();
        }
    }

    public String getAlarmTone() {
        // A null result means no tone has been chosen yet.
        alarmTone = getPrefs().getString(ALARM_TONE_KEY, null);
        return alarmTone;
    }

    public void setAlarmTone(String alarmTone) {
        // Compares in a null-safe way, so choosing silence (null) after a tone is still stored.
        if (!TextUtils.equals(this.alarmTone, alarmTone)) {
            this.alarmTone = alarmTone;
            Editor editor = getPrefs().edit();
            editor.putString(ALARM_TONE_KEY, alarmTone);
            editor.commit();
        }
    }

    /**
     * Falls back to the "silent" label when there is no activity, the string is null or empty, or
     * the lookup throws.
     */
    private String getRingtoneTitle(String uriString) {
        String title = getResources().getString(R.string.silent);
        Activity activity = getActivity();
        if (activity != null && uriString != null) {
            try {
                if (!"".equals(uriString)) {
                    Ringtone ringTone = RingtoneManager.getRingtone(activity,
                            Uri.parse(uriString));
                    title = ringTone.getTitle(activity);
                }
            } catch (Exception e) {
            }
        }
        return title;
    }

    public int getTimerState() {
        // Reads the stored value again, so a stop or finish done elsewhere is picked up. The
        // default is 0, stopped.
        timerState = getPrefs().getInt("timer_state", 0);
        return timerState;
    }

    public void setTimerState(int timerState) {
        // Changed here only when the value differs, and saved straight away, so onResume and
        // onPause see the same state.
        if (this.timerState != timerState) {
            this.timerState = timerState;
            Editor editor = getPrefs().edit();
            editor.putInt("timer_state", timerState);
            editor.commit();
        }
    }

    public SharedPreferences getPrefs() {
        // Caches the preferences the first time an activity is available. Before that it returns
        // whatever was cached, possibly null.
        if (getActivity() != null && prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        return prefs;
    }

    /**
     * timeLeft is taken before any work. If the target has already passed, for example on resume
     * after expiry, timeLeft is zero or negative and the timer finishes at once, so the finished
     * alert is shown and no alarm is armed again.
     */
    private void startTimer(long targetTime) {
        long timeLeft = targetTime - System.currentTimeMillis();
        // Stored before the state, so a restart always has a target to rebuild from.
        setTargetTime(targetTime);
        setTimerState(2);
        countdownView.setVisibility(View.VISIBLE);
        wheelsPanel.setVisibility(View.GONE);
        controlsPanel.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Counts down the time left with a tick every 1000 ms. Each tick passes the milliseconds
        // remaining to the view.
        countDownTimer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onFinish() {
                countdownView.setTimeLeft(0);
                onTimerFinished();
            }

            @Override
            public void onTick(long time) {
                countdownView.setTimeLeft(time);
            }
        };
        // The alarm uses the same absolute target. It is what rings, on screen or not, since the
        // CountDownTimer only drives the display.
        if (timeLeft > 0) {
            scheduleAlarm(targetTime);
        }
        countDownTimer.start();
    }

    /**
     * Stops only the on-screen display; any scheduled alarm still fires.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * The UI is reset before the display timer and the alarm are cancelled. Both cancels need an
     * attached activity. Only a running timer's alarm is cancelled.
     */
    private void stopTimer() {
        countdownView.setVisibility(View.GONE);
        wheelsPanel.setVisibility(View.VISIBLE);
        controlsPanel.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        cancelCountdown();
        // Checks the cached state, so when a caller has already set it to 0 the alarm is kept.
        if (timerState == 2) {
            cancelAlarm();
        }
        setTimerState(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancelBtn:
            stopTimer();
            break;
        // Opens the system ringtone picker with request code 3245. The result is handled in
        // onActivityResult.
        case R.id.alarmTonePick:
            final Intent ringtoneIntent = new Intent(
                    RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_RINGTONE);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    getResources().getString(R.string.select_ring_tone));
            if (alarmTone != null) {
                ringtoneIntent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse(alarmTone));
            }
            startActivityForResult(ringtoneIntent, 3245);
            break;
        case R.id.startBtn:
            long hours = hoursWheel.getCurrentItem();
            long mins = minsWheel.getCurrentItem();
            long secs = secsWheel.getCurrentItem();
            // Adds the wheel values, in milliseconds, to the current time. For 1 h 2 min 3 s that
            // is 3,600,000 + 120,000 + 3,000 = 3,723,000 ms from now.
            long target = System.currentTimeMillis() + hours * 60 * 60 * 1000
                    + mins * 60 * 1000 + secs * 1000;
            startTimer(target);
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the picker's reply and only when it succeeds. A null picked URI means
        // silence and gives the "silent" label.
        if (requestCode == 3245
                && resultCode == Activity.RESULT_OK) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String alarmTone = null;
            if (uri != null) {
                alarmTone = uri.toString();
            }
            alarmToneButton.setText("Ringtone: " + getRingtoneTitle(alarmTone));
            setAlarmTone(alarmTone);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        switch (wheel.getId()) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Uses the prefs field set in onCreateView, so onPause depends on that method having run.
        Editor editor = prefs.edit();
        editor.putInt("timer_hours", hoursWheel.getCurrentItem());
        editor.putInt("timer_minutes", minsWheel.getCurrentItem());
        editor.putInt("timer_seconds", secsWheel.getCurrentItem());
        editor.commit();
        // stop the on-screen countdown if the timer is running
        if (getTimerState() == 2) {
            cancelCountdown();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(className, "resuming timer");
        // A running timer is rebuilt from the persisted target. Otherwise the stopped layout is
        // restored.
        if (getTimerState() == 2) {
            startTimer(targetTime);
        } else {
            stopTimer();
        }
        super.onResume();
    }

    /**
     * Uses request code 0, the TIMER_ALARM action and FLAG_CANCEL_CURRENT, so a new schedule
     * replaces any pending one. The tone travels as an extra for NotifyReceiver to play.
     */
    private void scheduleAlarm(long targetTime) {
        Context context = getActivity();
        Log.v(className, "set timer alarm " + targetTime);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotifyReceiver.class);
        intent.setAction("hdn.android.countdown.notify.TIMER_ALARM");
        intent.putExtra(ALARM_TONE_KEY, getAlarmTone());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT
                        | Intent.FILL_IN_DATA);
        // RTC_WAKEUP matches the wall-clock target and wakes the device when the target is
        // reached.
        alarmManager.set(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
    }

    /**
     * Builds an intent with the same component and action as scheduleAlarm. PendingIntent matching
     * ignores extras, so this finds and cancels the scheduled alarm.
     */
    private void cancelAlarm() {
        Context context = getActivity();
        Log.v(className, "cancel timer alarm");
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotifyReceiver.class);
        intent.setAction("hdn.android.countdown.notify.TIMER_ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT
                        | Intent.FILL_IN_DATA);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shown only while attached. Both confirming and cancelling the dialog clear the notification
     * with id TIMER_ALARM_NOTIFY.
     */
    void showAlert(String message) {
        final Context context = getActivity();
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setTitle(getString(R.string.timer_label))
                    .setPositiveButton(getString(R.string.ok_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    NotificationManager notificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager
                                            .cancel(CountdownConstants.TIMER_ALARM_NOTIFY);
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            NotificationManager notificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager
                                    .cancel(CountdownConstants.TIMER_ALARM_NOTIFY);
                        }
                    }).setCancelable(true).show();
            Log.d(className, "Showing alert dialog: " + message);
        }
    }

}
