// Stand-in for SublimePicker 1.x helpers.SublimeOptions: which pickers to show and their starting values.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {
    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;
    public static final int ACTIVATE_RECURRENCE_PICKER = 0x04;

    public enum Picker { DATE_PICKER, TIME_PICKER, REPEAT_OPTION_PICKER }

    public Picker pickerToShow = Picker.DATE_PICKER;
    public int displayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER;
    public int year, month, day, hour, minute;
    public boolean is24HourView;
    public RecurrenceOption recurrenceOption = RecurrenceOption.DOES_NOT_REPEAT;
    public String recurrenceRule;

    public SublimeOptions() {
        Calendar now = Calendar.getInstance();
        setDateParams(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        setTimeParams(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
    }

    public void setPickerToShow(Picker picker) {
        pickerToShow = picker;
    }

    public void setDisplayOptions(int options) {
        displayOptions = options;
    }

    public void setDateParams(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setTimeParams(int hour, int minute, boolean is24HourView) {
        this.hour = hour;
        this.minute = minute;
        this.is24HourView = is24HourView;
    }

    public void setRecurrenceOption(RecurrenceOption option) {
        recurrenceOption = option;
    }

    public void setRecurrenceParams(String rule) {
        recurrenceRule = rule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pickerToShow.ordinal());
        dest.writeIntArray(new int[]{displayOptions, year, month, day, hour, minute, is24HourView ? 1 : 0, recurrenceOption.ordinal()});
        dest.writeString(recurrenceRule);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            SublimeOptions o = new SublimeOptions();
            o.pickerToShow = Picker.values()[in.readInt()];
            int[] v = in.createIntArray();
            o.displayOptions = v[0];
            o.setDateParams(v[1], v[2], v[3]);
            o.setTimeParams(v[4], v[5], v[6] == 1);
            o.recurrenceOption = RecurrenceOption.values()[v[7]];
            o.recurrenceRule = in.readString();
            return o;
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
