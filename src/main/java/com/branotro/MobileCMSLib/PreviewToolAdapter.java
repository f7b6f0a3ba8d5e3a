package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Date;

public class PreviewToolAdapter extends BaseAdapter {
	private int mCount;

	public PreviewToolAdapter(Context context, int count) {
		mCount = count;
	}

	public void setBeginTime(Date date) {}
	public void drawPreview(Date date, Bitmap bitmap) {}
	public int getCount() { return mCount; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return convertView; }
}
