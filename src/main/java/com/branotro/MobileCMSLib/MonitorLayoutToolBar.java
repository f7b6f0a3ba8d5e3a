package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MonitorLayoutToolBar extends LinearLayout {
	public interface OnLayoutChangeListener {
		public void onMonitorLayoutChange(MonitorScreenLayout layout);
		public void onMonitorFullScreen(boolean fgFull);
	}

	private MonitorScreenLayout mLayout = MonitorScreenLayout.TwoByTwo;

	public MonitorLayoutToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutChangeListner(OnLayoutChangeListener listener) {}
	public void setDevice(Device device) {}
	public void setLayout(MonitorScreenLayout layout) { mLayout = layout; }
	public MonitorScreenLayout getLayout() { return mLayout; }
}
