/*
 * Base list adapter that holds the data list and a LayoutInflater, answering count, item and id
 * from that list and leaving row views to subclasses. Data starts as an empty list, and resetList
 * or clearList swap it and tell attached views to refresh.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class MyListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List<T> list;

    public MyListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        list = Collections.emptyList();
    }

    public MyListAdapter(Context cxt) {
        inflater = LayoutInflater.from(cxt);
        list = Collections.emptyList();
    }

    public MyListAdapter(Context cxt, List<T> list) {
        inflater = LayoutInflater.from(cxt);
        this.list = list;
    }

    /**
     * Keeps the given list object itself and must not get null, since getCount calls size on it.
     */
    public void resetList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void clearList() {
        this.list = Collections.emptyList();
        notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public T getItem(int position) {
        return list.get(position);
    }

    /**
     * The id is the position, so ids shift whenever items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public Context getContext() {
        return inflater.getContext();
    }


    public LayoutInflater getLayoutInflater() {
        return inflater;
    }
}
