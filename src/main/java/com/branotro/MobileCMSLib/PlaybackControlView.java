/*
 * Turns clicks on the playback buttons into listener calls. The first six button ids line up by
 * index with the PlaybackAction constants; the one after them is close. Nothing is reported until
 * a listener is set.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Playback buttons (playback_control_view): each reports its action to the listener, close asks
 * for live video again. The speed text view shows what a caller sets.
 */
public class PlaybackControlView extends LinearLayout implements View.OnClickListener {
	public enum PlaybackAction { Play, Pause, Forward, Rewind, ForwardStep, RewindStep }
	public interface OnActionListener {
		public void onPlaybackActionDispatch(PlaybackAction action);
		public void onPlaybackActionClose();
	}

	/**
	 * Close must stay last: every index below the enum's length is read as an action.
	 */
	private static final int[] BUTTONS = { R.id.play, R.id.pause, R.id.forward, R.id.rewind, R.id.forwardstep, R.id.rewindstep, R.id.close };

	private OnActionListener mListener;

	public PlaybackControlView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.playback_control_view, this);
		for (int id : BUTTONS)
			findViewById(id).setOnClickListener(this);
	}

	public void setOnActionListener(OnActionListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Without a listener, clicks are dropped and not queued.
		if (mListener == null)
			return;
		// BUTTONS lists the actions' buttons in the enum's order, then close.
		for (int i = 0; i < PlaybackAction.values().length; i++) {
			if (v.getId() == BUTTONS[i]) {
				mListener.onPlaybackActionDispatch(PlaybackAction.values()[i]);
				return;
			}
		}
		// Any click that matched no action button can only be close.
		mListener.onPlaybackActionClose();
	}
}
