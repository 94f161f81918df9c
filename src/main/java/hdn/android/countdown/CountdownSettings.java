/*
 * Settings screen built from the R.xml.prefs preference hierarchy; once that hierarchy is loaded,
 * it looks up three preferences by key and keeps them in fields.
 */
package hdn.android.countdown;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

public class CountdownSettings extends PreferenceActivity implements OnPreferenceClickListener {

	private Preference dialogPreference;
	private Preference activityPreference;
	private Preference sourceCodePreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Requests a 32-bit RGBA window surface before any content is added.
        getWindow().setFormat(PixelFormat.RGBA_8888);
		
    	addPreferencesFromResource(R.xml.prefs);
    	
    	// findPreference only finds keys in a hierarchy that is already loaded, so this call must
    	// come after addPreferencesFromResource; a key that is absent leaves its field null.
    	initPreferences();
	}
	
	private void initPreferences() {
		dialogPreference = findPreference("dialog");
		activityPreference = findPreference("activity");
		sourceCodePreference = findPreference("source_code");
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false reports the click as not handled, so the framework's default handling
		// for the preference still runs.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
}
