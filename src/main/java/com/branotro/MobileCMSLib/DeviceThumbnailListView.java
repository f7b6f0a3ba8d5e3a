package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DeviceThumbnailListView extends LinearLayout {
	public interface OnSelectChangeListener {
		public void onThumbnailListChangeSelect();
	}

	public DeviceThumbnailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectChangeListner(OnSelectChangeListener listener) {}
	public void reset() {}
	public void addThumbnail(Device device) {}
	public void setSelectedIndex(int index) {}
	public int getSelectedIndex() { return 0; }
}
