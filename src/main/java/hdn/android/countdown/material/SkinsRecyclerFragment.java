/*
 * Hosts the skin list: it builds a SkinsRecyclerAdapter from the store's style list, wraps it in a
 * BannerAdRecyclerAdapter, and registers both with EventBus so list changes reach them. The
 * options menu's add item opens the skin editor, and its edit item toggles edit mode and the
 * Delete/Cancel panel. In edit mode, tapping a row toggles its checkbox and updates the delete
 * count; the Delete button posts one RemoveSkinByIdAction per selected id. Outside edit mode, a
 * tap opens the editor on that skin, and a row's remove button posts its removal. onDestroyView
 * unregisters both adapters and detaches the adapter from the list.
 */
package hdn.android.countdown.material;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.RemoveSkinByIdAction;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.skin.SkinEditActivity2;

import java.util.Set;

public class SkinsRecyclerFragment extends Fragment implements View.OnClickListener, SkinsRecyclerAdapter.OnItemClickListener {
    public static final String TAG = SkinsRecyclerFragment.class.getName();
    private SkinsRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private BannerAdRecyclerAdapter bannerAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private CountdownStore countdownStore;
    private CountdownApplication application;
    private ViewGroup buttonsPanel;
    private Button deleteButton;
    private Button cancelButton;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false; the fragment framework adds the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_skins_recycler_list_view, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        buttonsPanel = (ViewGroup) view.findViewById(R.id.buttonsPanel);
        deleteButton = (Button) view.findViewById(R.id.deleteBtn);
        cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        // The fragment itself handles both panel buttons, telling them apart by id in onClick.
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onViewCreated, so countdownStore is ready when the adapter is built
        // there.
        application = (CountdownApplication) getActivity().getApplication();
        countdownStore = application.getDatastore();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view inflated in onCreateView, the same object as the view
        // parameter.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        // The adapter starts from the store's current list; later changes arrive as
        // SkinListChanged events.
        adapter = new SkinsRecyclerAdapter(countdownStore.getStyleList());
        bannerAdapter = new BannerAdRecyclerAdapter(adapter);
        // RecyclerView sees only the banner adapter, which wraps the skin adapter.
        recyclerView.setAdapter(bannerAdapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.list_divider_h)));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));

        // Only the click callback is set, so long presses on rows return false and are not
        // consumed.
        adapter.setOnItemClickListener(this);

        // Paired with the unregister calls in onDestroyView; each new view creates fresh adapters
        // and registers them again.
        EventBus.getDefault().register(adapter);
        EventBus.getDefault().register(bannerAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.skins_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add:
            // Adding and editing both use request code 216.
            startActivityForResult(new Intent(getActivity(), SkinEditActivity2.class), 216);
            return true;
        case R.id.edit:
            // Toggles the mode; turning it off also clears the selection and rebinds every row.
            adapter.setEditMode(!adapter.isEditMode());
            buttonsPanel.setVisibility(adapter.isEditMode() ? View.VISIBLE : View.GONE);
            if (adapter.isEditMode()) {
                // The selection is also cleared on entry, so the label starts at a count of 0.
                adapter.getDeleteSelection().clear();
                String deleteLabel = getString(R.string.delete_label);
                // Shows the label followed by the number of selected ids, e.g. with 3 rows checked
                // the button reads "<label> (3)".
                deleteButton.setText(String.format("%s (%d)", deleteLabel, adapter.getDeleteSelection().size()));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClicked(int position, View v, SkinsRecyclerAdapter.SkinViewHolder holder) {
        // Dispatches on which view was tapped: the row surface (front) or its remove button; any
        // other id is ignored.
        switch (v.getId()) {
        case R.id.front:
            if (adapter.isEditMode()) {
                // setChecked runs the checkbox listener synchronously, so deleteSelection is
                // already updated when the count is read on the next line.
                holder.selected.setChecked(!holder.selected.isChecked());
                String deleteLabel = getString(R.string.delete_label);
                deleteButton.setText(String.format("%s (%d)", deleteLabel, adapter.getDeleteSelection().size()));
            } else {
                Style skin = holder.getSkin();
                if (skin != null) {
                    Intent editIntent = new Intent(getActivity(), SkinEditActivity2.class);
                    // Style is sent as a Parcelable extra; the cast fails unless Style implements
                    // Parcelable.
                    editIntent.putExtra("hdn.android.countdown.STYLE_KEY", (Parcelable) skin);
                    startActivityForResult(editIntent, 216);
                }
            }
            break;
        case R.id.itemRemoveBtn:
            // Removal is not done here; it is posted on the bus by doc id, and the list refreshes
            // when a SkinListChanged event arrives.
            EventBus.getDefault().post(new RemoveSkinByIdAction(holder.getSkin().getDocId()));
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // This is the adapter's own set, not a copy.
        Set<String> deleteSelection = adapter.getDeleteSelection();
        switch (v.getId()) {
        case R.id.deleteBtn:
            // The actions must be posted before setEditMode(false), which clears this same set.
            for (String s : deleteSelection) {
                EventBus.getDefault().post(new RemoveSkinByIdAction(s));
            }
            adapter.setEditMode(false);
            buttonsPanel.setVisibility(View.GONE);
            break;
        case R.id.cancelBtn:
            // Cancel leaves edit mode, which discards the selection without posting anything.
            adapter.setEditMode(false);
            buttonsPanel.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops bus delivery to adapters whose view is going away.
        EventBus.getDefault().unregister(bannerAdapter);
        EventBus.getDefault().unregister(adapter);
        if (recyclerView != null) {
            // Removing the animator and adapter detaches the adapter from the RecyclerView before
            // the view reference is dropped.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        layoutManager = null;
        super.onDestroyView();
    }
}
