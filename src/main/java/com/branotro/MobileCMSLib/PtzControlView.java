package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PtzControlView extends LinearLayout {
	public enum PtzAction { Left, Right, Up, Down, LeftUp, LeftDown, RightUp, RightDown, ZoomIn, ZoomOut }
	public interface OnActionListener {
		public void onPtzActionStart(PtzAction action);
		public void onPtzActionStop(PtzAction action);
	}

	public PtzControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnActionListener(OnActionListener listener) {}
}
