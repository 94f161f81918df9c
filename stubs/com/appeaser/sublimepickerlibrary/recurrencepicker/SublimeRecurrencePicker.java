// Stand-in for SublimePicker 1.x recurrencepicker.SublimeRecurrencePicker: preset repeat choices plus a custom FREQ/INTERVAL rule.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

import android.content.Context;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class SublimeRecurrencePicker extends LinearLayout {
    public enum RecurrenceOption { DOES_NOT_REPEAT, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM }

    private static final String[] LABELS = {"Does not repeat", "Daily", "Weekly", "Monthly", "Yearly", "Custom"};
    private static final String[] FREQS = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    private static final String[] UNITS = {"day(s)", "week(s)", "month(s)", "year(s)"};

    private final RadioButton[] buttons = new RadioButton[LABELS.length];
    private final LinearLayout custom;
    private final EditText interval;
    private final Spinner unit;
    private final StringBuilder otherParts = new StringBuilder();

    public SublimeRecurrencePicker(Context context, RecurrenceOption option, String rule) {
        super(context);
        setOrientation(VERTICAL);
        final RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < LABELS.length; i++) {
            buttons[i] = new RadioButton(context);
            buttons[i].setId(generateViewId());
            buttons[i].setText(LABELS[i]);
            group.addView(buttons[i]);
        }
        addView(group);
        custom = new LinearLayout(context);
        TextView every = new TextView(context);
        every.setText("Every");
        interval = new EditText(context);
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        interval.setText("1");
        unit = new Spinner(context);
        unit.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, UNITS));
        custom.addView(every);
        custom.addView(interval);
        custom.addView(unit);
        addView(custom);
        if (rule != null) {
            for (String part : rule.replaceFirst("^RRULE:", "").split(";")) {
                if (part.startsWith("FREQ=")) {
                    unit.setSelection(Math.max(0, Arrays.asList(FREQS).indexOf(part.substring(5))));
                } else if (part.startsWith("INTERVAL=")) {
                    interval.setText(part.substring(9));
                } else if (!part.isEmpty()) {
                    // Only FREQ and INTERVAL can be edited here, and every other rule part is
                    // carried over unchanged, whereas SublimePicker's custom editor also lets the
                    // user pick weekdays and an end date or count.
                    otherParts.append(';').append(part);
                }
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                custom.setVisibility(getOption() == RecurrenceOption.CUSTOM ? VISIBLE : GONE);
            }
        });
        group.check(buttons[option.ordinal()].getId());
    }

    public RecurrenceOption getOption() {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isChecked()) {
                return RecurrenceOption.values()[i];
            }
        }
        return RecurrenceOption.DOES_NOT_REPEAT;
    }

    public String getRule() {
        if (getOption() != RecurrenceOption.CUSTOM) {
            return null;
        }
        int n;
        try {
            n = Math.max(1, Integer.parseInt(interval.getText().toString()));
        } catch (NumberFormatException e) {
            n = 1;
        }
        return "FREQ=" + FREQS[unit.getSelectedItemPosition()] + ";INTERVAL=" + n + otherParts;
    }
}
