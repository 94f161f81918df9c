// Stand-in for SublimePicker 1.x SublimePicker: date, time and recurrence pickers on plain framework views with Cancel/OK.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

public class SublimePicker extends FrameLayout {
    private SublimeOptions options;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private SublimeRecurrencePicker recurrencePicker;
    private Button switcher;

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initializePicker(SublimeOptions opts, final SublimeListenerAdapter listener) {
        options = opts != null ? opts : new SublimeOptions();
        removeAllViews();
        Context c = getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(c);
        if ((options.displayOptions & SublimeOptions.ACTIVATE_DATE_PICKER) != 0) {
            datePicker = new DatePicker(c);
            datePicker.init(options.year, options.month, options.day, null);
            content.addView(datePicker);
        }
        if ((options.displayOptions & SublimeOptions.ACTIVATE_TIME_PICKER) != 0) {
            timePicker = new TimePicker(c);
            timePicker.setIs24HourView(options.is24HourView);
            timePicker.setHour(options.hour);
            timePicker.setMinute(options.minute);
            content.addView(timePicker);
        }
        if ((options.displayOptions & SublimeOptions.ACTIVATE_RECURRENCE_PICKER) != 0) {
            recurrencePicker = new SublimeRecurrencePicker(c, options.recurrenceOption, options.recurrenceRule);
            content.addView(recurrencePicker);
        }
        root.addView(content);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        switcher = new Button(c);
        switcher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show(datePicker.getVisibility() == VISIBLE ? SublimeOptions.Picker.TIME_PICKER : SublimeOptions.Picker.DATE_PICKER);
            }
        });
        switcher.setVisibility(datePicker != null && timePicker != null ? VISIBLE : GONE);
        Button cancel = new Button(c);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        Button ok = new Button(c);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = picked();
                listener.onDateTimeRecurrenceSet(SublimePicker.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        recurrencePicker != null ? recurrencePicker.getOption() : options.recurrenceOption,
                        recurrencePicker != null ? recurrencePicker.getRule() : options.recurrenceRule);
            }
        });
        buttons.addView(switcher);
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        addView(root);
        show(options.pickerToShow);
    }

    private Calendar picked() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(options.year, options.month, options.day, options.hour, options.minute);
        if (datePicker != null) {
            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            cal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            cal.set(Calendar.MINUTE, timePicker.getMinute());
        }
        return cal;
    }

    private void show(SublimeOptions.Picker picker) {
        View shown = picker == SublimeOptions.Picker.TIME_PICKER ? timePicker
                : picker == SublimeOptions.Picker.DATE_PICKER ? datePicker : recurrencePicker;
        if (shown == null) {
            shown = datePicker != null ? datePicker : timePicker != null ? timePicker : recurrencePicker;
        }
        for (View v : new View[]{datePicker, timePicker, recurrencePicker}) {
            if (v != null) {
                v.setVisibility(v == shown ? VISIBLE : GONE);
            }
        }
        java.text.DateFormat format = shown == datePicker
                ? android.text.format.DateFormat.getTimeFormat(getContext())
                : android.text.format.DateFormat.getDateFormat(getContext());
        switcher.setText(format.format(picked().getTime()));
    }
}
