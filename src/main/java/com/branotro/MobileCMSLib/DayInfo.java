package com.branotro.MobileCMSLib;

public class DayInfo {
	public enum Event { None, Red, Green, Yellow }

	private int mDay;
	private boolean mInMonth;
	private boolean mToday;
	private Event mEvent = Event.None;

	public int getDay() { return mDay; }
	public void setDay(int day) { mDay = day; }
	public void setInMonth(boolean inMonth) { mInMonth = inMonth; }
	public void setToday(boolean today) { mToday = today; }
	public Event getEvent() { return mEvent; }
	public void setEvent(Event event) { mEvent = event; }
}
