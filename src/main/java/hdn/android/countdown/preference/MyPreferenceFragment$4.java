package hdn.android.countdown.preference;

import android.content.DialogInterface;

/**
 * Cancel on the save-confirm dialog only dismisses it.
 */
final class MyPreferenceFragment$4
        implements DialogInterface.OnClickListener {
  MyPreferenceFragment$4(MyPreferenceFragment fragment) {
    this.fragment = fragment;
  }

  final MyPreferenceFragment fragment;

  public final void onClick(DialogInterface dialog, int id) {
  }
}
