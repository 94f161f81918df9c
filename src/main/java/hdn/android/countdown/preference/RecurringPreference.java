/*
 * Dialog preference that only shows the recurring-event layout. Closing the dialog has no effect
 * here, and the click handler only defers to DialogPreference, so this class neither reads nor
 * saves anything from the dialog's views.
 */
package hdn.android.countdown.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import hdn.android.countdown.R;

public class RecurringPreference extends DialogPreference {

  public static final String TAG = RecurringPreference.class.getName();

  public RecurringPreference(Context ctx, AttributeSet attrs, int defStyleRes) {
    super(ctx, attrs, defStyleRes);
  }

  public RecurringPreference(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflated without a parent; the dialog attaches the returned view itself.
    View view = inflater.inflate(R.layout.recurring_pref_dialog, null, false);
    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {}

  @Override
  public void onClick(DialogInterface dialog, int which) {
    super.onClick(dialog, which);
  }
}
