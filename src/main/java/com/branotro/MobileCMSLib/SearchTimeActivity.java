/*
 * Shows one day as 24 hour cells and fetches a preview strip for a picked hour. A day search runs
 * in the background; its callback replaces mEvent, and the hour cells are coloured from it once
 * the search closes. Tapping an hour that has events resets the strip to that hour and plays back
 * from each slot time in turn. The first frame of each playback becomes the slot's picture, and
 * the next slot starts only after the current one is done. A tapped preview ends the activity and
 * returns its time.
 */
package com.branotro.MobileCMSLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * Recorded times of one day (extras DeviceIndex, and TargetDate in epoch seconds at the day's
 * start): hour cells coloured by their highest event. Tapping a recorded hour shows the preview
 * strip for that hour, each picture the first frame of a playback from its time. Tapping a preview
 * returns result 1 with its time as TargetDate.
 */
public class SearchTimeActivity extends Activity implements DeviceSearch.Callback, DeviceMonitor.Callback, AdapterView.OnItemClickListener, PreviewToolView.OnClickListener {
	/**
	 * Indexed by the event type's ordinal.
	 */
	private static final int[] COLORS = { 0xFFE0C020, 0xFF40B040, 0xFFE04040 }; // Normal, Motion, Alarm

	/**
	 * Epoch seconds at the start of the day; hour h covers mDayStart + h * 3600 up to the next
	 * hour.
	 */
	private int mDayStart;
	/**
	 * Replaced from the search callback's thread and read on the UI thread when the hour cells are
	 * drawn.
	 */
	private volatile Event mEvent = new Event();
	private ArrayAdapter<String> mHoursAdapter;
	private PreviewToolView mPreviewView;
	private ListAdapter mPreviewAdapter;
	private DeviceSearch mDeviceSearch;
	private DeviceMonitor mDeviceMonitor;
	private int mPreviewIndex;
	/**
	 * Set on the UI thread before a playback starts and cleared by the first frame or error, so
	 * each playback produces at most one preview.
	 */
	private volatile boolean mWaitPreview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_time_activity);

		Intent intent = getIntent();
		Device device = new DeviceList(this).deviceAtIndex(intent.getIntExtra("DeviceIndex", 0));
		mDayStart = intent.getIntExtra("TargetDate", 0);
		((TextView)findViewById(R.id.guide)).setText(String.format("%tY/%<tm/%<td", new Date((long)mDayStart * 1000)));

		String[] hours = new String[24];
		for (int i = 0; i < 24; i++)
			hours[i] = String.format("%02d:00", i);
		mHoursAdapter = new ArrayAdapter<String>(this, R.layout.search_time_hour_cell, hours) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = super.getView(position, convertView, parent);
				Event.EventType type = hourType(position);
				// Hours with no events are light grey.
				cell.setBackgroundColor(type == null ? 0xFFDDDDDD : COLORS[type.ordinal()]);
				return cell;
			}
		};
		GridView hoursView = (GridView)findViewById(R.id.hours);
		hoursView.setAdapter(mHoursAdapter);
		hoursView.setOnItemClickListener(this);

		mPreviewView = (PreviewToolView)findViewById(R.id.preview);
		mPreviewView.setOnClickListener(this);
		mPreviewView.reset(new Date((long)mDayStart * 1000));
		// Slot times are read from this adapter, so the preview strip's reset decides which times
		// get played back.
		mPreviewAdapter = ((GridView)mPreviewView.findViewById(R.id.grid)).getAdapter();

		mDeviceMonitor = new DeviceMonitor();
		mDeviceMonitor.setCallback(this);
		mDeviceMonitor.initialize();
		mDeviceMonitor.setDevice(device);
		// Playback from a given begin time at normal speed is how each preview picture is
		// obtained.
		mDeviceMonitor.mMode = DeviceMonitor.MonitorMode.Playback;
		mDeviceMonitor.mSpeed = 1;

		mDeviceSearch = new DeviceSearch();
		mDeviceSearch.setCallback(this);
		mDeviceSearch.initialize();
		mDeviceSearch.setDevice(device);
		mDeviceSearch.mMode = DeviceSearch.SearchMode.Day;
		mDeviceSearch.mDate = mDayStart;
		// Results arrive through the DeviceSearch callbacks below.
		mDeviceSearch.start();
	}

	private Event.EventType hourType(int hour) {
		// For example, hour 13 asks for the highest event between mDayStart + 46800 and mDayStart
		// + 50400.
		return mEvent.getHighestType(mDayStart + hour * 3600, mDayStart + (hour + 1) * 3600);
	}

	private int previewTime(int index) {
		// The Date's milliseconds are converted to the epoch seconds that the monitor and the
		// result extra use.
		return (int)(((Date)mPreviewAdapter.getItem(index)).getTime() / 1000);
	}

	/** Plays back from the next preview time until its first picture arrives. */
	private void nextPreview() {
		// The monitor is stopped before every step, so once the last slot is done it stays
		// stopped.
		mDeviceMonitor.stop();
		if (mPreviewIndex < mPreviewAdapter.getCount()) {
			mDeviceMonitor.mBeginTime = previewTime(mPreviewIndex);
			// Armed before start so that even the very first frame is caught.
			mWaitPreview = true;
			mDeviceMonitor.start(1);
		}
	}

	/** Called from the stream's thread; a null frame skips the preview. */
	private void previewDone(final int time, final VideoFrame frame, final String camera) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Another hour may have been picked meanwhile.
				if (mPreviewIndex >= mPreviewAdapter.getCount() || time != previewTime(mPreviewIndex))
					return;
				if (frame != null)
					mPreviewView.drawPreview(frame, new Date((long)time * 1000), camera);
				// The index moves on even when the frame is null, so one failed slot does not
				// stall the rest of the strip.
				mPreviewIndex++;
				nextPreview();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Hours without recorded events do nothing.
		if (hourType(position) != null) {
			mPreviewView.reset(new Date((long)(mDayStart + position * 3600) * 1000));
			mPreviewIndex = 0;
			nextPreview();
		}
	}

	@Override
	public void onPreviewClick(int index) {
		// The result carries epoch seconds, the same unit as the incoming TargetDate.
		setResult(MobileCMSLib.RetCodeOk, new Intent().putExtra("TargetDate", previewTime(index)));
		finish();
	}

	//
	// DeviceSearch.Callback
	//
	public void searchConnected(DeviceSearch search) {
	}

	public void searchEventFound(DeviceSearch search, int day, Event event) {
		// Only stores the event; the hour cells are redrawn when the search closes.
		mEvent = event;
	}

	public void searchClosed(DeviceSearch search) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Redraws every hour cell with the colours from the last event received.
				mHoursAdapter.notifyDataSetChanged();
			}
		});
	}

	public void searchErrorOccured(DeviceSearch search, int error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(SearchTimeActivity.this).setMessage(MobileCMSMessage.AccessFailed).setPositiveButton("OK", null).show();
			}
		});
	}

	//
	// DeviceMonitor.Callback
	//
	public void monitorPictureDone(DeviceMonitor monitor, FrameInfo info, VideoFrame videoFrame) {
		// Only the first picture after start is used; the flag is cleared first so later frames of
		// the same playback are ignored.
		if (mWaitPreview) {
			mWaitPreview = false;
			VideoFrame frame = new VideoFrame();
			frame.mWidth = videoFrame.mWidth;
			frame.mHeight = videoFrame.mHeight;
			// Copies the pixels so the preview keeps its picture after this callback returns.
			frame.mPixbuf = videoFrame.mPixbuf.clone();
			// The monitor's begin time is the slot time that previewDone compares against the
			// current slot.
			previewDone(monitor.mBeginTime, frame, info.mTitle);
		}
	}

	public void monitorErrorOccured(DeviceMonitor monitor, int reason) {
		if (mWaitPreview) {
			mWaitPreview = false;
			// An error in the middle of a preview still moves the strip on, with no picture for
			// that slot.
			previewDone(monitor.mBeginTime, null, null);
		}
	}

	public void monitorAudioSamples(DeviceMonitor monitor, int length, short[] samples) {
	}

	public void monitorConnected(DeviceMonitor monitor) {
	}

	public void monitorClosed(DeviceMonitor monitor) {
	}

	@Override
	public void onDestroy() {
		// Both workers are ended before the activity goes away, so no callback comes from a
		// stopped playback or search.
		mDeviceSearch.terminate();
		mDeviceMonitor.terminate();
		super.onDestroy();
	}
}
