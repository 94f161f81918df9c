/*
 * Dialog fragment that hosts a SublimePicker for date, time and recurrence. onCreateView inflates
 * the picker, reads optional SublimeOptions from the arguments under SUBLIME_OPTIONS, and connects
 * the picker to an internal listener. When a value is set or the picker is cancelled, the listener
 * forwards the result to the Callback, if one was given through setCallback, and then dismisses
 * the dialog.
 */
package hdn.android.countdown.preference;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import hdn.android.countdown.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SublimePickerFragment extends DialogFragment {

  SublimePicker picker;

  /**
   * Held only in this field and not kept in saved state, so a recreated fragment needs setCallback
   * again.
   */
  Callback callback;

  SublimeListenerAdapter listener = new SublimeListenerAdapter() {
    @Override
    public void onCancelled() {
      if (callback != null) {
        callback.onCancelled();
      }
      dismiss();
    }

    @Override
    public void onDateTimeRecurrenceSet(
        final SublimePicker sublimePicker,
        final int year, final int month, final int day,
        final int hour, final int minute,
        final SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
        final String recurrenceRule) {

      if (callback != null) {
        // The values are forwarded exactly as the picker reports them; turning them into a time is
        // left to the callback.
        callback.onDateTimeRecurrenceSet(year, month, day, hour, minute, recurrenceOption, recurrenceRule);
      }

      dismiss();
    }
  };

  DateFormat dateFormat;
  DateFormat timeFormat;

  public SublimePickerFragment() {
    dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    // The time formatter uses a zero-offset zone, so a millisecond value is formatted as UTC time
    // rather than local time.
    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    picker = (SublimePicker) getActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);

    Bundle args = getArguments();
    SublimeOptions options = null;
    // Without arguments, options stay null and the picker is initialized with null options.
    if (args != null) {
      options = args.getParcelable("SUBLIME_OPTIONS");
    }
    picker.initializePicker(options, listener);

    return picker;
  }

  /**
   * Implemented by the host to receive the result; either method runs just before the dialog is
   * dismissed.
   */
  public interface Callback {
    void onDateTimeRecurrenceSet(int year, int month, int day, int hour, int minute,
                                 SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);

    void onCancelled();
  }
}
