/*
 * Binds search results to a RecyclerView, loading each cell's preview image through the
 * application's shared Picasso instance. The item count and photos come from a PixabayQuery.
 * Binding an unfetched position makes the query fetch that page, and the query's update event then
 * calls notifyDataSetChanged so those cells are bound again with images. Each holder is stored as
 * its item view's tag, and clicks on the image go to a listener the caller supplies.
 */
package hdn.android.countdown.pixabay;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.eventbus.PixabayQueryUpdateEvent;

public class PixabayGalleryAdapter extends RecyclerView.Adapter<PixabayGalleryAdapter.ViewHolder> {

    public final static String TAG = PixabayGalleryAdapter.class.getName();
    private PixabayQuery pixabayQuery;
    View.OnClickListener clickListener;
    private int itemLayout;

    public PixabayGalleryAdapter(PixabayQuery pixabayQuery, int itemLayout, View.OnClickListener clickListener) {
        this.pixabayQuery = pixabayQuery;
        this.clickListener = clickListener;
        this.itemLayout = itemLayout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent,false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        PixabayPhoto photo = pixabayQuery.getItem(i);
        // A recycled holder may still show, or still be loading, an earlier photo. Clearing the
        // bitmap and cancelling the pending request stops an old image from landing in a cell now
        // bound to another position.
        viewHolder.imageView.setImageBitmap(null);
        CountdownApplication.getInstance().getPicasso().cancelRequest(viewHolder.imageView);
        // A null photo means its page is still loading, so the cell stays blank until the update
        // event causes a rebind.
        if (photo != null) {
            CountdownApplication.getInstance().getPicasso().load(photo.getPreviewURL()).into(viewHolder.imageView);
        }
        viewHolder.position = i;
        viewHolder.photo = photo;
        // Storing the holder as the tag gives click handling the bound position and photo without
        // searching the list.
        viewHolder.itemView.setTag(viewHolder);
        viewHolder.imageView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return pixabayQuery.getItemCount();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public PixabayPhoto photo;
        public final ImageView imageView;
        public int position;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.photo);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(PixabayQueryUpdateEvent event) {
        notifyDataSetChanged();
    }

}
