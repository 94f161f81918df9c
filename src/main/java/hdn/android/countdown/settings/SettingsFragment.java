/*
 * Shows the general settings screen, inflating its entries from an XML preference resource when
 * the fragment is created.
 */
package hdn.android.countdown.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import hdn.android.countdown.R;

public class SettingsFragment extends PreferenceFragment {

	public static final String TAG = SettingsFragment.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
	}

}
