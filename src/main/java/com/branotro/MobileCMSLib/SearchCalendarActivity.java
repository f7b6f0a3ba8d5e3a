/*
 * Shows one month as a 42-cell calendar grid and asks a DeviceSearch, in Month mode, which days
 * hold recordings, colouring each day by its highest event type. The target date travels in the
 * "TargetDate" intent extra as whole seconds, and setDate keeps mDate and that extra in step.
 * onStart rebuilds the grid and restarts the search, onStop stops it, and the month buttons move
 * mDate and then repeat both steps. Tapping a marked day opens SearchTimeActivity at midnight of
 * that day; a non-cancel result is passed back and this activity finishes.
 */
package com.branotro.MobileCMSLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SearchCalendarActivity extends Activity implements DeviceSearch.Callback, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Copies of Calendar's day constants; only SUNDAY is used, to push a month that starts on a
	 * Sunday down to the grid's second row.
	 */
	public static int SUNDAY    = Calendar.SUNDAY;
	public static int MONDAY    = Calendar.MONDAY;
	public static int TUESDAY   = Calendar.TUESDAY;
	public static int WEDNESDAY = Calendar.WEDNESDAY;
	public static int THURSDAY  = Calendar.THURSDAY;
	public static int FRIDAY    = Calendar.FRIDAY;
	public static int SATURDAY  = Calendar.SATURDAY;

	private static final int SearchTimeCode = 100;
	
	private Intent mIntent;
	private int    mDeviceIndex;	
	private Device mDevice;
	private Date   mDate;

	/**
	 * Day of week of the 1st, from 2 (Monday) to 8 (Sunday), so mStartOfMonth - 1 is the number of
	 * leading cells from the previous month; searchEventFound uses it to map days to cells.
	 */
	private int    mStartOfMonth;

	private TextView mCalendarTitle;
	private GridView mCalendarView;
	private SearchCalendarAdapter mCalendarAdapter;
	private DeviceSearch mDeviceSearch;
	private ArrayList<DayInfo> mDayList;
	
	private AlertDialog mTryToAccessAlert, mConnectionErrorAlert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_calendar_activity);

		mIntent = getIntent();

		mDeviceIndex = mIntent.getIntExtra("DeviceIndex", 0);
		mDevice = new DeviceList(this).deviceAtIndex(mDeviceIndex);
	
		int timestamp = mIntent.getIntExtra("TargetDate", 0);
		// The extra holds seconds as an int; widening to long before multiplying keeps the
		// millisecond value from overflowing.
		mDate = new Date((long)(timestamp) * 1000);

		// One search object serves the whole life of the activity: it is stopped and restarted for
		// each month and terminated only in onDestroy.
		mDeviceSearch = new DeviceSearch();
		mDeviceSearch.setCallback(this);
		mDeviceSearch.initialize();
		mDeviceSearch.setDevice(mDevice);

		ImageButton lastMonthButton = (ImageButton)findViewById(R.id.last);
		ImageButton nextMonthButton = (ImageButton)findViewById(R.id.next);
		mCalendarTitle = (TextView) findViewById(R.id.title);
		mCalendarView = (GridView)findViewById(R.id.calendar);
		
		lastMonthButton.setOnClickListener(this);
		nextMonthButton.setOnClickListener(this);
	
		mCalendarView.setOnItemClickListener(this);
		
		mDayList = new ArrayList<DayInfo>();
		mCalendarAdapter = new SearchCalendarAdapter(this, mDayList);
		mCalendarView.setAdapter(mCalendarAdapter);

		mTryToAccessAlert = new AlertDialog.Builder(this)
			.setMessage(MobileCMSMessage.TryToAccess)
			.create();
		mConnectionErrorAlert = new AlertDialog.Builder(this)
			.setMessage(MobileCMSMessage.AccessFailed)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		//initialize Title
		resetCalendar();
		restartDeviceSearch();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A stopped search is restarted by onStart.
		stopDeviceSearch();
	}

	private void setDate(Date date) {
		mDate = date;
		
		// Writing into the launching intent lets setResult in onActivityResult hand the chosen
		// date back to the caller.
		mIntent.putExtra("TargetDate", (int)(date.getTime() / 1000));
	}

	private void restartDeviceSearch() {
		if (mDeviceSearch.isRunning())
			mDeviceSearch.stop();

		mDeviceSearch.mMode = DeviceSearch.SearchMode.Month;
		// Mode and date are plain fields read by start, so they are set after any running search
		// has been stopped.
		mDeviceSearch.mDate = (int)(mDate.getTime() / 1000);
		mDeviceSearch.start();

		if (mTryToAccessAlert != null && !mTryToAccessAlert.isShowing())
			mTryToAccessAlert.show();
	}

	private void stopDeviceSearch() {
		if (mDeviceSearch.isRunning())
			mDeviceSearch.stop();

		if( mTryToAccessAlert != null) {
			if( mTryToAccessAlert.isShowing()) mTryToAccessAlert.dismiss();
		}
	}


	private void resetCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		Date today = new Date();
		int year = today.getYear() + 1900;
		int month = today.getMonth() + 1;
		int date = today.getDate();
		int dataYear = calendar.get(Calendar.YEAR);
		int dataMonth = calendar.get(Calendar.MONTH)+1;
		
		mCalendarTitle.setText(String.valueOf(calendar.get(Calendar.YEAR)) + "/" + dataMonth);

		mStartOfMonth = calendar.get(Calendar.DAY_OF_WEEK);
		// Examples: a month starting on Wednesday gives 4 and three leading cells; one starting on
		// Sunday gives 8 and seven, a full week.
		mStartOfMonth = (mStartOfMonth == SUNDAY ? 8 : mStartOfMonth);

		int lastDayOfCurrentMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		calendar.add(Calendar.MONTH, -1);
		int startDateOfLastMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The first leading date is the previous month's last day minus (leading cells - 1): with
		// 31 days and 3 leading cells, the cells read 29, 30, 31.
		startDateOfLastMonth = startDateOfLastMonth - ((mStartOfMonth - 1) - 1);

		// searchEventFound takes the same lock, so event marks never land in a list that is half
		// rebuilt.
		synchronized(mDayList) {
			mDayList.clear();

			for (int i = 0; i < mStartOfMonth - 1; i++) {
				DayInfo dayInfo = new DayInfo();
				dayInfo.setDay(startDateOfLastMonth + i);
				dayInfo.setInMonth(false);
				mDayList.add(dayInfo);
			}
	
			for (int i = 1; i <= lastDayOfCurrentMonth; i++) {
				DayInfo dayInfo = new DayInfo();
				dayInfo.setDay(i);
				dayInfo.setInMonth(true);

				// Only the real current date is flagged as today, and only when the shown month is
				// the current one.
				if((year==dataYear) && (month==dataMonth) && (date==i)){
					dayInfo.setToday(true);
				}
				
				mDayList.add(dayInfo);
			}
	
			// Trailing cells fill the grid to 42: a start of 4 and a 30-day month give 3 + 30
			// cells, so 9 days of the next month follow.
			for (int i = 1; i < 42 - (mStartOfMonth + lastDayOfCurrentMonth - 1) + 1; i++) {
				DayInfo dayInfo = new DayInfo();
				dayInfo.setDay(i);
				dayInfo.setInMonth(false);
				mDayList.add(dayInfo);
			}
		}

		mCalendarAdapter.notifyDataSetChanged();
	}
	
	private void moveLastMonth() {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(mDate);
		// The new date is the 1st of the adjacent month, keeping the time of day.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, -1);
		setDate(calendar.getTime());
	}

	private void moveNextMonth() {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(mDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		setDate(calendar.getTime());
	}

	private void presentSearchTimeActivity() {
		Intent intent = new Intent(this, SearchTimeActivity.class);

		intent.putExtra("DeviceIndex", mDeviceIndex);
		intent.putExtra("TargetDate", (int)(mDate.getTime() / 1000));
		startActivityForResult(intent, SearchTimeCode);
	}
	
	
	//
	// OnItemClickListner
	//
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Cancel connection alert
		if( mTryToAccessAlert != null) {
			if( mTryToAccessAlert.isShowing()) mTryToAccessAlert.dismiss();
		}

		// On Item Click
		DayInfo dayInfo = mDayList.get(position);

		if (dayInfo.getEvent() != DayInfo.Event.None) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mDate);
			// Only the day changes, so mDate's month and year are kept; the milliseconds left over
			// are dropped when setDate stores whole seconds.
			calendar.set(Calendar.DAY_OF_MONTH, dayInfo.getDay());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			setDate(calendar.getTime());
			presentSearchTimeActivity();
		}
	}


	//
	// View.OnClickListener
	//
	@Override
	public void onClick(View v) {
		// Cancel connection alert
		if( mTryToAccessAlert != null) {
			if( mTryToAccessAlert.isShowing()) mTryToAccessAlert.dismiss();
		}

		// On Button Click
		if (v.getId() == R.id.last) {
			// The date moves first so that the rebuilt grid and the restarted search both use the
			// new month.
			moveLastMonth();
			
			resetCalendar();
			restartDeviceSearch();
		} else if (v.getId() == R.id.next) {
			moveNextMonth();

			resetCalendar();
			restartDeviceSearch();
		}
	}


	//
	// DeviceSearch.Callback
	//
	public void searchConnected(DeviceSearch search) {
		//nothing
	}

	public void searchClosed(DeviceSearch search) {
		// close alert
		this.runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				if (mTryToAccessAlert != null) {
					if (mTryToAccessAlert.isShowing()) mTryToAccessAlert.dismiss();
					// Once nulled, later restarts in this activity show no progress alert.
					mTryToAccessAlert = null;
				}
				mCalendarAdapter.notifyDataSetChanged();
			}
		});
	}

	public void searchEventFound(DeviceSearch search, int day, Event event) {
		synchronized(mDayList) {
			// Day 1 sits at index mStartOfMonth - 1, so day d sits at mStartOfMonth + d - 2; with
			// a start of 4, day 10 is cell 12. The colour appears when searchClosed refreshes the
			// adapter.
			DayInfo dayInfo = mDayList.get(mStartOfMonth + day - 2);
			Event.EventType type = event.getHighestType();
	
			// Event types other than these three leave the cell's mark unchanged.
			if (type == Event.EventType.Alarm)
				dayInfo.setEvent(DayInfo.Event.Red);
			else if (type == Event.EventType.Motion)
				dayInfo.setEvent(DayInfo.Event.Green);
			else if (type == Event.EventType.Normal)
				dayInfo.setEvent(DayInfo.Event.Yellow);
		}
	}

	public void searchErrorOccured(final DeviceSearch search, final int error) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mTryToAccessAlert != null && mTryToAccessAlert.isShowing())
					mTryToAccessAlert.dismiss();
				mConnectionErrorAlert.show();
			}
		});
	}
	
	
	//
	// Overrides
	//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result but RetCodeCancel adopts the returned date, passes RetCodeOk with the updated
		// intent back to the caller, and closes this calendar too.
		if (requestCode == SearchTimeCode && resultCode != MobileCMSLib.RetCodeCancel) {
			int timestamp = data.getIntExtra("TargetDate", 0);
			setDate(new Date((long)(timestamp) * 1000));
			setResult(MobileCMSLib.RetCodeOk, mIntent);
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		if( mTryToAccessAlert != null) {
			if( mTryToAccessAlert.isShowing()) mTryToAccessAlert.dismiss();	
			mTryToAccessAlert = null;
		}
		// The error alert is dismissed before the search is terminated and the activity is torn
		// down.
		mConnectionErrorAlert.dismiss();
		mConnectionErrorAlert = null;
		mDeviceSearch.terminate();					
		super.onDestroy();
	}	
}
