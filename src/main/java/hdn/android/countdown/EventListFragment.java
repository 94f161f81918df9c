/*
 * Lists countdown events in a sticky-header list and turns row, button and menu clicks into
 * navigation, widget configuration or event-bus actions. onCreate reads the launching intent's
 * widget id and the app's store, and onCreateView builds the EventListAdapter on that store. The
 * adapter is registered on the default EventBus only between onViewCreated and onDestroyView.
 * Saves and removals are posted as SaveEventAction, RemoveEventAction and RemoveEventByIdAction
 * instead of being written to the store here. An edit mode held by the adapter shows a bottom
 * panel whose Delete button removes every event toggled into the adapter's delete selection.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.RemoveEventAction;
import hdn.android.countdown.eventbus.RemoveEventByIdAction;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.preference.EventEditActivity;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.widget.WidgetProviderBasic;

import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A fragment representing a list of Events.
 */
public class EventListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = EventListFragment.class.getName();

    /**
     * Item ids for the options menu, matched in onOptionsItemSelected; the import id has no case
     * there and so falls through to super.
     */
    public static final int EVENT_ITEM_ADD    = 1;
    public static final int EVENT_ITEM_IMPORT = 2;
    public static final int EVENT_ITEM_EDIT    = 3;

    private EventListAdapter adapter;
    private CountdownStore countdownStore;
    private ViewGroup buttonsPanel;
    private Button deleteButton;
    private Button cancelButton;
    /**
     * Intent extra read in onClick: when present, tapping a row applies this background to the
     * event before opening it.
     */
    public static final String SET_BACKGROUND_URL_KEY = "background_url";
    /**
     * INVALID_APPWIDGET_ID unless the launching intent carried a widget id, which switches row
     * taps into widget configuration.
     */
    int widgetId;
    private CountdownApplication app;
    StickyListHeadersListView listView;


    static EventListFragment newInstance() {
        return new EventListFragment();
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EventListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CountdownApplication) getActivity().getApplication();

        // When the activity was started with extras, the result is set to RESULT_CANCELED with the
        // widget id up front, so leaving without picking a row cancels the configuration; a row
        // tap later replaces it with RESULT_OK.
        Bundle extras = getActivity().getIntent().getExtras();
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            getActivity().setResult(Activity.RESULT_CANCELED, resultValue);
        }
        countdownStore = app.getDatastore();


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // adapter is created in onCreateView, which runs before this callback, so it is never null
        // here; the matching unregister is in onDestroyView.
        EventBus.getDefault().register(adapter);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(adapter);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_list, container, false);
        listView = (StickyListHeadersListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(this);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        adapter = new EventListAdapter(getActivity(), countdownStore);
        adapter.setOnClickListener(this);

        listView.setAdapter(adapter);

        buttonsPanel = (ViewGroup) view.findViewById(R.id.buttonsPanel);
        deleteButton = (Button) view.findViewById(R.id.deleteBtn);
        cancelButton = (Button) view.findViewById(R.id.cancelBtn);

        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for the fragment's onCreateOptionsMenu and onOptionsItemSelected to be called at
        // all.
        setHasOptionsMenu(true);
    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(((Event) adapter.getItem(info.position)).getEventName());
        // Both entries use the list's view id as their item id, so onContextItemSelected tells
        // them apart by order: 0 is edit, 1 is delete.
        menu.add(Menu.NONE, v.getId(), 0, getResources().getString(R.string.edit_label));
        menu.add(0, v.getId(), 1, getResources().getString(R.string.delete_label));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Event event = (Event) adapter.getItem(menuInfo.position);
        switch (item.getOrder()) {
            case 0:
                Intent intent = new Intent(getActivity(), EventEditActivity.class);
                intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
                // EVENT_EDIT_REQUEST is shared by add and edit, so results cannot be told apart by
                // the code.
                startActivityForResult(intent, CountdownConstants.EVENT_EDIT_REQUEST);
                break;

            case 1:
                // Removal is only posted; the list updates through the adapter's EventBus
                // subscription.
                EventBus.getDefault().post(new RemoveEventAction(event));
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view is passed on so its id (R.id.eventItem) and ViewHolder tag drive the same
        // branch as a direct click.
        onClick(view);
    }


    @Override
    public void onClick(View v) {
        Activity act = getActivity();
        Set<String> deleteSelection = adapter.getDeleteSelection();
        switch (v.getId()) {
            case R.id.eventItem:
                EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder) v.getTag();
                Event event = holder.event;
                String bgUrl = act.getIntent().getStringExtra(SET_BACKGROUND_URL_KEY);

                // Widget configuration mode: the chosen event's id, name and target time go back
                // both as the activity result and as an update broadcast aimed at
                // WidgetProviderBasic, so the widget draws without waiting for a scheduled update,
                // then the activity closes.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    resultValue.putExtra("EventId", event.getDocId());
                    resultValue.putExtra("EventName", event.getEventName());
                    resultValue.putExtra("EventTime", event.getTargetTime());
                    act.setResult(Activity.RESULT_OK, resultValue);

                    Intent updateWidget = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, getActivity(), WidgetProviderBasic.class);
                    updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    updateWidget.putExtra("EventId", event.getDocId());
                    updateWidget.putExtra("EventName", event.getEventName());
                    updateWidget.putExtra("EventTime", event.getTargetTime());
                    getActivity().sendBroadcast(updateWidget);
                    act.finish();
                } else if (!TextUtils.isEmpty(bgUrl)) {
                    CountdownUtils.getLocalBackground(bgUrl, true);
                    // Only saves when the background actually changes; the share id is emptied and
                    // lastUpdated bumped on the changed event before SaveEventAction is posted.
                    if (!TextUtils.equals(bgUrl, event.getBackgroundImage())) {
                        event.setBackgroundImage(bgUrl);
                        event.setShareId("");
                        event.setLastUpdated(System.currentTimeMillis());
                        EventBus.getDefault().post(new SaveEventAction(event));
                    }

                    Intent intent = new Intent(getActivity(), CountdownActivity2.class);
                    intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), CountdownActivity2.class);
                    intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
                    startActivity(intent);
                }
                break;
            case R.id.itemRemoveBtn:
                holder = (EventListAdapter.ViewHolder) v.getTag();
                event = holder.event;


                // Toggles by document id, so the same event tapped twice leaves the selection as
                // it was.
                if (deleteSelection.contains(event.getDocId())) {
                    deleteSelection.remove(event.getDocId());
                } else {
                    deleteSelection.add(event.getDocId());
                }
                // Selected rows get the lighter, more opaque gray 0xA0606060, unselected ones
                // 0x60202020.
                holder.buttonsPanel.setBackgroundColor(deleteSelection.contains(event.getDocId()) ? 0xA0606060 : 0x60202020);

                String delText = getString(R.string.delete_label);
                // The label shows the running count, e.g. "Delete (3)" after three rows are
                // toggled on.
                deleteButton.setText(String.format("%s (%d)", delText, deleteSelection.size()));

                break;
            case R.id.itemEditBtn:
                holder = (EventListAdapter.ViewHolder) v.getTag();
                event = holder.event;

                Intent intent = new Intent(getActivity(), EventEditActivity.class);
                intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) event);
                startActivityForResult(intent, CountdownConstants.EVENT_EDIT_REQUEST);

                break;
            case R.id.deleteBtn:
                // One RemoveEventByIdAction per selected id; the selection is cleared only after
                // the loop so every id is posted.
                for (String id : deleteSelection) {
                    Log.d(TAG, "deleting event " + id);
                    EventBus.getDefault().post(new RemoveEventByIdAction(id));
                }
                deleteSelection.clear();
                adapter.setEditMode(false);
                buttonsPanel.setVisibility(View.GONE);

                break;
            case R.id.cancelBtn:
                deleteSelection.clear();
                adapter.setEditMode(false);
                buttonsPanel.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, EVENT_ITEM_ADD, Menu.NONE, getResources().getString(R.string.add_label))
                .setIcon(R.drawable.ic_add_35dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(Menu.NONE, EVENT_ITEM_IMPORT, Menu.NONE, getResources().getString(R.string.import_label))
                .setIcon(R.drawable.ic_import_export_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(Menu.NONE, EVENT_ITEM_EDIT, Menu.NONE, getResources().getString(R.string.edit_label))
                .setIcon(R.drawable.ic_edit_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case EVENT_ITEM_ADD:
                startActivityForResult(new Intent(getActivity(), EventEditActivity.class), CountdownConstants.EVENT_EDIT_REQUEST);
                break;
            case EVENT_ITEM_EDIT:
                // Toggles edit mode and shows the delete panel only while it is on; entering it
                // resets the selection and label to a count of 0.
                adapter.setEditMode(!adapter.isEditMode());
                buttonsPanel.setVisibility(adapter.isEditMode() ? View.VISIBLE : View.GONE);
                if (adapter.isEditMode()) {
                    adapter.getDeleteSelection().clear();
                    String delText = getString(R.string.delete_label);
                    deleteButton.setText(String.format("%s (%d)", delText, adapter.getDeleteSelection().size()));
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

}
