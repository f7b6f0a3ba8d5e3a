package com.branotro.MobileCMSLib;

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

	public void setCallback(Callback callback) {
	}

	public void start() {
	}

	public void stop() {
	}

	public boolean isRunning() {
		return false;
	}
}
