/*
 * A dialog fragment that lists the stored events in a vertical RecyclerView driven by an
 * EventsRecyclerAdapter.
 */
package hdn.android.countdown.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.material.EventsRecyclerAdapter;

public class PickEventDialogFragment extends DialogFragment {
    private RecyclerView recyclerView;
    private EventsRecyclerAdapter adapter;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog, container, false);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // LinearLayoutManager's default orientation is vertical, which gives a scrolling
        // single-column list.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // The event list is read from the application's datastore each time the view is created,
        // so reopening the dialog shows the current events.
        this.adapter = new EventsRecyclerAdapter(
                CountdownApplication.getInstance().getDatastore().getEventList());
        this.recyclerView.setAdapter(this.adapter);

        return view;
    }
}
