package hdn.android.countdown.material;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import hdn.android.countdown.R;

/**
 * Adds support for click and long click events for RecyclerView items
 * <p/>
 * ItemClickSupport itemClickSupport = ItemClickSupport.addTo(mRecyclerView);
 * itemClickSupport.setOnItemClickListener(...);
 * itemClickSupport.setOnItemLongClickListener(...);
 */
public class ItemClickSupport {
    /**
     * The RecyclerView's tag under R.id.item_click_support points back to this instance, so there
     * is at most one ItemClickSupport per RecyclerView.
     */
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * When an item in the RecyclerView is clickable we need to be notified
     * of the click event. The component needs to be registered as an on click
     * listener to the actual item view in the ViewHolder
     */
    private View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) if the item is being removed or
            // the adapter changed since the last layout.
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };
    /**
     * When an item in the RecyclerView is long clickable we need to be notified
     * of the click event. The component needs to be registered as an on long click
     * listener to the actual item view in the ViewHolder
     */
    private View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false when no listener is set leaves the long click unconsumed, so normal
            // view handling continues.
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };
    /**
     * Views are wired only when they attach. A listener set after a child is already attached
     * reaches that child only once it attaches again.
     */
    private RecyclerView.OnChildAttachStateChangeListener childAttachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Each listener is installed only if it is set, so views stay plain when nothing is
            // registered.
            if (itemClickListener != null) {
                view.setOnClickListener(childClickListener);
            }

            if (itemLongClickListener != null) {
                view.setOnLongClickListener(childLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    /**
     * Private so that all instances go through addTo, which reuses the tagged instance.
     */
    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(childAttachStateListener);
    }

    /**
     * Adds ItemClickSupport to the given data {@link RecyclerView}.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        // A RecyclerView that already has support returns the same instance, so calling addTo
        // again never adds a second attach listener.
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }

        return itemClickSupport;
    }

    /**
     * Removes ItemClickSupport from the given data {@link RecyclerView}.
     */
    public static ItemClickSupport removeFrom(RecyclerView view) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.item_click_support);

        // Returns null and does nothing if support was never added.
        if (itemClickSupport != null) {
            itemClickSupport.detach(view);
        }

        return itemClickSupport;
    }

    /**
     * Register a callback to be invoked when an item in the data {@link RecyclerView}
     * has been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    /**
     * Register a callback to be invoked when an item in the data {@link RecyclerView}
     * has been clicked and held.
     *
     * @param listener The callback that will be invoked.
     */
    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }

    /**
     * Detaches the item click support from the RecyclerView.
     *
     * @param view The {@link RecyclerView}
     */
    private void detach(RecyclerView view) {
        // Dropping the tag lets a later addTo create a fresh instance. Views already wired keep
        // their click listeners.
        view.removeOnChildAttachStateChangeListener(childAttachStateListener);
        view.setTag(R.id.item_click_support, null);
    }

    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in the data {@link RecyclerView}
         * has been clicked.
         *
         * @param parent   The RecyclerView where the click happened
         * @param position The position of the view in the adapter
         * @param v        The view that was clicked
         */
        void onItemClicked(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        /**
         * Callback method to be invoked when an item in the data {@link RecyclerView}
         * has been clicked and held.
         *
         * @param parent   The RecyclerView where the click happened
         * @param position The position of the view in the list
         * @param v        The view that was clicked and held
         * @return true if the callback consumed the long click, false otherwise
         */
        boolean onItemLongClicked(RecyclerView parent, int position, View v);
    }
}
