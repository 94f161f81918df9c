/*
 * Ringtone preference for picking a sound Uri. Each constructor and each of the three overridden
 * hooks (reading the stored Uri back, saving the picked Uri, applying the initial value) only
 * calls the RingtonePreference version, so storage and restore behave exactly as in the platform
 * class.
 */
package hdn.android.countdown.preference;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class CountdownAlarmPreference extends RingtonePreference {

    public CountdownAlarmPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CountdownAlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownAlarmPreference(Context context) {
        super(context);
    }

    @Override
    protected Uri onRestoreRingtone() {
        return super.onRestoreRingtone();
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        super.onSaveRingtone(ringtoneUri);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }
}
