/*
 * Shows which monitor layout is current and reports changes from the user. The button ids sit in
 * the same order as the MonitorScreenLayout constants, so a button's index is the layout's
 * ordinal, and both setLayout and onClick depend on that match. setDevice hides the grids larger
 * than the device's channel count needs; setLayout only updates the highlight; onClick updates it
 * and also tells the listener.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The four layout buttons of the monitor. The button of the current layout is shown selected; a
 * click on another one selects it and tells the listener. Layouts with more cells than the device
 * needs are hidden.
 */
public class MonitorLayoutToolBar extends LinearLayout implements View.OnClickListener {
	public interface OnLayoutChangeListener {
		public void onMonitorLayoutChange(MonitorScreenLayout layout);
		public void onMonitorFullScreen(boolean fgFull);
	}

	/** Button ids in the order of MonitorScreenLayout. */
	private static final int[] BUTTONS = { R.id.fullsize, R.id.two_by_two, R.id.three_by_three, R.id.four_by_four };

	/**
	 * Starts at TwoByTwo so some button is selected before any layout is set.
	 */
	private MonitorScreenLayout mLayout = MonitorScreenLayout.TwoByTwo;
	private OnLayoutChangeListener mListener;

	public MonitorLayoutToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.monitor_layout_toolbar, this);
		for (int id : BUTTONS)
			findViewById(id).setOnClickListener(this);
		// Highlights the default layout right after the buttons are inflated, so no button is left
		// unselected.
		setLayout(mLayout);
	}

	public void setOnLayoutChangeListner(OnLayoutChangeListener listener) {
		mListener = listener;
	}

	/** 3x3 is offered for more than four channels, 4x4 for more than eight. */
	public void setDevice(Device device) {
		// For example, 4 channels show only full and 2x2, 8 channels add 3x3, and 9 or more add
		// 4x4.
		findViewById(R.id.three_by_three).setVisibility(device.mChannelCount > 4 ? View.VISIBLE : View.GONE);
		findViewById(R.id.four_by_four).setVisibility(device.mChannelCount > 8 ? View.VISIBLE : View.GONE);
	}

	/** Shows the layout as selected; the listener is not told. Null (no layout remembered) keeps the current one. */
	public void setLayout(MonitorScreenLayout layout) {
		if (layout == null) return;
		mLayout = layout;
		// Exactly one button is selected: the one whose index equals the layout's ordinal.
		for (int i = 0; i < BUTTONS.length; i++)
			findViewById(BUTTONS[i]).setSelected(i == layout.ordinal());
	}

	public MonitorScreenLayout getLayout() { return mLayout; }

	@Override
	public void onClick(View v) {
		for (int i = 0; i < BUTTONS.length; i++) {
			// A click on the layout that is already current does nothing, so the listener only
			// hears about real changes.
			if (v.getId() == BUTTONS[i] && mLayout.ordinal() != i) {
				setLayout(MonitorScreenLayout.values()[i]);
				if (mListener != null)
					mListener.onMonitorLayoutChange(mLayout);
			}
		}
	}
}
