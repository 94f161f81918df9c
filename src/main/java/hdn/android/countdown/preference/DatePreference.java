/*
 * Dialog preference that lets the user pick a date and a time of day as epoch milliseconds. A
 * caller seeds the value with setTime, optionally with a time zone. When the dialog view is built,
 * the two pickers are filled from that value in that zone, or in the device default zone when none
 * is given. On the positive button the pickers are read back into milliseconds with seconds
 * zeroed, and the result is stored in time and handed to the change listener.
 */
package hdn.android.countdown.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import hdn.android.countdown.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePreference extends DialogPreference implements DatePicker.OnDateChangedListener,
    TimePicker.OnTimeChangedListener {

  public static final String TAG = DatePreference.class.getName();

  public DatePreference(Context ctx, AttributeSet attrs, int defStyleRes) {
    super(ctx, attrs, defStyleRes);
  }

  public DatePreference(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  private DatePicker datePicker;
  private TimePicker timePicker;
  /**
   * Keeps the value last passed to setTime; unlike time, it is not overwritten when the dialog is
   * confirmed.
   */
  private long inputTime;

  /**
   * Current value in epoch milliseconds, set by setTime and replaced by getDialogTime when the
   * dialog is confirmed.
   */
  private long time;

  /**
   * Zone used both to split the value into picker fields and to rebuild it; null means the device
   * default zone.
   */
  private TimeZone timeZone;

  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View view = inflater.inflate(R.layout.datetime, null, false);
    datePicker = (DatePicker) view.findViewById(R.id.datePicker);
    timePicker = (TimePicker) view.findViewById(R.id.timePicker);
    timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
    // setDialogTime does nothing while datePicker is null, so the pickers are filled here, right
    // after they are looked up.
    setDialogTime(time);

    // Fixed lower and upper bounds for the selectable date, given in epoch milliseconds.
    datePicker.setMinDate(-14831769600000L);
    datePicker.setMaxDate(16725225600000L);
    return view;
  }

  public void setTime(long time) {
    this.inputTime = time;
    this.time = time;
  }

  /**
   * time is considered based upon the specified time zone
   */
  public void setTime(long time, TimeZone tz) {
    setTime(time);
    this.timeZone = tz;
  }

  /**
   * Splits time into fields in the chosen zone. For example, with UTC, 90,000,000 ms becomes 2
   * January 1970 01:00, so the pickers show 1970, month 0, day 2, hour 1 and minute 0; seconds are
   * dropped. This preference also registers itself as the date-change listener.
   */
  public void setDialogTime(long time) {
    if (datePicker != null) {
      Calendar c = null;
      if (timeZone == null) {
        c = Calendar.getInstance();
      } else {
        c = Calendar.getInstance(timeZone);
      }
      c.setTimeInMillis(time);
      datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);

      int hourOfDay = 0;
      int minute = 0;
      hourOfDay = c.get(Calendar.HOUR_OF_DAY);
      minute = c.get(Calendar.MINUTE);

      timePicker.setCurrentHour(hourOfDay);
      timePicker.setCurrentMinute(minute);
    }
  }

  /**
   * Inverse of setDialogTime: it builds the instant from the picker fields in the same zone and
   * clears seconds and milliseconds, so a value that had 30 seconds comes back rounded down to the
   * minute. It reads the pickers directly, so the dialog view must already exist.
   */
  public long getDialogTime() {
    Calendar c = null;
    if (timeZone == null) {
      c = Calendar.getInstance();
    } else {
      c = Calendar.getInstance(timeZone);
    }
    c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
        timePicker.getCurrentHour(),
        timePicker.getCurrentMinute());
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  public long getTime() {
    return time;
  }

  public TimeZone getTimezone(){
    return timeZone;
  }

  /**
   * Reads the same fields as getDialogTime, but always in the device default zone rather than
   * timeZone, and returns the Calendar itself.
   */
  public Calendar getDialogCal() {
    Calendar c = Calendar.getInstance();
    c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
        timePicker.getCurrentHour(),
        timePicker.getCurrentMinute());
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  @Override
  public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // Only a positive result updates time and notifies the listener; any other result leaves time
    // unchanged.
    if (positiveResult) {
      time = getDialogTime();
      OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
      listener.onPreferenceChange(this, time);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    super.onClick(dialog, which);
    // always run the date change handler before closing
    datePicker.clearFocus();
    onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

    // Only BUTTON_POSITIVE counts as a positive close; any other button is handled as a cancel.
    onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
  }
}
