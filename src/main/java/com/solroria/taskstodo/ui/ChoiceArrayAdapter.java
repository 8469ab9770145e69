package com.solroria.taskstodo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Array adapter for choice lists whose rows can be reordered by dragging. The display order is a
 * permutation of the given items: display position i shows item permutation[i].
 */
public abstract class ChoiceArrayAdapter<T> extends ArrayAdapter<T> implements DragSortListView.DropListener {

	private final int layout;
	private final T[] items;
	private int[] permutation;

	protected abstract View bindView(View view, ViewGroup parent, int position, T item);

	public ChoiceArrayAdapter(Context context, int layout, T[] items) {
		super(context, layout, items);
		this.layout = layout;
		this.items = items;
		setPermutation(null);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public T getItem(int position) {
		return items[permutation[position]];
	}

	@Override
	public int getPosition(T item) {
		for (int i = 0; i < items.length; i++) {
			if (getItem(i) == item) return i;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		return bindView(view, parent, position, getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	/** The original index of the item at each display position. */
	public int[] getPermutation() {
		return permutation.clone();
	}

	/** Null, or an order of another length, restores the original order. */
	public void setPermutation(int[] permutation) {
		if (permutation == null || permutation.length != items.length) {
			this.permutation = new int[items.length];
			for (int i = 0; i < items.length; i++) this.permutation[i] = i;
		} else {
			this.permutation = permutation.clone();
		}
		notifyDataSetChanged();
	}

	/** Called by DragSortListView when a row is dragged from one display position to another. */
	@Override
	public void drop(int from, int to) {
		if (from == to) return;
		final int moved = permutation[from];
		if (from < to) {
			System.arraycopy(permutation, from + 1, permutation, from, to - from);
		} else {
			System.arraycopy(permutation, to, permutation, to + 1, from - to);
		}
		permutation[to] = moved;
		notifyDataSetChanged();
	}
}
