package hdn.android.countdown.preference;

import android.app.AlertDialog;

import hdn.android.countdown.R;

/**
 * Shows the chooser's error text in a dialog with a single OK button.
 */
final class MyPreferenceFragment$2
        implements Runnable {
  MyPreferenceFragment$2(MyPreferenceFragment fragment, String reason) {
    this.fragment = fragment;
    this.reason = reason;
  }

  final MyPreferenceFragment fragment;
  final String reason;

  public final void run() {
    MyPreferenceFragment fragment = this.fragment;
    String reason = this.reason;
    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
    builder.setMessage(reason);
    builder.setNeutralButton(
            fragment.getResources().getString(R.string.edit_ok_button_label),
            (android.content.DialogInterface.OnClickListener) null
                   );
    builder.create().show();
  }
}
