/*
 * Binds a list of DayInfo to calendar cells. Each cell's day number, its text colour, its today
 * background and its event marker are all set on every bind, because cells are recycled. The list
 * is held by reference, so a caller that changes it has to notify the adapter itself.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Cells of the search calendar (search_calendar_day_cell): the day, greyed outside the month, a
 * marker in the colour of its highest event, and today highlighted.
 */
public class SearchCalendarAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DayInfo> mDays;

	public SearchCalendarAdapter(Context context, ArrayList<DayInfo> days) {
		mContext = context;
		// Keeps the caller's list itself, not a copy.
		mDays = days;
	}

	public int getCount() { return mDays.size(); }
	public Object getItem(int position) { return mDays.get(position); }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = (convertView != null) ? convertView : LayoutInflater.from(mContext).inflate(R.layout.search_calendar_day_cell, parent, false);
		DayInfo dayInfo = mDays.get(position);

		TextView day = (TextView)cell.findViewById(R.id.day);
		day.setText(String.valueOf(dayInfo.getDay()));
		// Days of the neighbouring months that fill the grid are drawn in light grey.
		day.setTextColor(dayInfo.isInMonth() ? Color.BLACK : Color.LTGRAY);
		// Resource 0 removes the highlight from a recycled cell that used to show today.
		cell.setBackgroundResource(dayInfo.isToday() ? R.drawable.bg_calendar_day_highlight : 0);

		ImageView event = (ImageView)cell.findViewById(R.id.event);
		switch (dayInfo.getEvent()) {
		case Red: event.setImageResource(R.drawable.cal_marker_red); break;
		case Green: event.setImageResource(R.drawable.cal_marker_green); break;
		case Yellow: event.setImageResource(R.drawable.cal_marker_yellow); break;
		// Any other event value, including none, clears the marker, so a recycled cell does not
		// keep an old one.
		default: event.setImageDrawable(null); break;
		}
		return cell;
	}
}
