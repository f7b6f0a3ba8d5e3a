/*
 * Draws a grid of video cells, one per channel, taking its number of cells from the layout and
 * starting at a base channel. Frames and OSD texts arrive on the stream's thread through
 * drawSurface and are stored under the view's lock; onDraw reads them under the same lock on the
 * UI thread. Touches go to two detectors. The tap detector reports the channel of the tapped cell.
 * The scale detector turns each pinch into single zoom steps. onTouchEvent itself handles swipes
 * and, while a listener says the picture is zoomed, pans that report their move deltas. capture
 * renders the same drawing into a bitmap and stamps the date on it.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Live or played back video of up to sixteen channels in a grid of cells; cell i shows channel
 * base + i. Frames come from the stream's thread through drawSurface. Taps, double taps and
 * horizontal swipes go to the OnEventListener, pinches and drags while zoomed to the scale listener.
 */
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

	/**
	 * The layout sets the number of columns, and so the number of cells: Full is 1x1 and
	 * FourByFour is 4x4.
	 */
	private MonitorScreenLayout mLayout = MonitorScreenLayout.TwoByTwo;
	private boolean mOsd = true, mPtz, mPlayback, mPaused;
	/**
	 * mSpeed's sign gives the playback direction and its magnitude the rate shown on screen.
	 */
	private int mBaseChannel, mSpeed = 1;
	private OnEventListener mEventListener;
	private OnMonitorScreenScaleListener mScaleListener;
	private PtzControlView mPtzControl;
	private PlaybackControlView mPlaybackControl;

	/** Last picture and OSD texts (label, status, time) per channel; guarded by this. */
	private final Bitmap[] mFrames = new Bitmap[16];
	private final String[][] mTexts = new String[16][];

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestures;
	private final ScaleGestureDetector mScaleGestures;
	/** Pinch steps are taken for every tenth of size; a drag reports moves of more than 10 px. */
	private float mPinch = 1.0f;
	/**
	 * mDown* is where the gesture started and is used for the swipe test; mMove* is the last point
	 * reported as a pan.
	 */
	private float mDownX, mDownY, mMoveX, mMoveY;

	public MonitorScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return tap(1, e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return tap(2, e);
			}
		});
		mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Each pinch starts from a neutral factor, so nothing left over from the last
				// pinch carries into this one.
				mPinch = 1.0f;
				// Declining the pinch when no scale listener is set means onScale is never called,
				// so it can use mScaleListener without a null check.
				return mScaleListener != null;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors multiply until the total leaves 0.9 to 1.1. For example, 1.05 then 1.06
				// gives 1.113, which is one zoom-in step, and the total then resets to 1.0.
				mPinch *= detector.getScaleFactor();
				if (mPinch > 0.9f && mPinch < 1.1f)
					return false;
				mScaleListener.onMonitorScreenScale(mPinch > 1.0f);
				mPinch = 1.0f;
				return true;
			}
		});
		// With quick scale off, a double tap followed by a drag is not read as a pinch, so double
		// taps keep reaching the tap detector.
		mScaleGestures.setQuickScaleEnabled(false);
	}

	public void setOnEventListener(OnEventListener listener) { mEventListener = listener; }
	public void setOnMonitorScreenScaleListener(OnMonitorScreenScaleListener listener) { mScaleListener = listener; }
	public void setPtzControl(PtzControlView view) { mPtzControl = view; }
	public void setPlaybackControl(PlaybackControlView view) { mPlaybackControl = view; }

	public void setLayout(MonitorScreenLayout layout) {
		mLayout = layout;
		postInvalidate();
	}

	public MonitorScreenLayout getLayout() { return mLayout; }

	public void setBaseChannel(int channel) {
		mBaseChannel = channel;
		postInvalidate();
	}

	/** Cells per row: 1, 2, 3 or 4. */
	private int columns() {
		// Full gives 1, TwoByTwo 2, ThreeByThree 3 and FourByFour 4.
		return mLayout.ordinal() + 1;
	}

	/**
	 * Keeps a copy of the picture and of the texts the OSD shows: the caller reuses both objects
	 * for the next frame.
	 */
	public void drawSurface(FrameInfo info, VideoFrame frame) {
		int ch = info.mChannel;
		// Only channels 0 to 15 fit the arrays; empty or zero-sized frames are dropped before the
		// lock is taken.
		if (ch < 0 || ch > 15 || frame.mPixbuf == null || frame.mWidth <= 0 || frame.mHeight <= 0)
			return;
		synchronized (this) {
			Bitmap bitmap = mFrames[ch];
			// The channel's bitmap is reused while the frame size stays the same and replaced when
			// the size changes.
			if (bitmap == null || bitmap.getWidth() != frame.mWidth || bitmap.getHeight() != frame.mHeight)
				bitmap = mFrames[ch] = Bitmap.createBitmap(frame.mWidth, frame.mHeight, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(frame.mPixbuf, 0, frame.mWidth, 0, 0, frame.mWidth, frame.mHeight);
			// A new array holds the three texts, so onDraw never sees a mix of old and new texts
			// for a channel.
			mTexts[ch] = new String[] { info.getLabelText(), info.getStatusText(), info.getDateText() };
		}
		// Uses postInvalidate because this runs on the stream's thread rather than the UI thread.
		postInvalidate();
	}

	public void clear() {
		synchronized (this) {
			for (int i = 0; i < 16; i++) {
				mFrames[i] = null;
				mTexts[i] = null;
			}
		}
		postInvalidate();
	}

	/** The screen as shown, with the date stamped at its bottom right. */
	public Bitmap capture(Date date) {
		// The bitmap is the view's current size, and draw runs onDraw, so the OSD and the playback
		// state appear exactly as on screen.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(canvas);
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		// The stamp is right-aligned 4 px in from the right and bottom edges, at the text size
		// left by the last onDraw.
		text(canvas, stamp, getWidth() - mTextPaint.measureText(stamp) - 4, getHeight() - 4);
		return bitmap;
	}

	public boolean osd() { return mOsd; }

	public void setOsd(boolean osd) {
		mOsd = osd;
		// Uses invalidate rather than postInvalidate, so this must be called on the UI thread; the
		// same holds for setPlayback.
		invalidate();
	}

	public boolean ptz() { return mPtz; }

	public void setPtz(boolean ptz) {
		mPtz = ptz;
		if (mPtzControl != null)
			mPtzControl.setVisibility(ptz ? View.VISIBLE : View.GONE);
	}

	public boolean playback() { return mPlayback; }

	public void setPlayback(boolean playback) {
		mPlayback = playback;
		if (mPlaybackControl != null)
			mPlaybackControl.setVisibility(playback ? View.VISIBLE : View.GONE);
		invalidate();
	}

	public boolean paused() { return mPaused; }

	public void setPaused(boolean paused) {
		mPaused = paused;
		postInvalidate();
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
		postInvalidate();
	}

	/** True while a pinch is going on. */
	public boolean onScaling() { return mScaleGestures.isInProgress(); }

	@Override
	protected void onDraw(Canvas canvas) {
		int n = columns(), w = getWidth(), h = getHeight();
		canvas.drawColor(Color.BLACK);
		// The text size is a tenth of a cell's height, kept between 10 and 16. For example, h 600
		// with n 2 gives 30, which becomes 16; h 300 with n 4 gives 7, which becomes 10.
		mTextPaint.setTextSize(Math.max(10, Math.min(16, h / n / 10)));
		synchronized (this) {
			// No cell is drawn past channel 15. With base 14 and a 2x2 layout, only cells 0 and 1
			// (channels 14 and 15) are drawn.
			for (int i = 0; i < n * n && mBaseChannel + i < 16; i++) {
				int ch = mBaseChannel + i;
				// Cell i sits at column i % n and row i / n, using integer pixel edges. For
				// example, with w 1080, n 3 and i 4, the cell spans x 360 to 720 in the middle
				// row.
				Rect cell = new Rect(i % n * w / n, i / n * h / n, (i % n + 1) * w / n, (i / n + 1) * h / n);
				if (mFrames[ch] != null)
					canvas.drawBitmap(mFrames[ch], null, cell, mPaint);
				String[] texts = mTexts[ch];
				// Label at the top left, status right-aligned at the top right, and time at the
				// bottom left, each inset by 4 px.
				if (mOsd && texts != null) {
					text(canvas, texts[0], cell.left + 4, cell.top + mTextPaint.getTextSize() + 2);
					text(canvas, texts[1], cell.right - mTextPaint.measureText(texts[1]) - 4, cell.top + mTextPaint.getTextSize() + 2);
					text(canvas, texts[2], cell.left + 4, cell.bottom - 4);
				}
			}
		}
		// Grid lines are drawn after all the cells so that they lie on top of the pictures.
		mPaint.setColor(Color.DKGRAY);
		for (int i = 1; i < n; i++) {
			canvas.drawLine(i * w / n, 0, i * w / n, h, mPaint);
			canvas.drawLine(0, i * h / n, w, i * h / n, mPaint);
		}
		if (mPlayback) {
			// For example, speed -4 shows "<< x4", speed 2 shows ">> x2", and pausing shows
			// "PAUSE" whatever the speed.
			String state = mPaused ? "PAUSE" : (mSpeed < 0 ? "<< x" : ">> x") + Math.abs(mSpeed);
			text(canvas, state, (w - mTextPaint.measureText(state)) / 2, h / 2);
		}
	}

	/** White text with a dark outline, readable on any picture. */
	private void text(Canvas canvas, String text, float x, float y) {
		// The black stroke is drawn first and the white fill over it, so only the outer edge of
		// the outline stays visible.
		mTextPaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setStrokeWidth(3);
		mTextPaint.setColor(Color.BLACK);
		canvas.drawText(text, x, y, mTextPaint);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(Color.WHITE);
		canvas.drawText(text, x, y, mTextPaint);
	}

	private boolean tap(int count, MotionEvent e) {
		int n = columns();
		// The min keeps a touch on the right or bottom edge in the last column or row. For
		// example, x 540 with width 1080 and n 2 gives column 1.
		int col = Math.min(n - 1, (int)(e.getX() * n / getWidth())), row = Math.min(n - 1, (int)(e.getY() * n / getHeight()));
		if (mEventListener != null)
			mEventListener.onMonitorScreenGestureTap(count, mBaseChannel + row * n + col);
		return true;
	}

	/**
	 * Raw coordinates: the view itself moves while it is panned. A drag wider than a quarter of
	 * the view and mostly horizontal is a swipe, unless the screen is zoomed: then it pans.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors get every event before this method does its own swipe and pan checks.
		mScaleGestures.onTouchEvent(event);
		mGestures.onTouchEvent(event);
		float x = event.getRawX(), y = event.getRawY();
		boolean scaled = mScaleListener != null && mScaleListener.isScaled();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mMoveX = x;
			mDownY = mMoveY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning needs one finger and no pinch in progress. mMove* only moves when a pan is
			// reported, so small moves add up until they pass 10 px.
			if (scaled && event.getPointerCount() == 1 && !onScaling() && (Math.abs(x - mMoveX) > 10 || Math.abs(y - mMoveY) > 10)) {
				mScaleListener.onMonitorScreenScaleMove((int)(x - mMoveX), (int)(y - mMoveY));
				mMoveX = x;
				mMoveY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Once a second finger is down, NaN makes dx NaN, every comparison in the swipe test
			// fails, and that gesture can no longer be a swipe.
			mDownX = Float.NaN;
			break;
		case MotionEvent.ACTION_UP:
			float dx = x - mDownX, dy = y - mDownY;
			// For example, with width 1080 the limit is 270, so dx -300 and dy 50 is a left swipe
			// (fgLeft true).
			if (!scaled && mEventListener != null && Math.abs(dx) > getWidth() / 4 && Math.abs(dx) > Math.abs(dy))
				mEventListener.onMonitorScreenGestureSwipe(dx < 0);
			break;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}
}
