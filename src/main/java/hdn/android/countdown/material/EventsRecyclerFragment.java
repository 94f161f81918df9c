/*
 * Shows the stored countdown events as a vertical list with one banner-ad row, and opens screens
 * to view, edit, create, scan or import events. onCreate takes the data store from the application
 * before onViewCreated builds the list from it and registers on the default EventBus, and
 * onDestroyView unregisters again. Row deletes and undo restores are posted as bus actions and
 * never change the list directly. After creation the list is rebuilt only when an EventListChanged
 * or a matching AppFeatureChanged arrives. Deleted events wait on a stack so a Snackbar Undo can
 * post them back, and onResume empties that stack.
 */
package hdn.android.countdown.material;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.ImportCalendarActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.EventListChanged;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.preference.EventEditActivity;
import hdn.android.countdown.recycler.MultipleItem;
import hdn.android.countdown.recycler.MultipleItemQuickAdapter;
import hdn.android.countdown.scan.SimpleScannerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EventsRecyclerFragment extends Fragment{
    public static final String TAG = EventsRecyclerFragment.class.getName();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CountdownApplication countdownApplication;
    private CountdownStore countdownStore;
    private MultipleItemQuickAdapter adapter;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself; setHasOptionsMenu is what makes onCreateOptionsMenu get called for
        // this fragment.
        View view = inflater.inflate(R.layout.fragment_recycler_list_view, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application class to be CountdownApplication, or the cast throws. onCreate
        // runs before onViewCreated, so countdownStore is set before the adapter is built from it.
        countdownApplication = (CountdownApplication) getActivity().getApplication();
        countdownStore = countdownApplication.getDatastore();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordLayout);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Hides the action bar when the first visible row moves forward and shows it when it moves
        // back; an unchanged position leaves it alone. Example: going from row 3 to row 4 hides
        // it, from 4 to 2 shows it. lastFirstVisiblePosition lives in this listener and starts at
        // 0.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastFirstVisiblePosition = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // The host must be an AppCompatActivity for getSupportActionBar to be reachable.
                AppCompatActivity activity = (AppCompatActivity) getActivity();

                if (firstVisiblePosition > lastFirstVisiblePosition) {
                    activity.getSupportActionBar().hide();
                } else if (firstVisiblePosition < lastFirstVisiblePosition) {
                    activity.getSupportActionBar().show();
                }

                lastFirstVisiblePosition = firstVisiblePosition;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d(TAG, "onScrollStateChanged(): " + newState);
            }
        });
        // The first list comes from buildItems, the same path later rebuilds use, so the ad row is
        // placed by the same rule every time.
        adapter = MultipleItemQuickAdapter.newInstanceFromData(buildItems(countdownStore.getEventList()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Row taps open CountdownActivity2 for the tapped row's event.
                Event event = ((MultipleItem)adapter.getItem(position)).getEvent();

                Intent intent = new Intent(getActivity(), CountdownActivity2.class);
                // The Event goes in as a Parcelable extra, so Event must implement Parcelable or
                // this cast throws.
                intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
                startActivity(intent);
            }

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Event event = ((MultipleItem)adapter.getItem(position)).getEvent();
                // Child clicks on a row that carries no event are ignored.
                if (event == null) {
                    return;
                }

                // Only the edit and delete buttons are handled; other child ids fall through and
                // do nothing.
                switch (view.getId()) {
                    case R.id.editBtn: {
                        Intent intent = new Intent(getActivity(), EventEditActivity.class);
                        intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);

                        // EVENT_EDIT_REQUEST is also used by the createEvent menu action.
                        // onActivityResult has no case for it, so its result goes to super.
                        startActivityForResult(intent, CountdownConstants.EVENT_EDIT_REQUEST);
                        break;
                    }
                    case R.id.deleteBtn: {
                        Log.d(TAG, "deleting event " + event.getDocId());
                        // The delete is only posted on the bus; the row disappears when the
                        // resulting EventListChanged reaches onEventMainThread.
                        EventBus.getDefault().post(new RemoveEventByIdAction(event.getDocId()));

                        // Each Undo pops the most recent deletion still on the stack. Example:
                        // delete A, then B, then tap Undo on A's Snackbar while it still shows,
                        // and B is restored.
                        deletedEvents.push(event);

                        Snackbar.make(coordinatorLayout, getString(R.string.event_deleted), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.undo), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // onResume empties the stack, so an Undo still showing
                                        // then restores nothing.
                                        if (deletedEvents.isEmpty()) {
                                            return;
                                        }
                                        Event deletedEvent = deletedEvents.pop();
                                        // The restore re-posts the same Event object as a
                                        // SaveEventAction; the list again updates only through
                                        // EventListChanged.
                                        EventBus.getDefault().post(new SaveEventAction(deletedEvent));
                                        Snackbar.make(coordinatorLayout, getString(R.string.event_restored), Snackbar.LENGTH_SHORT).show();
                                    }
                                }).show();

                        break;
                    }
                }
            }

            @Override
            public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Long clicks keep the library's default handling.
                super.onItemLongClick(adapter, view, position);
            }

            @Override
            public void onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                super.onItemChildLongClick(adapter, view, position);
            }
        });

        // Registered only after the adapter is set, because both onEventMainThread handlers call
        // adapter.setNewData.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // events_menu supplies the createEvent, scanBarcode and importCalendar items handled
        // below.
        inflater.inflate(R.menu.events_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the three known items report handled; any other item takes the result
        // of super.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.createEvent:
                Intent intent = new Intent(getActivity(), EventEditActivity.class);
                startActivityForResult(intent, CountdownConstants.EVENT_EDIT_REQUEST);
                break;
            case R.id.scanBarcode:
                intent = new Intent(getActivity(), SimpleScannerActivity.class);
                // Request code 283 is the one onActivityResult matches to read the scanned URL.
                startActivityForResult(intent, 283);
                break;
            case R.id.importCalendar:
                intent = new Intent(getContext(), ImportCalendarActivity.class);
                // The import screen is started without a request code, so it returns no result
                // here.
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 283: {
                // Any result other than RESULT_OK, such as a cancelled scan, is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    String url = data.getStringExtra("scanned_url_key");
                    Intent intent = new Intent(getContext(), CountdownActivity2.class);
                    // The scanned string becomes the intent's data URI; FLAG_ACTIVITY_CLEAR_TOP
                    // reuses an instance of CountdownActivity2 already in the task and finishes
                    // the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing here means only deletions made since the last resume can be undone, including
        // after returning from any activity launched from this fragment.
        deletedEvents.clear();
    }

    @Override
    public void onDestroyView() {
        // Unregisters to match the register in onViewCreated, so bus events no longer reach this
        // fragment once its view is gone.
        EventBus.getDefault().unregister(this);
        if (recyclerView != null) {
            // Removing the animator and adapter and dropping the view and layout manager
            // references keeps the fragment from holding the destroyed view hierarchy.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        layoutManager = null;
        super.onDestroyView();
    }

    /**
     * Wraps each event as an EVENT item and adds one ad row unless ads are removed. The ad goes
     * after the last event whose target time has passed, in list order. Example: past, past,
     * future gives E, E, Ad, E. With no past events the ad is the first row.
     */
    private List<MultipleItem> buildItems(List<Event> events) {
        // Read on every build, so an ads feature change takes effect on the next rebuild.
        boolean adsRemoved = CountdownApplication.hasRemoveAd();
        List<MultipleItem> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        int bannerAdIndex = 0;

        // the banner ad goes right after the last past event
        for (Event e : events) {
            items.add(MultipleItem.newBuilder().withItemType(MultipleItem.EVENT).withEvent(e).build());
            // The comparison is strict, so an event whose target time equals now counts as future.
            if (e.getTargetTime() < now) {
                bannerAdIndex = items.size();
            }
        }

        if (adsRemoved == false) {
            // Inserting at the index shifts every later event down by one row.
            items.add(bannerAdIndex, MultipleItem.newAdInstance());
        }

        return items;
    }

    public void onEventMainThread(EventListChanged eventListChanged) {
        // Handlers named onEventMainThread are delivered on the main thread by greenrobot
        // EventBus; this one rebuilds the rows from the list carried in the event.
        adapter.setNewData(buildItems(eventListChanged.eventList));
    }

    public void onEventMainThread(AppFeatureChanged appFeatureChanged) {
        // Only this feature key causes a rebuild, and it reads the current list from the store.
        if ("remove_ads.test".equals(appFeatureChanged.feature)) {
            adapter.setNewData(buildItems(countdownStore.getEventList()));
        }
    }

    /**
     * Initialized when the fragment is constructed, so the stack exists before any lifecycle
     * callback or click uses it.
     */
    private final Stack<Event> deletedEvents = new Stack<>();
}
