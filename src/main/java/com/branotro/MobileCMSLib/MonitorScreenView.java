package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

public class MonitorScreenView extends View {
	public interface OnEventListener {
		public void onMonitorScreenGestureTap(int tapCount, int tappedChannel);
		public void onMonitorScreenGestureSwipe(boolean fgLeft);
	}

	public interface OnMonitorScreenScaleListener {
		public boolean onMonitorScreenScale(boolean fgPlus);
		public boolean onMonitorScreenScaleMove(int xPlus, int yPlus);
		public boolean isScaled();
	}

	private MonitorScreenLayout mLayout = MonitorScreenLayout.TwoByTwo;
	private boolean mOsd = true, mPtz, mPlayback, mPaused;

	public MonitorScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEventListener(OnEventListener listener) {}
	public void setOnMonitorScreenScaleListener(OnMonitorScreenScaleListener listener) {}
	public void setPtzControl(PtzControlView view) {}
	public void setPlaybackControl(PlaybackControlView view) {}
	public void setLayout(MonitorScreenLayout layout) { mLayout = layout; }
	public MonitorScreenLayout getLayout() { return mLayout; }
	public void setBaseChannel(int channel) {}
	public void drawSurface(FrameInfo info, VideoFrame frame) {}
	public void clear() {}
	public Bitmap capture(Date date) { return null; }
	public boolean osd() { return mOsd; }
	public void setOsd(boolean osd) { mOsd = osd; }
	public boolean ptz() { return mPtz; }
	public void setPtz(boolean ptz) { mPtz = ptz; }
	public boolean playback() { return mPlayback; }
	public void setPlayback(boolean playback) { mPlayback = playback; }
	public boolean paused() { return mPaused; }
	public void setPaused(boolean paused) { mPaused = paused; }
	public void setSpeed(int speed) {}
	public boolean onScaling() { return false; }
}
