/*
 * RecyclerView adapter with a fixed count of two items, each inflated from the color edit page
 * layout, with view holders whose binding does nothing. Clicks go through one shared
 * View.OnClickListener that finds the view holder stored as a tag under the item_click_support id.
 * It then passes that holder's current adapter position to whichever item click and long-click
 * listeners have been set. The adapter also keeps the RecyclerView it is attached to.
 */
package hdn.android.countdown.skin;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.EventListChanged;

public class SkinEditRecyclerAdapter extends RecyclerView.Adapter<SkinEditRecyclerAdapter.SkinEditViewHolder> {
    static final String TAG = SkinEditRecyclerAdapter.class.getName();

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A view must carry its holder under clickTagKey; a view without that tag is ignored.
            SkinEditViewHolder holder = (SkinEditViewHolder) v.getTag(clickTagKey);
            if (itemClickListener != null && holder != null) {
                // Each listener is called on its own, so one plain click reaches both when both
                // are set; getAdapterPosition may be RecyclerView.NO_POSITION while the holder is
                // being removed.
                itemClickListener.onItemClicked(holder.getAdapterPosition(), v, holder);
            }
            if (itemLongClickListener != null && holder != null) {
                itemLongClickListener.onItemLongClicked(holder.getAdapterPosition(), v, holder);
            }
        }
    };

    private static int clickTagKey = R.id.item_click_support;


    private RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public SkinEditRecyclerAdapter.OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(SkinEditRecyclerAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public SkinEditRecyclerAdapter.OnItemLongClickListener getOnItemLongClickListener() {
        return itemLongClickListener;
    }

    public void setOnItemLongClickListener(SkinEditRecyclerAdapter.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public interface OnItemClickListener {
        void onItemClicked(int position, View v, SkinEditViewHolder holder);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(int position, View v, SkinEditViewHolder holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public SkinEditViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView can add the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.color_edit_page, viewGroup, false);
        return new SkinEditRecyclerAdapter.SkinEditViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SkinEditViewHolder skinEditViewHolder, int position) {
        skinEditViewHolder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        // Always two items, independent of any data.
        return 2;
    }


    public void onEventMainThread(EventListChanged event) {
    }

    public class SkinEditViewHolder extends RecyclerView.ViewHolder {

        public SkinEditViewHolder(View itemView) {
            super(itemView);
        }

        public void bindItem(int position) {

        }
    }
}
