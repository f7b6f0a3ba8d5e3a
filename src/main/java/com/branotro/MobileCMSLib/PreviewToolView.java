/*
 * Shows a strip of preview thumbnails in a grid: 5 cells when the inflated layout holds a
 * landscape view, else 3. drawPreview copies a decoded video frame's pixels into a fresh bitmap,
 * stamps the camera name on it as outlined white text, and hands the bitmap with its date to
 * PreviewToolAdapter. reset gives the adapter a new begin time and refreshes the grid. Grid taps
 * report the cell position to the registered OnClickListener, and move gestures on the grid are
 * consumed so it does not scroll.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.Date;

public class PreviewToolView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnTouchListener {
	public interface OnClickListener {
		public void onPreviewClick(int index);
	}

	/**
	 * Wraps one ARGB_8888 bitmap with its size; drawPreview builds a new one for each frame it
	 * receives.
	 */
	protected class PreviewSurface {
		public Bitmap mBitmap = null;
		public int mWidth = 0;
		public int mHeight = 0;
		
		public void setSize(int width, int height) {
            // Sizes outside the range fall back to 360x240, which caps the bitmap's memory; for
            // example width 1280 becomes 360.
            if (width < 0 || width > 720) width = 360;
            if (height < 0 || height > 576) height = 240;
        
			if (mBitmap != null) {
				// The same size reuses the existing bitmap; a different size recycles it before a
				// new one is made.
				if (mWidth == width && mHeight == height)
					return;
				else {
					mBitmap.recycle();
					mBitmap = null;
				}
			}

			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mWidth = width;
			mHeight = height;
		}

		public void blitFrame(int[] pixbuf, int stride, int width, int height) {
			try {
				// The row stride is the frame's width, which may exceed the width copied. pixbuf
				// must hold at least stride*height ints.
				// Any failure is logged and the bitmap is left as it was.
				mBitmap.setPixels(pixbuf, 0, stride, 0, 0, width, height);
			} catch (Exception e) {
				Log.v("NDKIM", "Preview Draw Error");
			}
		}

		public void clear() {
			if (mBitmap != null) {
				Canvas canvas = new Canvas(mBitmap);
				canvas.drawARGB(0, 0, 0, 0);
			}
		}

		public void drawInRect(Canvas canvas, Rect rect) {
			if (mBitmap != null)
				canvas.drawBitmap(mBitmap, null, rect, null);
			else
				canvas.drawARGB(255, 0, 0, 0);
		}
	}

	private GridView mGridView;
	private PreviewToolAdapter mPreviewAdapter;
	private PreviewSurface[] mPreviewSurfaces;

	private PreviewToolView.OnClickListener mClickListener;

	public PreviewToolView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// inflate xml view
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.preview_tool_view, this);

		// initialize grid view
		mGridView = (GridView)findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnTouchListener(this);

		// set adapter
		int itemCount = findViewById(R.id.landscape) != null ? 5 : 3;
		mPreviewAdapter = new PreviewToolAdapter(context, itemCount);
		mGridView.setAdapter(mPreviewAdapter);
		
		// initialize preview surface
		mPreviewSurfaces = new PreviewSurface[itemCount];

		mPreviewAdapter.notifyDataSetChanged();
	}
	
	public void setOnClickListener(PreviewToolView.OnClickListener clickListener) {
		mClickListener = clickListener;
	}

	public void reset(Date began) {
		mPreviewAdapter.setBeginTime(began);
		mPreviewAdapter.notifyDataSetChanged();
	}
	
	public void drawPreview(VideoFrame videoFrame, Date date, String camera) {
		PreviewSurface newPreview = new PreviewSurface();
	
		int videoWidth = videoFrame.mWidth, videoHeight = videoFrame.mHeight;
		// The same clamp as setSize is applied here, so the copy size matches the bitmap's size.
		if (videoWidth < 0 || videoWidth > 720) videoWidth = 360;
		if (videoHeight < 0 || videoHeight > 576) videoHeight = 240;
		
		newPreview.setSize(videoWidth, videoHeight);
		// The frame's full width is passed as the row stride, so a clamped copy still reads from
		// the right place: a 1280-wide frame copies the first 360 pixels of each 1280-int row.
		newPreview.blitFrame(videoFrame.mPixbuf, videoFrame.mWidth, videoWidth, videoHeight);
	
		Canvas cv = new Canvas(newPreview.mBitmap);
		// The rect's bottom, 40, becomes the text baseline, so the 40-pixel camera name sits along
		// the top-left edge.
		this.drawText(camera, cv, new Rect(0,  30, videoWidth, 40), 40, Paint.Align.LEFT);
	
		// The bitmap now belongs to the adapter; this view keeps no reference to it.
		mPreviewAdapter.drawPreview(date, newPreview.mBitmap);
	}
	
	
	private void drawText(String text, Canvas canvas, Rect rect, int fontSize, Paint.Align align) {
		Paint textPaint = new Paint();
		int x, y;

		// Left-aligned text is anchored at the rect's left edge and any other alignment at its
		// right edge; both use the bottom as the baseline.
		if (align == Paint.Align.LEFT) {
			x = rect.left;
			y = rect.bottom;
		}
		else {
			x = rect.right;
			y = rect.bottom;
		}

		textPaint.setTypeface(Typeface.SANS_SERIF);
		textPaint.setTextSize(fontSize);
		textPaint.setTextAlign(align);

		// draw black shadow
		textPaint.setARGB(255, 0, 0, 0);
		canvas.drawText(text, x, y-1, textPaint);
		canvas.drawText(text, x, y+1, textPaint);
		canvas.drawText(text, x-1, y, textPaint);
		canvas.drawText(text, x+1, y, textPaint);	

		// draw white text
		textPaint.setARGB(255, 255, 255, 255);
		canvas.drawText(text, x, y, textPaint);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		if (mClickListener != null)
			mClickListener.onPreviewClick(position);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming ACTION_MOVE stops the grid from scrolling, while down and up still pass
		// through so item clicks keep working.
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			return true;

		return false;
	}
}
