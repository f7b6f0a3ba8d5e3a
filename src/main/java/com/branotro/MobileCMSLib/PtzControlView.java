/*
 * Pan, tilt and zoom buttons that report a start when pressed and a stop when released, so an
 * action lasts as long as the finger is held. A button's id is looked up in ButtonIds, and its
 * index picks the PtzAction of the same position. The touch is never consumed, so each button
 * still gets its own pressed state.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * PTZ pad: the eight directions and zoom. Pressing a button starts its action and releasing it
 * stops the action.
 */
public class PtzControlView extends LinearLayout implements View.OnTouchListener {
	public enum PtzAction { Left, Right, Up, Down, LeftUp, LeftDown, RightUp, RightDown, ZoomIn, ZoomOut }
	public interface OnActionListener {
		public void onPtzActionStart(PtzAction action);
		public void onPtzActionStop(PtzAction action);
	}

	/**
	 * Must keep the same order and length as PtzAction, because an index in one is used as an
	 * index in the other.
	 */
	private static final int[] ButtonIds = { R.id.left, R.id.right, R.id.up, R.id.down, R.id.leftup,
			R.id.leftdown, R.id.rightup, R.id.rightdown, R.id.zoomin, R.id.zoomout };

	private OnActionListener mActionListener;

	public PtzControlView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ptz_control_view, this);
		for (int id : ButtonIds)
			findViewById(id).setOnTouchListener(this);
	}

	public void setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mActionListener != null) {
			// The view here is always one of the buttons registered in the constructor, so its id
			// is in ButtonIds.
			PtzAction action = PtzAction.values()[indexOf(v.getId())];
			// Cancel also stops the action, so a gesture the system takes away does not leave the
			// camera moving.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				mActionListener.onPtzActionStart(action);
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				mActionListener.onPtzActionStop(action);
		}
		// The button's own handling still shows it pressed.
		return false;
	}

	/**
	 * The buttons are listed in the order of the actions.
	 */
	private static int indexOf(int id) {
		// Linear search over the ten ids; callers pass only ids of buttons that have this
		// listener.
		int i = 0;
		while (ButtonIds[i] != id)
			i++;
		return i;
	}
}
