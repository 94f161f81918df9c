/*
 * Shows the font list in a ListView built in code and keeps the chosen id in selectedFontId. A
 * selection made before the view exists is therefore applied when onCreateView creates the
 * adapter. A tap first selects that row, then forwards the click to the listener set from outside,
 * if there is one.
 */
package hdn.android.countdown;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class FontSelectFragment extends Fragment implements AdapterView.OnItemClickListener {

    private FontListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private int selectedFontId;

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void selectItem(int fontId) {
        selectedFontId = fontId;
        if (adapter != null) {
            adapter.selectItem(fontId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new FontListAdapter(getActivity());
        adapter.selectItem(selectedFontId);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Treats the row position as the font id.
        selectItem(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
