/*
 * A FrameLayout that builds a ScaleGestureDetector with itself as the listener in each of its
 * three constructors. The callbacks accept every pinch and only log when one begins and ends; no
 * scale factor is read or applied.
 */
package com.branotro.MobileCMSLib;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public class MonitorScaleFrameView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener  {
	private ScaleGestureDetector mScaleDetector = null;

	public MonitorScaleFrameView(Context context) {
		super(context);

		mScaleDetector = new ScaleGestureDetector(getContext(), this);
	}

	public MonitorScaleFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mScaleDetector = new ScaleGestureDetector(getContext(), this);
	}

	public MonitorScaleFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mScaleDetector = new ScaleGestureDetector(getContext(), this);
	}

	@TargetApi(11)
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Returning true tells the detector the current factor was consumed, so the next factor is
		// measured from this event.
		return true;
	}

	@TargetApi(11)
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Log.e("NDKIM", "scale begin");
		// Returning true accepts the gesture, so the detector goes on to call onScale and finally
		// onScaleEnd.
		return true;
	}

	@TargetApi(11)
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		Log.e("NDKIM", "onscale end");
	}
}
