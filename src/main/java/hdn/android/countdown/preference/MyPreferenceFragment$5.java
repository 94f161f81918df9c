package hdn.android.countdown.preference;

import android.content.DialogInterface;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.eventbus.SaveEventAction;

/**
 * Posts editedEvent and closes the screen. No name check runs and no result Intent is set here.
 */
final class MyPreferenceFragment$5
        implements DialogInterface.OnClickListener {
  MyPreferenceFragment$5(MyPreferenceFragment fragment) {
    this.fragment = fragment;
  }

  final MyPreferenceFragment fragment;

  public final void onClick(DialogInterface dialog, int id) {
    EventBus.getDefault().post(new SaveEventAction(this.fragment.editedEvent));
    this.fragment.getActivity().finish();
  }
}
