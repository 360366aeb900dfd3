/*
 * A generic BaseAdapter base that answers count and item queries from a replaceable list. View
 * creation is left to subclasses through the shared LayoutInflater.
 */
package com.elrotec.plesk.mobile.gui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class BaseListAdapter <T>extends BaseAdapter {
	
	protected LayoutInflater inflater;
	protected List<T> list;

	public BaseListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		// Starting with an empty list makes getCount return 0 before any data arrives.
		list = Collections.emptyList();
	}
	
	public BaseListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		list = Collections.emptyList();
	}
	
	public BaseListAdapter(Context context, List<T> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	/**
	 * The given list is stored as is, not copied. notifyDataSetChanged makes attached views
	 * requery the count and items.
	 */
	public void resetList(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	public void clearList(){
		this.list = Collections.emptyList();
		notifyDataSetChanged();
	}
	  
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public T getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}
	
	public Context getContext() {
		return inflater.getContext();
	}
	
	public LayoutInflater getLayoutInflater() {
		return inflater;
	}
}
