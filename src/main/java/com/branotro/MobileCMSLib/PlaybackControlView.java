package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PlaybackControlView extends LinearLayout {
	public enum PlaybackAction { Play, Pause, Forward, Rewind, ForwardStep, RewindStep }
	public interface OnActionListener {
		public void onPlaybackActionDispatch(PlaybackAction action);
		public void onPlaybackActionClose();
	}

	public PlaybackControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnActionListener(OnActionListener listener) {}
}
