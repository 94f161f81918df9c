// Stand-in for the MoPub SDK native-ad RecyclerView holder (the project only tests for it with instanceof).
package com.mopub.nativeads;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MoPubRecyclerViewHolder extends RecyclerView.ViewHolder {
    public MoPubRecyclerViewHolder(View itemView) {
        super(itemView);
    }
}
