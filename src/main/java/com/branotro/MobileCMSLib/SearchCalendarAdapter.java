package com.branotro.MobileCMSLib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SearchCalendarAdapter extends BaseAdapter {
	private ArrayList<DayInfo> mDays;

	public SearchCalendarAdapter(Context context, ArrayList<DayInfo> days) {
		mDays = days;
	}

	public int getCount() { return mDays.size(); }
	public Object getItem(int position) { return mDays.get(position); }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return convertView; }
}
