/*
 * Shows the saved countdown styles in a list and lets the user add, edit and bulk-delete them. The
 * StyleListAdapter is created once the activity exists, registered on the default EventBus and
 * unregistered in onDestroy. Add, edit and save go through SkinEditActivity2, and the edited style
 * that comes back is posted as a SaveSkinAction. Deletion works either at once from a context menu
 * or through an edit mode, in which the rows' remove buttons toggle doc ids in the adapter's
 * selection and the bottom Delete button posts one RemoveSkinByIdAction for each selected id.
 * After a deletion, a SkinDataChangedEvent makes the adapter reload from the store.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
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
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.RemoveSkinByIdAction;
import hdn.android.countdown.eventbus.SaveSkinAction;
import hdn.android.countdown.eventbus.SkinDataChangedEvent;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.skin.SkinEditActivity2;

import java.util.Set;

public class StyleListFragment extends ListFragment implements
        View.OnClickListener {

    public static final String TAG = StyleListFragment.class.getName();

    private CountdownApplication app;
    private CountdownStore store;
    private StyleListAdapter adapter;

    private ViewGroup buttonsPanel;
    private Button deleteButton;
    private Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The datastore is taken here, before onActivityCreated builds the adapter from it.
        app = (CountdownApplication) getActivity().getApplication();
        store = app.getDatastore();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Both menu items share the row view's id, so only their order (0 for edit, 1 for delete)
        // tells them apart in onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Style style = (Style) getListAdapter().getItem(info.position);
        menu.setHeaderTitle(getString(R.string.skin));
        menu.add(0, view.getId(), 0,
                getResources().getString(R.string.edit_label));
        menu.add(0, view.getId(), 1,
                getResources().getString(R.string.delete_label));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        Style style = (Style) getListAdapter().getItem(info.position);
        Intent i;
        // Tells the two choices apart by order, not by item id: order 0 opens the editor, and
        // order 1 deletes the style.
        switch (item.getOrder()) {
        case 0:
            i = new Intent(getActivity(), SkinEditActivity2.class);
            i.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) style);
            startActivityForResult(i, 216);
            break;
        case 1:
            // Deletes directly through the store. The event then makes the adapter reload the
            // store's list, so the removed row disappears.
            store.removeStyle(style);
            EventBus.getDefault().post(new SkinDataChangedEvent(store));
            break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Balances the register call in onActivityCreated, so the bus drops its reference to the
        // adapter.
        EventBus.getDefault().unregister(adapter);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_style_list, container,
                false);
        // This bottom panel holds Cancel and Delete and is shown only while the adapter is in edit
        // mode.
        buttonsPanel = (ViewGroup) view.findViewById(R.id.buttonsPanel);
        cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        deleteButton = (Button) view.findViewById(R.id.deleteBtn);
        cancelButton.setOnClickListener(StyleListFragment.this);
        deleteButton.setOnClickListener(StyleListFragment.this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter must exist before it is registered, because the EventBus may deliver a list
        // change as soon as registration completes.
        adapter = new StyleListAdapter(getActivity(), store);
        setListAdapter(adapter);
        // Every row's edit and remove button reports to this fragment's onClick.
        adapter.setOnClickListener(this);
        registerForContextMenu(getListView());
        EventBus.getDefault().register(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row view's tag is the ViewHolder set in getView, so onClick can read the tapped
        // style from it when the row's id matches one of its cases.
        onClick(v);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, 21, 0,
                getResources().getString(R.string.add_label))
                .setIcon(R.drawable.ic_add_35dp)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 22, 0,
                getResources().getString(R.string.edit_label))
                .setIcon(R.drawable.ic_edit_24dp)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 21 opens an empty editor to add a style. Item 22 switches edit mode on or off.
        if (item.getItemId() == 21) {
            startActivityForResult(new Intent(getActivity(),
                    SkinEditActivity2.class), CountdownConstants.STYLE_EDIT_REQUEST);
        } else if (item.getItemId() == 22) {
            adapter.setEditMode(!adapter.isEditMode());
            buttonsPanel.setVisibility(adapter.isEditMode() ? View.VISIBLE
                    : View.GONE);
            // On entering edit mode, any earlier selection is cleared and the button is relabelled
            // with a count of zero, as in the label followed by "(0)".
            if (adapter.isEditMode()) {
                adapter.getDeleteSelection().clear();
                String format = getString(R.string.delete_label);
                deleteButton.setText(String.format("%s (%d)", format, adapter
                        .getDeleteSelection().size()));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        // STYLE_EDIT_REQUEST is shared by "add" and by the row edit button. A RESULT_OK reply is
        // expected to carry the edited style under "style_edit_result".
        if (requestCode == CountdownConstants.STYLE_EDIT_REQUEST
                && resultCode == Activity.RESULT_OK) {
            // The reply has to carry extras, because a reply without them would fail here.
            Style newStyle = data.getExtras().getParcelable(
                    "style_edit_result");
            // Removing a style from the adapter ignores id 0, so a style coming back with that id
            // is given 1000 before SaveSkinAction is posted.
            if (newStyle.getId() == 0) {
                newStyle.setId(1000);
            }
            SaveSkinAction saveSkinAction = new SaveSkinAction(newStyle);
            EventBus.getDefault().post(saveSkinAction);
        }
    }

    @Override
    public void onClick(View v) {
        // The adapter's live set, so changes made here are seen by getView on the next redraw.
        Set<String> deleteSelection = adapter.getDeleteSelection();
        switch (v.getId()) {
        case R.id.itemRemoveBtn:
            // getView sets the holder as the remove button's tag, so the style comes from the row
            // last bound to that button.
            StyleListAdapter.ViewHolder holder = (StyleListAdapter.ViewHolder) v.getTag();
            Style style = holder.style;
            // Toggles the style's doc id: tapping the same row twice leaves it unselected.
            if (deleteSelection.contains(style.getDocId())) {
                deleteSelection.remove(style.getDocId());
            } else {
                deleteSelection.add(style.getDocId());
            }
            // Repaints just this row, using getView's colours, so the whole list need not be
            // redrawn. The label then shows the new count; with two rows selected it reads as the
            // label followed by "(2)".
            holder.buttonsPanel.setBackgroundColor(deleteSelection
                    .contains(style.getDocId()) ? 0xA0606060 : 0x60202020);
            String format = getString(R.string.delete_label);
            deleteButton.setText(String.format("%s (%d)", format,
                    deleteSelection.size()));
            break;
        case R.id.deleteBtn:
            // Posts one removal per selected doc id. The list only refreshes after the
            // SkinDataChangedEvent below, which reloads everything from the store.
            for (String id : deleteSelection) {
                Log.d(TAG, "deleting style " + id);
                EventBus.getDefault().post(new RemoveSkinByIdAction(id));
            }
            // The selection is emptied after posting, so the set is not reused for a later round.
            deleteSelection.clear();
            adapter.setEditMode(false);
            buttonsPanel.setVisibility(View.GONE);
            EventBus.getDefault().post(new SkinDataChangedEvent(store));
            break;
        case R.id.cancelBtn:
            // Leaves edit mode without posting anything, so no style is removed.
            deleteSelection.clear();
            adapter.setEditMode(false);
            buttonsPanel.setVisibility(View.GONE);
            break;
        case R.id.itemEditBtn:
        case R.id.styleItem:
            holder = (StyleListAdapter.ViewHolder) v.getTag();
            style = holder.style;
            Intent i = new Intent(getActivity(), SkinEditActivity2.class);
            i.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) style);
            startActivityForResult(i, CountdownConstants.STYLE_EDIT_REQUEST);
            break;
        }
    }
}
