/*
 * Checks the recording search path: a month calendar that marks days with recordings, an hour grid
 * with preview thumbnails for a chosen day, and a monitor that plays back from the picked time.
 * Each screen is built with a device index and a TargetDate in seconds. Each returns the picked
 * TargetDate as a result with code 1, which the screen before it passes on in turn. The helpers
 * read what is shown through adapter items, the resource a bitmap came from, and the texts drawn
 * on a canvas. The recordings the DvrStandIn serves fix which days and hours carry which marker or
 * colour.
 */
package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import dvr.DvrStandIn;

/** Recordings of the stand-in (stubs/dvr/recordings.txt): day 3 normal, 10 normal and motion, 17 alarm and motion. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Set once when the class loads, so every test judges the current month and today against the
	 * same moment.
	 */
	private static final Calendar NOW = Calendar.getInstance();

	private static long epoch(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months count from 0, so month - 1 maps 1..12 onto Calendar's months; clear()
		// first drops the current seconds and milliseconds, so equal arguments always give equal
		// seconds.
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis() / 1000;
	}

	private static Intent intent(Class<?> activity, int deviceIndex, long date) {
		// TargetDate travels as an int of seconds, so callers pass seconds and the long is
		// narrowed here.
		return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("DeviceIndex", deviceIndex).putExtra("TargetDate", (int)date);
	}

	private static GridView calendar(int deviceIndex, long date) {
		return Robolectric.buildActivity(SearchCalendarActivity.class, intent(SearchCalendarActivity.class, deviceIndex, date)).setup().get().findViewById(R.id.calendar);
	}

	private static DayInfo info(GridView grid, int position) {
		return (DayInfo)grid.getAdapter().getItem(position);
	}

	/** Position of that day of the shown month. */
	private static int cell(GridView grid, int day) {
		// The loop has no bound and relies on the day being in the shown month.
		for (int i = 0; ; i++)
			if (info(grid, i).isInMonth() && info(grid, i).getDay() == day)
				return i;
	}

	private static int resource(Drawable drawable) {
		// Gives the resource a shown bitmap was made from, or 0 when no drawable is set, which the
		// tests read as no marker; a non-bitmap drawable would fail the cast.
		return drawable == null ? 0 : shadowOf(((BitmapDrawable)drawable).getBitmap()).getCreatedFromResId();
	}

	private static View view(GridView grid, int position) {
		// A null convertView makes the adapter build a fresh view, so each call reflects the
		// adapter's current data.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static int marker(GridView grid, int day) {
		return resource(((ImageView)view(grid, cell(grid, day)).findViewById(R.id.event)).getDrawable());
	}

	private static String title(GridView grid) {
		return ((TextView)grid.getRootView().findViewById(R.id.title)).getText().toString();
	}

	/** The texts the view draws. */
	private static String shown(View view) {
		// Drawing into a bitmap of the view's size lets ShadowCanvas record every drawn text; the
		// texts are joined with | so callers can test them with contains.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas drawn = Shadow.extract(canvas);
		String texts = "";
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			texts += drawn.getDrawnTextEvent(i).text + "|";
		return texts;
	}

	/** Media time of the last frame the monitor got. */
	private static int time() {
		return DeviceMonitorActivity.gBeginTime;
	}

	@Test
	public void calendarColoursEventDaysPagesMonthsAndOpensADay() throws Exception {
		DvrStandIn dvr = dvr(17200);
		try {
			storeDevice("Shop", 17200, "admin");
			GridView grid = calendar(0, NOW.getTimeInMillis() / 1000);
			SearchCalendarActivity activity = (SearchCalendarActivity)grid.getContext();
			int year = NOW.get(Calendar.YEAR), month = NOW.get(Calendar.MONTH) + 1;
			// Pass 0 shows the current month, pass 1 the next one after Next, and pass 2 the
			// current one again after Last; month % 12 + 1 turns 12 into 1, and the title's year
			// is bumped in that case. The same days carry the same markers on every pass, while
			// today's highlight appears only in the current month.
			for (int pass = 0; pass < 3; pass++) {
				int shown = (pass == 1) ? month % 12 + 1 : month;
				assertEquals((pass == 1 && month == 12 ? year + 1 : year) + "/" + shown, title(grid));
				// Markers appear only after the month's recordings arrive, so the test waits for
				// day 17's before checking the others.
				waitUntil(() -> marker(grid, 17) != 0);
				// Following the recordings listed above: day 17 with alarm gets red, day 10 with
				// motion gets green, day 3 with only normal gets yellow, and day 5 gets none.
				assertEquals(R.drawable.cal_marker_red, marker(grid, 17));
				assertEquals(R.drawable.cal_marker_green, marker(grid, 10));
				assertEquals(R.drawable.cal_marker_yellow, marker(grid, 3));
				assertEquals(0, marker(grid, 5));
				int today = cell(grid, NOW.get(Calendar.DAY_OF_MONTH));
				assertEquals(pass == 1 ? 0 : R.drawable.bg_calendar_day_highlight, resource(view(grid, today).getBackground()));
				if (pass < 2)
					activity.findViewById(pass == 0 ? R.id.next : R.id.last).performClick();
			}

			// A day without recordings starts nothing; day 10 starts SearchTimeActivity with that
			// day's midnight in seconds.
			grid.performItemClick(null, cell(grid, 5), 0);
			assertNull(shadowOf(activity).getNextStartedActivity());
			grid.performItemClick(null, cell(grid, 10), 0);
			Intent search = shadowOf(activity).getNextStartedActivity();
			assertEquals(SearchTimeActivity.class.getName(), search.getComponent().getClassName());
			assertEquals(epoch(year, month, 10, 0, 0), search.getIntExtra("TargetDate", 0));

			// A result from SearchTimeActivity is passed straight through: the calendar finishes
			// with the same code and TargetDate.
			shadowOf(activity).receiveResult(search, 1, new Intent().putExtra("TargetDate", 1234567));
			assertTrue(activity.isFinishing());
			assertEquals(1, shadowOf(activity).getResultCode());
			assertEquals(1234567, shadowOf(activity).getResultIntent().getIntExtra("TargetDate", 0));
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void searchTimeColoursTheHoursAndPicksAPreviewTime() throws Exception {
		DvrStandIn dvr = dvr(17200);
		try {
			storeDevice("Shop", 17200, "admin");
			long day = epoch(NOW.get(Calendar.YEAR), NOW.get(Calendar.MONTH) + 1, 10, 0, 0);
			SearchTimeActivity activity = Robolectric.buildActivity(SearchTimeActivity.class, intent(SearchTimeActivity.class, 0, day)).setup().get();
			GridView hours = activity.findViewById(R.id.hours), previews = activity.findViewById(R.id.grid);
			// Hour cells are coloured only after the day's recordings arrive, so the test waits on
			// hour 9 before comparing hours 7 and 12 with their own colours.
			waitUntil(() -> ((ColorDrawable)view(hours, 9).getBackground()).getColor() == 0xFF40B040);
			assertEquals(0xFFE0C020, ((ColorDrawable)view(hours, 7).getBackground()).getColor());
			assertEquals(0xFFDDDDDD, ((ColorDrawable)view(hours, 12).getBackground()).getColor());

			// Clicking hour 9 fills three previews at i * 20 minutes, 09:00, 09:20 and 09:40; the
			// wait is on the last one, so all three have left no_thumbnail.
			hours.performItemClick(null, 9, 0);
			waitUntil(() -> resource(((ImageView)view(previews, 2).findViewById(R.id.thumb)).getDrawable()) != R.drawable.no_thumbnail);
			for (int i = 0; i < 3; i++) {
				View cell = view(previews, i);
				assertEquals(String.format("09:%02d", i * 20), ((TextView)cell.findViewById(R.id.time)).getText().toString());
				Bitmap picture = ((BitmapDrawable)((ImageView)cell.findViewById(R.id.thumb)).getDrawable()).getBitmap();
				assertEquals(Color.WHITE, picture.getPixel(1, 60)); // the stand-in's seconds bar at second 0
			}
			VideoFrame wide = new VideoFrame(); // wider than a preview: its top left part is shown
			wide.mWidth = 1280;
			wide.mHeight = 2;
			wide.mPixbuf = new int[2560];
			// Row 0 stays 0 and row 1, indices 1280 to 2559, is red; drawPreview at 09:00 replaces
			// thumbnail 0, whose pixel (0,1) must then be red.
			Arrays.fill(wide.mPixbuf, 1280, 2560, Color.RED);
			((PreviewToolView)activity.findViewById(R.id.preview)).drawPreview(wide, new Date((day + 9 * 3600) * 1000), "");
			assertEquals(Color.RED, ((BitmapDrawable)((ImageView)view(previews, 0).findViewById(R.id.thumb)).getDrawable()).getBitmap().getPixel(0, 1));

			previews.performItemClick(null, 1, 0);
			assertTrue(activity.isFinishing());
			assertEquals(1, shadowOf(activity).getResultCode());
			// Preview 1 is 09:20, so the result is midnight plus 9 * 3600 + 20 * 60 = 33600
			// seconds.
			assertEquals(day + 9 * 3600 + 20 * 60, shadowOf(activity).getResultIntent().getIntExtra("TargetDate", 0));
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void monthGridPutsEachDayUnderItsWeekdayWithItsEvent() throws Exception {
		DvrStandIn dvr = dvr(17200);
		try {
			storeDevice("Shop", 17200, "admin");
			// January 2023 begins on a Sunday: a whole leading week (Dec 25..31), then Feb 1..4.
			GridView january = calendar(0, epoch(2023, 1, 15, 12, 0));
			// February 2024 begins on a Thursday and has 29 days: Jan 28..31 lead, Mar 1..9 trail.
			GridView february = calendar(0, epoch(2024, 2, 10, 12, 0));
			waitUntil(() -> marker(january, 17) != 0 && marker(february, 17) != 0);
			// Both months fill 42 cells, six rows of seven, padded with days of the neighbouring
			// months.
			assertEquals(42, january.getCount());
			assertEquals(42, february.getCount());
			// Worked through February: day 1 at 4 puts day 29 at 4 + 28 = 32, leaving 42 - 33 = 9
			// trailing days, so the last cell shows 9.
			assertEquals(7, cell(january, 1));
			assertEquals(4, cell(february, 1));
			assertEquals(32, cell(february, 29));
			assertEquals(25, info(january, 0).getDay());
			assertEquals(28, info(february, 0).getDay());
			assertEquals(4, info(january, 41).getDay());
			assertEquals(9, info(february, 41).getDay());
			assertFalse(info(february, 41).isInMonth() || info(february, 0).isInMonth());
			// The column is position % 7, with Sunday in column 0 because Calendar.SUNDAY is 1;
			// January's day 17 sits at 7 + 16 = 23, and 23 % 7 = 2, Tuesday's column.
			assertEquals(Calendar.TUESDAY - 1, cell(january, 17) % 7);
			assertEquals(Calendar.SATURDAY - 1, cell(february, 17) % 7);
			assertEquals(R.drawable.cal_marker_red, marker(february, 17));
			assertEquals(R.drawable.cal_marker_green, marker(january, 10));
			for (int i = 0; i < 42; i++)
				assertFalse(info(january, i).isToday() || info(february, i).isToday());
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void aDvrThatIsDownOrRefusesGivesTheFailureAlert() throws Exception {
		// No DvrStandIn is started for port 17219, so the query fails and no marker is set; the
		// second device, index 1, reaches the DVR as guest and gets the same alert.
		storeDevice("Down", 17219, "admin");
		GridView down = calendar(0, NOW.getTimeInMillis() / 1000);
		waitForAlert("Failed to access the DVR.");
		assertEquals(0, marker(down, 17));

		DvrStandIn dvr = dvr(17200);
		try {
			storeDevice("Guest", 17200, "guest");
			calendar(1, NOW.getTimeInMillis() / 1000);
			waitForAlert("Failed to access the DVR.");
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void aPickedTimePlaysBackUnderTheControlsAndCloseGoesLive() throws Exception {
		DvrStandIn dvr = dvr(17201, "--channels", "1");
		ActivityController<DeviceMonitorActivity> controller = null;
		try {
			storeDevice("Shop", 17201, "admin");
			controller = Robolectric.buildActivity(DeviceMonitorActivity.class, intent(DeviceMonitorActivity.class, 0, 0)).setup();
			DeviceMonitorActivity monitor = controller.get();
			View screen = monitor.findViewById(R.id.screenview), control = monitor.findViewById(R.id.playbackcontrol);
			monitor.findViewById(R.id.search).performClick();
			Intent search = shadowOf(monitor).getNextStartedActivity();
			assertEquals(SearchCalendarActivity.class.getName(), search.getComponent().getClassName());
			// From target SDK 30 on, the returning monitor is started, then gets the result, then is resumed.
			controller.pause().stop().restart();
			// The picked time is 09:20 on day 10 of the current month, one of the preview times
			// above.
			int picked = (int)epoch(NOW.get(Calendar.YEAR), NOW.get(Calendar.MONTH) + 1, 10, 9, 20);
			shadowOf(monitor).receiveResult(search, 1, new Intent().putExtra("TargetDate", picked));
			controller.resume();
			assertEquals("Playback", monitor.getTitle().toString());
			assertEquals(View.VISIBLE, control.getVisibility());
			// Playback must begin just after the picked time, at most 3 seconds past it, and show
			// the forward x1 indicator.
			waitUntil(() -> time() > picked && time() <= picked + 3 && shown(screen).contains(">> x1"));

			control.findViewById(R.id.forward).performClick();
			assertTrue(shown(screen).contains(">> x2"));
			// Counting starts at the first frame from one media second ahead; four media seconds
			// must then pass in under 3.5 s of wall time, which x1 would not allow.
			int from = time() + 1;
			waitUntil(() -> time() >= from);
			long start = System.currentTimeMillis();
			waitUntil(() -> time() >= from + 4);
			assertTrue(System.currentTimeMillis() - start < 3500); // 4 s at x1

			control.findViewById(R.id.pause).performClick();
			// The first sleep lets frames already under way arrive before the held time is read;
			// the second shows the time standing still.
			Thread.sleep(300);
			int held = time();
			Thread.sleep(1200);
			assertEquals(held, time());
			assertTrue(shown(screen).contains("PAUSE"));
			// While paused, each step moves the media time by exactly one second, forward and then
			// back, and the sleep checks that it stays there.
			for (int step : new int[] { R.id.forwardstep, R.id.rewindstep }) {
				int before = time();
				control.findViewById(step).performClick();
				waitUntil(() -> time() != before);
				Thread.sleep(1000);
				assertEquals(1, Math.abs(time() - before));
			}
			control.findViewById(R.id.play).performClick();
			int played = time();
			waitUntil(() -> time() > played + 1);
			control.findViewById(R.id.rewind).performClick();
			int back = time();
			// After Rewind the time must fall more than a second below where it was, with the
			// reverse x1 indicator drawn.
			waitUntil(() -> time() < back - 1 && shown(screen).contains("<< x1"));

			control.findViewById(R.id.close).performClick();
			assertEquals("Live", monitor.getTitle().toString());
			assertEquals(View.GONE, control.getVisibility());
			// Close returns to live view, whose frame times follow the wall clock to within 2
			// seconds.
			waitUntil(() -> Math.abs(time() - System.currentTimeMillis() / 1000) <= 2);
		} finally {
			if (controller != null)
				controller.pause().stop().destroy();
			dvr.stop();
		}
	}
}
