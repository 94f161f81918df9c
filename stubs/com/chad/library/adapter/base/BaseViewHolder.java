// Stand-in for BaseRecyclerViewAdapterHelper 2.x BaseViewHolder: view lookup, text setting and child click registration.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.lang.reflect.Field;
import java.util.List;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final BaseQuickAdapter adapter;

    BaseViewHolder(BaseQuickAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // Taps are caught by a click listener on the row view, whereas the library's
        // OnItemClickListener detects them from touch events; a click listener the app later sets
        // on the row replaces this one and stops item clicks.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatch(v, false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder addOnClickListener(int viewId) {
        getView(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatch(v, true);
            }
        });
        return this;
    }

    // Item clicks reach the OnItemClickListener touch listeners added to the hosting RecyclerView.
    private void dispatch(View view, boolean child) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || !(itemView.getParent() instanceof RecyclerView)) {
            return;
        }
        try {
            Field field = RecyclerView.class.getDeclaredField("mOnItemTouchListeners");
            field.setAccessible(true);
            for (Object listener : ((List<?>) field.get(itemView.getParent())).toArray()) {
                if (listener instanceof OnItemClickListener) {
                    if (child) {
                        ((OnItemClickListener) listener).onItemChildClick(adapter, view, position);
                    } else {
                        ((OnItemClickListener) listener).SimpleOnItemClick(adapter, view, position);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
