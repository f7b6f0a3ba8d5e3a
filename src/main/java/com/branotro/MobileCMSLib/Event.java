/*
 * Two parallel lists hold each recording's span and type at the same index, and add appends to
 * both.
 */
package com.branotro.MobileCMSLib;

import java.util.ArrayList;

/**
 * Recordings of one day found by a DeviceSearch, each with its begin and end (epoch s) and type.
 */
public class Event {
	public enum EventType { Normal, Motion, Alarm }

	private final ArrayList<int[]> mSpans = new ArrayList<int[]>();
	private final ArrayList<EventType> mTypes = new ArrayList<EventType>();

	public void add(int begin, int end, EventType type) {
		mSpans.add(new int[] { begin, end });
		mTypes.add(type);
	}

	/** Alarm over Motion over Normal. */
	public EventType getHighestType() {
		return getHighestType(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/** Highest type of the recordings that overlap begin..end, or null when none does. */
	public EventType getHighestType(int begin, int end) {
		EventType highest = null;
		for (int i = 0; i < mSpans.size(); i++) {
			// Two spans overlap when each starts before the other ends, so ends are exclusive:
			// 100..200 overlaps 150..300 but not 200..300. Types rank in enum declaration order,
			// with Normal lowest.
			if (mSpans.get(i)[0] < end && mSpans.get(i)[1] > begin && (highest == null || mTypes.get(i).compareTo(highest) > 0))
				highest = mTypes.get(i);
		}
		return highest;
	}
}
