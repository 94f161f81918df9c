/*
 * Backs a list of countdown styles (skins), drawing each row as a CountdownView with optional edit
 * and remove buttons. The rows come from one static, synchronized list that the constructor fills
 * from a CountdownStore. When an EventBus event arrives, the list is replaced either by reloading
 * from the store or by taking a ready-made list. The owning fragment drives edit mode, receives
 * button clicks through a shared listener and reads or changes the set of rows chosen for
 * deletion.
 */
package hdn.android.countdown;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SkinDataChangedEvent;
import hdn.android.countdown.eventbus.SkinListChanged;
import hdn.android.countdown.job.CountdownStore;
import hdn.android.countdown.view.CountdownView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StyleListAdapter extends BaseAdapter {

    /**
     * Log tag, used when the store-reload event arrives.
     */
    static final String className = StyleListAdapter.class.getName();
    /**
     * Must be an Activity, since getView casts it to reach the layout inflater.
     */
    Context context;
    View.OnClickListener clickListener;
    /**
     * Decides whether getView shows the row buttons and paints the selection background. Change it
     * only through setEditMode, so the rows are redrawn.
     */
    boolean editMode;

    /**
     * Static, so every adapter instance shares this one list. Building a new adapter or receiving
     * either event clears it and refills it.
     */
    static final List<Style> styles = Collections
            .synchronizedList(new ArrayList<Style>());
    /**
     * Doc ids of rows marked for deletion. The fragment changes this set in place through
     * getDeleteSelection, and getView reads it to choose each row's background.
     */
    private final Set<String> selectedDocIds = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * Caches a row's child views and the Style it currently shows. The row and both buttons carry
     * it as their tag, so a click handler can get from any of those views back to the style.
     */
    static class ViewHolder {
        ViewGroup buttonsPanel;
        ImageView editButton;
        ImageView removeButton;
        Style style;
        CountdownView countdownView;
    }

    public StyleListAdapter(Context context, CountdownStore db) {
        this.context = context;
        styles.clear();
        styles.addAll(db.getStyleList());
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public Set<String> getDeleteSelection() {
        return selectedDocIds;
    }

    /**
     * Recycles rows: a new row is inflated and given a holder only when no old view is passed in.
     * Every call then rebinds the listener, style, visibility and background, so a recycled row
     * shows nothing left over from its last position.
     */
    @Override
    public synchronized View getView(final int position, View view,
            ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(
                    R.layout.style_item, parent, false);
            holder = new ViewHolder();
            holder.countdownView = (CountdownView) view
                    .findViewById(R.id.countdownView);
            holder.buttonsPanel = (ViewGroup) view
                    .findViewById(R.id.buttonsPanel);
            holder.editButton = (ImageView) view.findViewById(R.id.itemEditBtn);
            holder.removeButton = (ImageView) view
                    .findViewById(R.id.itemRemoveBtn);
            view.setTag(holder);
            holder.editButton.setTag(holder);
            holder.removeButton.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.editButton.setOnClickListener(clickListener);
        holder.removeButton.setOnClickListener(clickListener);
        Style style = styles.get(position);
        holder.countdownView.setStyle(style);
        holder.countdownView.setShowAlphaPattern(true);
        holder.buttonsPanel.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.removeButton
                .setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Uses the same two colours as the fragment's remove-button toggle, so a selected row
        // keeps its darker panel when it is scrolled off and rebound.
        if (editMode) {
            holder.buttonsPanel
                    .setBackgroundColor(selectedDocIds.contains(style
                            .getDocId()) ? 0xA0606060 : 0x60202020);
        }
        // Kept current on every bind, because the click handlers read the style from here rather
        // than from the position.
        holder.style = style;
        return view;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return styles.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        return styles.get(position);
    }

    @Override
    public synchronized long getItemId(int position) {
        // The list's stable row id is the style's own id, not its position.
        return styles.get(position).getId();
    }

    public synchronized void addItem(Style style) {
        styles.add(style);
        notifyDataSetChanged();
    }

    public synchronized void removeItem(Style style) {
        // A null style, or one whose id is 0, is ignored, so the list and its display stay
        // unchanged.
        if (style != null && style.getId() != 0) {
            StyleListAdapter.styles.remove(style);
            notifyDataSetChanged();
        }
    }

    /**
     * EventBus delivers this on the main thread. It replaces every row with the store's current
     * list, which picks up any change made directly in the store.
     */
    public synchronized void onEventMainThread(SkinDataChangedEvent event) {
        Log.d(className, "SkinDataChangedEvent triggered");
        styles.clear();
        styles.addAll(event.getDb().getStyleList());
        notifyDataSetChanged();
    }

    /**
     * The store's answer to SaveSkinAction and RemoveSkinByIdAction.
     */
    public synchronized void onEventMainThread(SkinListChanged event) {
        // Takes the list carried by the event as the full new contents, in place of the old ones.
        styles.clear();
        styles.addAll(event.skinList);
        notifyDataSetChanged();
    }
}
