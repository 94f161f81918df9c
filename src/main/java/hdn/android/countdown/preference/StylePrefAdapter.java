/*
 * List adapter that turns the store's style list into rows, each a CountdownView preview with a
 * radio mark. It copies the list once when constructed, then replaces it and redraws whenever a
 * SkinListChanged event arrives on the main thread. The selected position only drives the radio
 * marks; the radio buttons are made non-clickable, so taps are handled by the dialog's list.
 */
package hdn.android.countdown.preference;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import hdn.android.countdown.R;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SkinListChanged;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.view.CountdownView;

import java.util.ArrayList;

public class StylePrefAdapter extends BaseAdapter {

  static final String TAG = StylePrefAdapter.class.getName();

  /**
   * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
   */
  static class ViewHolder {
    CountdownView countdownView;
    RadioButton radioButton;
    int position;
  }

  final ArrayList<Style> styles = new ArrayList<Style>();
  int selectedPosition = 0;
  Context context;

  public StylePrefAdapter(Context context, CountdownStore store) {
    this.context = context;
    styles.clear();
    styles.addAll(store.getStyleList());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // The cast requires context to be an Activity; the row is inflated against parent without
      // being attached to it.
      convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.style_pref_item, parent, false);
      holder = new ViewHolder();
      holder.countdownView = (CountdownView) convertView.findViewById(R.id.countdownView);
      holder.radioButton = (RadioButton) convertView.findViewById(R.id.radioBtn);
      holder.radioButton.setClickable(false);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    Style style = styles.get(position);
    holder.countdownView.setStyle(style);
    holder.countdownView.setShowAlphaPattern(true);

    holder.radioButton.setTag(Integer.valueOf(position));
    // The checked state is set on every bind because a recycled row may still carry the mark for
    // another position.
    holder.radioButton.setChecked(selectedPosition == position);
    holder.position = position;

    return convertView;
  }

  @Override
  public int getCount() {
    return styles.size();
  }

  @Override
  public Object getItem(int i) {
    return styles.get(i);
  }

  /**
   * Matches by checksum rather than by docId. A null style, the DEFAULT_SKIN style, or a style
   * with no matching checksum all give 0, so 0 means both the first item and not found.
   */
  public int getItemPosition(Style style) {
    int result = 0;
    if (style == null || "DEFAULT_SKIN".equals(style.getDocId())) {
      return result;
    }

    String docId = style.checksum();

    for (int i = 0; i < styles.size(); i++) {
      if (docId.equals(styles.get(i).checksum())) {
        return i;
      }
    }

    return result;
  }

  @Override
  public long getItemId(int i) {
    return styles.get(i).getId();
  }

  public void setSelected(int position) {
    selectedPosition = position;
  }

    /*EventBus*/

  public void onEventMainThread(SkinListChanged event) {
    styles.clear();
    styles.addAll(event.skinList);
    notifyDataSetChanged();
  }
}
