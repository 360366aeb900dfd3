package com.elrotec.plesk.mobile.gui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter over a fixed collection, copied in its iteration order. Each row's holder is kept
 * as the tag of its root view, so a recycled row is bound again instead of inflated.
 */
public abstract class SimpleAdapter<T> extends BaseAdapter {
    private final List<T> items;

    public SimpleAdapter(Context context, Collection<T> items) {
        this.items = new ArrayList<>(items);
    }

    protected abstract SimpleViewHolder<T> createViewHolder(ViewGroup parent);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleViewHolder<T> holder;
        if (convertView == null) {
            holder = createViewHolder(parent);
            holder.rootView.setTag(holder);
        } else {
            holder = (SimpleViewHolder<T>) convertView.getTag();
        }
        holder.bind(getItem(position));
        return holder.rootView;
    }
}
