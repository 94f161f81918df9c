// Stand-in for BetterPickers timezonepicker.TimeZonePickerDialog: a dialog listing java.util.TimeZone ids by offset; a tap picks one.
package com.doomonafireball.betterpickers.timezonepicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZonePickerDialog extends DialogFragment {
    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }

    private OnTimeZoneSetListener listener;

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener l) {
        listener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String current = getArguments() != null ? getArguments().getString("bundle_event_time_zone") : null;
        if (current == null) {
            current = TimeZone.getDefault().getID();
        }
        final long now = System.currentTimeMillis();
        final String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int d = Integer.compare(TimeZone.getTimeZone(a).getOffset(now), TimeZone.getTimeZone(b).getOffset(now));
                return d != 0 ? d : a.compareTo(b);
            }
        });
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(ids[i]);
            int minutes = tz.getOffset(now) / 60000;
            labels[i] = String.format(Locale.US, "GMT%s%02d:%02d  %s  %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60,
                    Math.abs(minutes) % 60, ids[i], tz.getDisplayName(tz.inDaylightTime(new java.util.Date(now)), TimeZone.LONG));
        }
        // A plain list with no search box, whereas the BetterPickers picker filters zones by text
        // the user types.
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
        int selected = Arrays.asList(ids).indexOf(current);
        if (selected >= 0) {
            list.setItemChecked(selected, true);
            list.setSelection(selected);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onTimeZoneSet(new TimeZoneInfo(ids[position]));
                }
                dismiss();
            }
        });
        return list;
    }
}
