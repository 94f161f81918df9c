// Stand-in for BetterPickers timezonepicker.TimeZoneInfo: the zone picked in TimeZonePickerDialog.
package com.doomonafireball.betterpickers.timezonepicker;

public class TimeZoneInfo {
    public final String mTzId;

    TimeZoneInfo(String tzId) {
        mTzId = tzId;
    }
}
