/*
 * Splits one hour after the begin time into mCount equal slots and backs a grid of time-labelled
 * thumbnails. setBeginTime moves the hour and empties the slots; drawPreview fills the slot that
 * covers a given time; getItem gives a slot's start time, which getView shows as hours and
 * minutes.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Preview cells (preview_tool_cell) that share one hour from the begin time: cell i shows the time
 * begin + i hours / count and the picture drawn for that time, if any.
 */
public class PreviewToolAdapter extends BaseAdapter {
	private Context mContext;
	private int mCount;
	private Date mBeginTime = new Date();
	private Bitmap[] mPreviews;

	public PreviewToolAdapter(Context context, int count) {
		mContext = context;
		mCount = count;
		mPreviews = new Bitmap[count];
	}

	/** Cell times follow the new begin time; the pictures are cleared. */
	public void setBeginTime(Date date) {
		mBeginTime = date;
		// A new array drops the pictures of the previous hour. The grid is not refreshed here;
		// that happens on the next drawPreview.
		mPreviews = new Bitmap[mCount];
	}

	/** Puts the picture in the cell of that time; a time of no cell is ignored. */
	public void drawPreview(Date date, Bitmap bitmap) {
		long offset = date.getTime() - mBeginTime.getTime();
		// Each slot spans 3600000 / mCount ms. For example, with 12 slots a slot is 300000 ms, and
		// an offset of 1250000 ms falls in slot 4.
		int position = (int)(offset / (3600000 / mCount));
		// Division truncates toward zero, so a time up to one slot before the begin time would
		// compute slot 0; the offset >= 0 check rejects it.
		if (offset >= 0 && position < mCount) {
			mPreviews[position] = bitmap;
			notifyDataSetChanged();
		}
	}

	public int getCount() { return mCount; }
	/**
	 * For example, with 12 slots, position 3 is 15 minutes after the begin time.
	 */
	public Object getItem(int position) { return new Date(mBeginTime.getTime() + position * (3600000 / mCount)); }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = (convertView != null) ? convertView : LayoutInflater.from(mContext).inflate(R.layout.preview_tool_cell, parent, false);
		ImageView thumb = (ImageView)cell.findViewById(R.id.thumb);
		// A recycled cell still holds an old picture, so the placeholder is set whenever the slot
		// is empty.
		if (mPreviews[position] != null)
			thumb.setImageBitmap(mPreviews[position]);
		else
			thumb.setImageResource(R.drawable.no_thumbnail);
		((TextView)cell.findViewById(R.id.time)).setText(String.format("%tR", getItem(position)));
		return cell;
	}
}
