/*
 * List preference for choosing a display style, with a live preview in the row. It registers its
 * StylePrefAdapter on the default EventBus so the list refreshes when the skins change, and it
 * shows the adapter as single-choice items with no OK button. A tap takes effect at once: the
 * chosen Style is stored, previewed, shown as the summary and sent to the change listener.
 * setValue and onBindView keep the adapter's selection and the preview in step with the current
 * style.
 */
package hdn.android.countdown.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.view.CountdownView;

public class StyleListPreference extends ListPreference implements DialogInterface.OnClickListener {

  static final String TAG = StyleListPreference.class.getName();

  StylePrefAdapter adapter = null;

  CountdownView countdownView;

  /**
   * Position of the last tapped item; setValueIndex updates only this and leaves style as it is.
   */
  int selectedIndex = 0;

  //current style user has selected
  Style style = Style.newDefaultStyle();

  Context context;

  public StyleListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    // An empty positive text, together with the null button set in onPrepareDialogBuilder, leaves
    // the dialog without an OK button, because a tap both applies the choice and closes the
    // dialog.
    setPositiveButtonText("");

    CountdownApplication app = CountdownApplication.getInstance();
    adapter = new StylePrefAdapter(getContext(), app.getDatastore());

    // The adapter receives skin list updates through the default EventBus. onActivityDestroy
    // unregisters it, so every instance must go through that path: the host calls it when it ends.
    EventBus.getDefault().register(adapter);
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

    // The checked item passed here is always 0; the radio marks shown come from the adapter's
    // selectedPosition instead.
    builder.setSingleChoiceItems(adapter, 0, this);
    builder.setPositiveButton(null, null);
  }

  @Override
  public void onActivityDestroy() {
    EventBus.getDefault().unregister(adapter);
    super.onActivityDestroy();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Log.d(TAG, "item clicked! " + which);

    // Negative which values are dialog buttons, not list items, so they only dismiss the dialog.
    if (which >= 0) {
      selectedIndex = which;
      style = (Style) adapter.getItem(which);
      adapter.setSelected(selectedIndex);
      // countdownView is set in onBindView, so the row must have been bound before an item is
      // tapped.
      countdownView.setStyle(style);

      setSummary(style.getDocId());

      Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
      if (listener != null) {
        listener.onPreferenceChange(this, style);
      }
    }
    dialog.dismiss();
  }

  public Style getStyleValue() {
    return style;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    countdownView = (CountdownView) view.findViewById(R.id.countdownView);
    countdownView.setShowAlphaPattern(true);

    if (style == null) {
      countdownView.setStyle(Style.newDefaultStyle());
      adapter.setSelected(0);
    } else {
      countdownView.setStyle(style);
      // getItemPosition returns 0, not -1, for a style that is not in the list, so such a style
      // ends up selecting the first item.
      int index = adapter.getItemPosition(style);
      if (index != -1) {
        adapter.setSelected(index);
      }
    }
  }

  public CountdownView getCountdownView() {
    return countdownView;
  }

  public int getValueIndex() {
    return selectedIndex;
  }

  @Override
  public void setValueIndex(int index) {
    selectedIndex = index;
  }

  public void setValue(Style skin) {
    if (skin != null) {
      // The adapter matches the style by checksum. The preview is updated only if the row is
      // already bound; otherwise onBindView applies the style later.
      adapter.setSelected(adapter.getItemPosition(skin));
      this.style = skin;
      this.setSummary(style.getDocId());
      if (countdownView != null) {
        countdownView.setStyle(skin);
      }
    }
  }
}
