// Stand-in for the AmazingListView library's list (com.foound.widget.AmazingListView), which no
// package serves; written from this app's callers (AddMemberFromListActivity).
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over an AmazingAdapter that keeps the current section's header pinned at its top.
 * When the next section's first row reaches the top, it pushes the pinned header up and out,
 * fading it.
 */
public class AmazingListView extends ListView {

	private AmazingAdapter adapter;
	private View header;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The view drawn pinned at the top; the adapter fills it in configurePinnedHeader.
	 */
	public void setPinnedHeaderView(View view) {
		header = view;
		invalidate();
	}

	/**
	 * Takes an AmazingAdapter.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = (AmazingAdapter) adapter;
		super.setAdapter(adapter);
	}

	@Override
	public AmazingAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (header == null || adapter == null || adapter.getCount() == 0 || getChildCount() == 0) {
			return;
		}
		int position = getFirstVisiblePosition();
		int section = adapter.getSectionForPosition(position);
		if (section < 0) {
			return;
		}
		int height = measureHeader();
		int y = 0;
		int alpha = 255;
		// The next section starting right below the top row pushes the header up by the part of
		// the top row that has scrolled away.
		if (section + 1 < adapter.getSections().length && position + 1 < adapter.getCount()
				&& adapter.getPositionForSection(section + 1) == position + 1) {
			int bottom = getChildAt(0).getBottom();
			if (bottom < height) {
				y = bottom - height;
				alpha = 255 * bottom / height;
			}
		}
		adapter.configurePinnedHeader(header, position, alpha);
		height = measureHeader();
		header.layout(0, 0, getWidth(), height);
		canvas.save();
		canvas.translate(0, y);
		header.draw(canvas);
		canvas.restore();
	}

	private int measureHeader() {
		header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return header.getMeasuredHeight();
	}
}
