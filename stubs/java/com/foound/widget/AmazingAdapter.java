// Stand-in for the AmazingListView library's adapter (com.foound.widget.AmazingAdapter), which no
// package serves; written from this app's callers (AddMemberFromListActivity).
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter for an AmazingListView: a flat list of rows grouped into sections. Subclasses build
 * each row in getAmazingView; the adapter then lets bindSectionHeader show the row's section
 * header when the row is the first of its section, and hide it otherwise.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Asks for the given page of more rows. This stand-in shows a single page and never asks.
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * Shows (displaySectionHeader true) or hides the section header inside the row view.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * Builds or refills the row view for the position.
	 */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Fills the list's pinned header for the section of the row at the position; alpha (0-255)
	 * falls as the next section's first row pushes the header up.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
		return view;
	}
}
