/*
 * Shows the account preference screen, inflating its entries from an XML preference resource when
 * the fragment is created.
 */
package hdn.android.countdown.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import hdn.android.countdown.R;

public class AccountFragment extends PreferenceFragment {

	public static final String TAG = AccountFragment.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_account);
	}

}
