/*
 * Shows a list of Style skins as swipeable rows, each drawing its skin in a CountdownMainView.
 * Every row shares one click listener and one long-click listener; these find the row's holder
 * through a view tag and pass its adapter position to the adapter-level callbacks. Edit mode shows
 * a checkbox on each row, and checked rows are kept as doc ids in deleteSelection, which is
 * cleared when edit mode is turned off. The whole list is replaced and rebound when a
 * SkinListChanged event reaches onEventMainThread.
 */
package hdn.android.countdown.material;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import hdn.android.countdown.R;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.eventbus.SkinListChanged;
import hdn.android.countdown.view.CountdownMainView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SkinsRecyclerAdapter extends RecyclerView.Adapter<SkinsRecyclerAdapter.SkinViewHolder> {
    static final String className = SkinsRecyclerAdapter.class.getName();
    /**
     * Private copy of the skins, indexed by adapter position; refilled only by the constructor and
     * by SkinListChanged events.
     */
    protected final List<Style> data = new ArrayList<Style>();
    /**
     * View-tag key under which the surface and remove button store their SkinViewHolder, so the
     * shared listeners can recover the row from the clicked view alone.
     */
    private static int tagKey = R.id.item_click_support;
    /**
     * Doc ids of checked rows. Being a set, it holds one entry per id however often a box is
     * rechecked. The fragment reads and clears this same instance through getDeleteSelection.
     */
    private final Set<String> deleteSelection = Collections.synchronizedSet(new HashSet<String>());
    /**
     * One listener instance serves every row; the row is identified from the clicked view's tag,
     * not from a captured position.
     */
    protected View.OnClickListener mOnClickListener;
    protected View.OnLongClickListener mOnLongClickListener;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private boolean editMode;
    private RecyclerView recyclerView;

    /**
     * Copies the elements into its own list, so later adds or removes on the caller's list do not
     * show up here.
     */
    public SkinsRecyclerAdapter(List<Style> data) {
        this.data.clear();
        this.data.addAll(data);
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view that was never tagged yields null, and the click is then ignored.
                SkinViewHolder holder = (SkinViewHolder) v.getTag(tagKey);
                if (itemClickListener != null && holder != null) {
                    // getAdapterPosition is read at click time, so the position reflects moves
                    // since binding; it may be RecyclerView.NO_POSITION (-1) while an update is
                    // pending.
                    itemClickListener.onItemClicked(holder.getAdapterPosition(), v, holder);
                }
            }
        };
        mOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, leaving the long press unconsumed, when no listener is set or the
                // view has no holder tag.
                SkinViewHolder holder = (SkinViewHolder) v.getTag(tagKey);
                return itemLongClickListener != null && holder != null
                        && itemLongClickListener.onItemLongClicked(holder.getAdapterPosition(), v, holder);
            }
        };
    }

    public OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return itemLongClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(SkinViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Runs each time a row comes on screen, so recycled rows get the shared listeners and a
        // holder tag pointing at their current holder.
        if (mOnClickListener != null) {
            holder.surface.setOnClickListener(mOnClickListener);
            holder.removeButton.setOnClickListener(mOnClickListener);
            holder.surface.setOnLongClickListener(mOnLongClickListener);
            holder.removeButton.setOnLongClickListener(mOnLongClickListener);
            holder.surface.setTag(tagKey, holder);
            holder.removeButton.setTag(tagKey, holder);
        }
    }

    @Override
    public SkinsRecyclerAdapter.SkinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View group = LayoutInflater.from(parent.getContext()).inflate(R.layout.skin_recycler_item, parent, false);
        return new SkinViewHolder(group);
    }

    @Override
    public void onBindViewHolder(SkinsRecyclerAdapter.SkinViewHolder skinViewHolder, int position) {
        // Out-of-range positions are skipped, so such a holder keeps whatever it last showed.
        if (position >= 0 && position < data.size()) {
            skinViewHolder.bindItem(data.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Style getItem(int position) {
        // Returns null instead of throwing for positions outside 0..size-1, e.g. -1 or size.
        return (position >= 0 && position < data.size()) ? data.get(position) : null;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Leaving edit mode drops all selections, so the next edit session starts with none
        // checked.
        if (!editMode) {
            deleteSelection.clear();
        }
        // Rebinds every row so checkbox visibility and checked state follow the new mode.
        notifyDataSetChanged();
    }

    public Set<String> getDeleteSelection() {
        return deleteSelection;
    }

    /**
     * Delivered through EventBus on the main thread, which the method-name convention selects; the
     * list is replaced wholesale, not merged.
     */
    public void onEventMainThread(SkinListChanged skinListChanged) {
        data.clear();
        data.addAll(skinListChanged.skinList);
        notifyDataSetChanged();
    }

    /**
     * Called with the clicked view (surface or remove button) and its holder; a true return
     * consumes the long press.
     */
    public interface OnItemLongClickListener {
        public boolean onItemLongClicked(int position, View v, SkinViewHolder holder);
    }

    public interface OnItemClickListener {
        public void onItemClicked(int position, View v, SkinViewHolder holder);
    }

    /**
     * Inner class, so each holder reads the adapter's editMode and deleteSelection directly.
     */
    public class SkinViewHolder extends RecyclerView.ViewHolder {
        public final CountdownMainView countdownMainView;
        public final View mContainer;
        public final View surface;
        public final CheckBox selected;
        public final ImageView removeButton;
        public final SwipeLayout swipeLayout;
        private Style style;

        public SkinViewHolder(View itemView) {
            super(itemView);
            selected = (CheckBox) itemView.findViewById(R.id.remove_select);
            removeButton = (ImageView) itemView.findViewById(R.id.itemRemoveBtn);
            countdownMainView = (CountdownMainView) itemView.findViewById(R.id.countdownView);
            mContainer = itemView;

            // The item layout's root must be a SwipeLayout, or this cast throws
            // ClassCastException.
            swipeLayout = (SwipeLayout) mContainer;
            surface = mContainer.findViewById(R.id.front);

            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.setLeftSwipeEnabled(false);
            // The bottom_wrapper view is the panel the swipe reveals behind the front surface.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.bottom_wrapper));

            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                }
            });
            // Fires for user taps and also for setChecked in bindItem; it uses the style field, so
            // a holder must be bound before its box can change.
            selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Selection is keyed by doc id, not position, so it survives scrolling,
                        // recycling and reordering.
                        deleteSelection.add(style.getDocId());
                    } else {
                        deleteSelection.remove(style.getDocId());
                    }
                }
            });
        }

        public void bindItem(Style item) {
            // Must be set before setChecked below, because the checkbox listener reads style.
            style = item;
            // Tags the swipe surface and the remove button with this holder, for the shared click
            // listeners.
            swipeLayout.getSurfaceView().setTag(tagKey, this);
            removeButton.setTag(tagKey, this);
            countdownMainView.setStyle(item);
            selected.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
            // Restores the checkbox from the selection so a recycled holder does not show another
            // row's state; if this does fire the listener, it adds or removes the same id, leaving
            // the set unchanged.
            selected.setChecked(deleteSelection.contains(item.getDocId()));
        }

        public Style getSkin() {
            return style;
        }
    }
}
