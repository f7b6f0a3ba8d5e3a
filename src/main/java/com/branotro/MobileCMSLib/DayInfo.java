/*
 * Plain holder of one calendar cell's state, set and read through its accessors; nothing in this
 * class ties the fields to each other.
 */
package com.branotro.MobileCMSLib;

/**
 * One cell of the search calendar: its day of month, whether it belongs to the shown month, whether
 * it is today, and the colour of its highest event.
 */
public class DayInfo {
	public enum Event { None, Red, Green, Yellow }

	private int mDay;
	private boolean mInMonth;
	private boolean mToday;
	/**
	 * A new cell shows no event until setEvent is called.
	 */
	private Event mEvent = Event.None;

	public int getDay() { return mDay; }
	public void setDay(int day) { mDay = day; }
	public boolean isInMonth() { return mInMonth; }
	public void setInMonth(boolean inMonth) { mInMonth = inMonth; }
	public boolean isToday() { return mToday; }
	public void setToday(boolean today) { mToday = today; }
	public Event getEvent() { return mEvent; }
	public void setEvent(Event event) { mEvent = event; }
}
