/*
 * Holds one inflated cell per added device, in order, and tracks the selected position; a cell's
 * index among the children is its selection index. A click compares that index with the current
 * one, and only on a change does it repaint the highlight and call the listener. reset clears both
 * the cells and the selection, so cells must be added again before setSelectedIndex has anything
 * to paint.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of device cells (picture and name); the selected device is highlighted. A click on another
 * cell selects it and tells the listener. Cell index = the device's index in the device list.
 */
public class DeviceThumbnailListView extends LinearLayout implements View.OnClickListener {
	public interface OnSelectChangeListener {
		public void onThumbnailListChangeSelect();
	}

	private OnSelectChangeListener mListener;
	/**
	 * -1 means nothing is selected; no cell has that index, so none is highlighted.
	 */
	private int mSelectedIndex = -1;

	public DeviceThumbnailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectChangeListner(OnSelectChangeListener listener) {
		mListener = listener;
	}

	public void reset() {
		removeAllViews();
		mSelectedIndex = -1;
	}

	public void addThumbnail(Device device) {
		View cell = LayoutInflater.from(getContext()).inflate(R.layout.device_thumbnail_cell, this, false);
		((TextView)cell.findViewById(R.id.text)).setText(device.mName);
		cell.setOnClickListener(this);
		addView(cell);
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).findViewById(R.id.backview).setBackgroundColor(i == index ? 0xFF2F7FE0 : 0);
	}

	public int getSelectedIndex() { return mSelectedIndex; }

	@Override
	public void onClick(View v) {
		int index = indexOfChild(v);
		if (index != mSelectedIndex) {
			setSelectedIndex(index);
			if (mListener != null)
				mListener.onThumbnailListChangeSelect();
		}
	}
}
