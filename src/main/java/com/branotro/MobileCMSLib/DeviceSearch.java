/*
 * Each start builds the query from mMode and mDate as they are at that moment, and runs get on a
 * new thread. That thread collects the Event elements into one Event per day. Results are
 * delivered only if the thread is still the current mThread, which is checked under the object
 * lock. stop and a later start replace mThread, so older threads finish their request but drop
 * their results. Callbacks run on the search thread while holding the lock, so a callback that
 * calls start, stop or isRunning on the same object re-enters that lock.
 */
package com.branotro.MobileCMSLib;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.TreeMap;

/**
 * Searches the DVR's recordings on a thread of its own, one per start(): in Month mode those of
 * the month that holds mDate, in Day mode those of that day. The Callback is called from that
 * thread: searchConnected, searchEventFound once per day with recordings, then searchClosed; or
 * searchErrorOccured with the HTTP status (0 when the DVR did not answer). A stopped or restarted
 * search calls back no more.
 */
public class DeviceSearch extends DeviceClient {
	public enum SearchMode { Month, Day }

	public interface Callback {
		void searchConnected(DeviceSearch search);
		void searchClosed(DeviceSearch search);
		void searchEventFound(DeviceSearch search, int day, Event event);
		void searchErrorOccured(DeviceSearch search, int error);
	}

	public SearchMode mMode = SearchMode.Month;
	public int mDate;

	private Callback mCallback;
	private Thread mThread;

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public synchronized void start() {
		// mDate is sent as its decimal digits, without formatting.
		final String query = "/cgi-bin/search?mode=" + (mMode == SearchMode.Month ? "month" : "day") + "&date=" + mDate;
		mThread = new Thread() {
			public void run() {
				search(query);
			}
		};
		mThread.start();
	}

	public synchronized void stop() {
		// Does not interrupt the thread; it only makes the running search skip its callbacks.
		mThread = null;
	}

	public synchronized boolean isRunning() {
		return mThread != null && mThread.isAlive();
	}

	@Override
	public void terminate() {
		stop();
	}

	private void search(String query) {
		Document dom = get(query);
		// The TreeMap keeps days sorted, so searchEventFound is called in ascending day order.
		// Several Event elements for the same day merge into one Event.
		TreeMap<Integer, Event> days = new TreeMap<Integer, Event>();
		NodeList events = (dom == null) ? null : dom.getElementsByTagName("Event");
		for (int i = 0; events != null && i < events.getLength(); i++) {
			Element e = (Element)events.item(i);
			int day = Integer.parseInt(e.getAttribute("day"));
			if (!days.containsKey(day))
				days.put(day, new Event());
			String type = e.getAttribute("type");
			// Any type other than alarm or motion counts as Normal. A non-numeric day, begin or
			// end throws on the search thread.
			days.get(day).add(Integer.parseInt(e.getAttribute("begin")), Integer.parseInt(e.getAttribute("end")),
					type.equals("alarm") ? Event.EventType.Alarm : type.equals("motion") ? Event.EventType.Motion : Event.EventType.Normal);
		}

		synchronized (this) {
			// Checked after the request, so a search that was stopped or replaced while waiting on
			// the DVR reports nothing.
			if (mThread != Thread.currentThread())
				return;
			if (dom == null) {
				// mStatusCode is 0 when the DVR gave no answer, and otherwise the HTTP status; an
				// answer of 200 with an unparsable body also ends up here.
				mCallback.searchErrorOccured(this, mStatusCode);
				return;
			}
			mCallback.searchConnected(this);
			for (Integer day : days.keySet())
				mCallback.searchEventFound(this, day, days.get(day));
			mCallback.searchClosed(this);
		}
	}
}
