/*
 * Adapter listing every font profile in Style.fontProfileMap as a preview row with a radio button
 * and a lock icon. Each row draws a CountdownView using a default style with the row position as
 * font id and white color. The radio reflects selectedFontId, and selectItem changes it only for
 * fonts the application reports it has, then refreshes the list; rows for fonts it lacks show the
 * lock.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.common.collect.ImmutableMap;

import hdn.android.countdown.domain.Style;
import hdn.android.countdown.view.CountdownView;
import hdn.android.countdown.view.FontProfile;

import java.util.Map;

public class FontListAdapter extends BaseAdapter {

    /**
     * Copied once when the class loads; positions are used directly as map keys in getItem, and
     * getCount is the map size.
     */
    final static Map<Integer, FontProfile> fontProfiles= ImmutableMap.copyOf(Style.fontProfileMap);

    static final String TAG = FontListAdapter.class.getName();
    SparseArray<RadioButton> radioButtons = new SparseArray<RadioButton>(5);

    Context context;

    int selectedFontId;

    public FontListAdapter(Context context) {

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // New rows are inflated and their views cached in a Holder tag; recycled rows reuse the
        // tag.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.font_item, parent, false);

            holder = new Holder();
            holder.countdownView = (CountdownView) convertView.findViewById(R.id.countdownView);
            holder.lockImage = (ImageView) convertView.findViewById(R.id.lock);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.radioBtn);
            // Not clickable so that the checked state only follows selectedFontId, set through
            // selectItem.
            holder.radioButton.setClickable(false);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.position = position;

        Style style = Style.newDefaultStyle();
        style.setFontId(position);
        style.setColor(Color.WHITE);

        holder.countdownView.setStyle(style);
        holder.countdownView.setShowAlphaPattern(true);

        // Only the row whose position equals selectedFontId is checked; notifyDataSetChanged in
        // selectItem rebinds the rest.
        holder.radioButton.setChecked(position == selectedFontId);
        if (!CountdownApplication.getInstance().hasFont(position)) {
            holder.lockImage.setVisibility(View.VISIBLE);
        } else {
            holder.lockImage.setVisibility(View.GONE);
        }

        return convertView;
    }


    @Override
    public int getCount() {
        return fontProfiles.size();
    }

    @Override
    public Object getItem(int position) {
        return fontProfiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public void selectItem(int id) {
        Log.d(TAG, "selectItem " + id);
        // Ids of fonts the application does not have are ignored, leaving the previous selection
        // and list unchanged.
        if (CountdownApplication.getInstance().hasFont(id)) {
            selectedFontId=id;
            notifyDataSetChanged();
        }

    }

    public static class Holder {
        int position;
        CountdownView countdownView;
        ImageView lockImage;
        RadioButton radioButton;

        public int getPosition() {
            return position;
        }

        public CountdownView getCountdownView() {
            return countdownView;
        }

        public ImageView getLockImage() {
            return lockImage;
        }


    }
}
