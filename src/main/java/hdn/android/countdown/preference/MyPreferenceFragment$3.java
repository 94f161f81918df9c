package hdn.android.countdown.preference;

import android.content.DialogInterface;

/**
 * OK on the empty-name dialog only dismisses it, so editing continues.
 */
final class MyPreferenceFragment$3
        implements DialogInterface.OnClickListener {
  MyPreferenceFragment$3(MyPreferenceFragment fragment) {
    this.fragment = fragment;
  }

  final MyPreferenceFragment fragment;

  public final void onClick(DialogInterface dialog, int id) {
  }
}
