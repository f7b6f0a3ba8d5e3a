package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorActivityTest {
	private final List<DvrStandIn> mDvrs = new ArrayList<>();
	private final List<ActivityController<DeviceMonitorActivity>> mMonitors = new ArrayList<>();
	/**
	 * Event clock for the built touches, advanced 20 ms per event and a further 100 ms between
	 * taps.
	 */
	private long mTime = SystemClock.uptimeMillis();

	@After
	public void close() {
		for (ActivityController<DeviceMonitorActivity> monitor : mMonitors)
			monitor.pause().stop().destroy();
		for (DvrStandIn dvr : mDvrs)
			dvr.stop();
	}

	/** A stand-in DVR on that port and a stored device of that many channels that uses it. */
	private DvrStandIn dvr(int port, int channels, String... options) throws Exception {
		Device device = storeDevice("DVR" + port, port, "admin");
		device.mChannelCount = channels;
		new DeviceList(RuntimeEnvironment.getApplication()).updateDevice(device);
		DvrStandIn dvr = TestSupport.dvr(port, options);
		mDvrs.add(dvr);
		return dvr;
	}

	/** Opens the monitor as a tap on the device list does. */
	private ActivityController<DeviceMonitorActivity> open(int index) {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		shadowOf((ListView)list.findViewById(android.R.id.list)).performItemClick(index);
		// The monitor gets the very intent the list started, carrying that row's DeviceIndex.
		ActivityController<DeviceMonitorActivity> monitor = Robolectric.buildActivity(DeviceMonitorActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		mMonitors.add(monitor);
		return monitor;
	}

	private static MonitorScreenView screen(DeviceMonitorActivity monitor) {
		return monitor.findViewById(R.id.screenview);
	}

	/** The texts the screen draws, each with its position. */
	static List<ShadowCanvas.TextHistoryEvent> texts(MonitorScreenView screen) {
		// Drawn into a throwaway bitmap canvas so the canvas shadow records each text drawn with
		// its coordinates.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		screen.draw(canvas);
		ShadowCanvas drawn = Shadow.extract(canvas);
		List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			texts.add(drawn.getDrawnTextEvent(i));
		return texts;
	}

	/** Cell by cell, the channel number of the OSD label drawn in it, "-" for a cell without picture. */
	private static String cells(MonitorScreenView screen) {
		// n = ordinal + 1 gives n by n cells, so layout ordinal 0 is one cell, 1 is 2x2, and so
		// on.
		int n = screen.getLayout().ordinal() + 1;
		String[] cells = new String[n * n];
		Arrays.fill(cells, "-");
		// The row is y * n / height and the column is x * n / width; for example, in 2x2 on an 800
		// by 600 screen, a label at (500, 100) lands in row 0, column 1, which is cell 1, and
		// records the text before the colon.
		for (ShadowCanvas.TextHistoryEvent text : texts(screen))
			if (text.text.contains(":Camera"))
				cells[(int)(text.y * n / screen.getHeight()) * n + (int)(text.x * n / screen.getWidth())] = text.text.split(":")[0];
		return String.join(" ", cells);
	}

	private static void showsCells(MonitorScreenView screen, String cells) {
		// Labels appear only once video arrives, so the layout string is polled until it matches.
		waitUntil(() -> cells.equals(cells(screen)));
	}

	/** One finger per x, y pair. */
	private void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, and pointer i gets id i.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		mTime += 20;
		// Down time equals event time; meta and button state are 0, x and y precision 1, and
		// device id, edge flags, source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime, action, n, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(View view, int count, float x, float y) {
		for (int i = 0; i < count; i++) {
			touch(view, MotionEvent.ACTION_DOWN, x, y);
			touch(view, MotionEvent.ACTION_UP, x, y);
			// Taps about 100 ms apart fall inside the double-tap window; the 500 ms idle at the
			// end lets a single tap's timeout fire.
			mTime += 100;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void swipe(View view, boolean left) {
		// from + to equals the width, so a left swipe runs from 80% to 20% and a right one from
		// 20% to 80%; width 1000 gives 800, 500, 200 for a left swipe.
		float from = view.getWidth() * (left ? 0.8f : 0.2f), to = view.getWidth() - from, y = view.getHeight() / 2;
		touch(view, MotionEvent.ACTION_DOWN, from, y);
		touch(view, MotionEvent.ACTION_MOVE, (from + to) / 2, y);
		touch(view, MotionEvent.ACTION_UP, to, y);
	}

	/** Two fingers on a horizontal line, their distance going from one span to the other. */
	private void pinch(View view, int from, int to) {
		float c = view.getWidth() / 2, y = view.getHeight() / 2;
		touch(view, MotionEvent.ACTION_DOWN, c - from / 2, y);
		// The second finger's down action carries pointer index 1 in its index bits.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - from / 2, y, c + from / 2, y);
		// Steps of 20 pixels toward the target; to - from must be a multiple of 20 or the loop
		// never ends, as holds for 200 to 400 and 400 to 180.
		for (int span = from; span != to; span += Integer.signum(to - from) * 20)
			touch(view, MotionEvent.ACTION_MOVE, c - span / 2, y, c + span / 2, y);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - to / 2, y, c + to / 2, y);
		touch(view, MotionEvent.ACTION_UP, c - to / 2, y);
		// Lets main-looper work queued by the gesture run before the view's size or position is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void showsLiveVideoInTheLayoutOfTheChannelCount() throws Exception {
		dvr(17100, 4, "--channels", "16");
		dvr(17101, 8, "--channels", "16");
		dvr(17102, 16, "--channels", "16");
		showsCells(screen(open(0).get()), "1 2 3 4");
		showsCells(screen(open(1).get()), "1 2 3 4 5 6 7 8 9");
		showsCells(screen(open(2).get()), "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16");
	}

	@Test
	public void toolbarSwitchesTheLayout() throws Exception {
		dvr(17103, 8, "--channels", "8");
		DeviceMonitorActivity monitor = open(0).get();
		showsCells(screen(monitor), "1 2 3 4 5 6 7 8 -");
		// With eight channels the 4x4 choice is hidden, and the 3x3 page leaves its last cell
		// empty.
		assertEquals(View.GONE, monitor.findViewById(R.id.four_by_four).getVisibility());
		monitor.findViewById(R.id.two_by_two).performClick();
		showsCells(screen(monitor), "1 2 3 4");
		monitor.findViewById(R.id.fullsize).performClick();
		showsCells(screen(monitor), "1");
	}

	@Test
	public void swipesPageThroughTheChannels() throws Exception {
		dvr(17104, 8, "--channels", "8");
		DeviceMonitorActivity monitor = open(0).get();
		monitor.findViewById(R.id.two_by_two).performClick();
		showsCells(screen(monitor), "1 2 3 4");
		// A swipe with the finger moving right goes to the next page, and swiping past the last
		// page wraps to the first.
		swipe(screen(monitor), false);
		showsCells(screen(monitor), "5 6 7 8");
		swipe(screen(monitor), false);
		showsCells(screen(monitor), "1 2 3 4");
	}

	@Test
	public void pagingStaysWithinTheChannelCount() throws Exception {
		dvr(17105, 16, "--channels", "16");
		DeviceMonitorActivity monitor = open(0).get();
		MonitorScreenView screen = screen(monitor);
		monitor.findViewById(R.id.three_by_three).performClick();
		// The last 3x3 page over sixteen channels is 8 to 16, which fills all nine cells; going
		// back from the first page reaches it too.
		swipe(screen, false);
		showsCells(screen, "8 9 10 11 12 13 14 15 16");
		swipe(screen, false);
		showsCells(screen, "1 2 3 4 5 6 7 8 9");
		swipe(screen, true);
		showsCells(screen, "8 9 10 11 12 13 14 15 16");
		// Switching to 2x2 from that page shows channels 9 to 12.
		monitor.findViewById(R.id.two_by_two).performClick();
		showsCells(screen, "9 10 11 12");
		monitor.findViewById(R.id.fullsize).performClick();
		swipe(screen, true);
		showsCells(screen, "9");
	}

	@Test
	public void doubleTapShowsOneChannelAndGoesBack() throws Exception {
		dvr(17106, 4);
		MonitorScreenView screen = screen(open(0).get());
		showsCells(screen, "1 2 3 4");
		// A double tap in the bottom-right 2x2 cell shows channel 4 alone; swiping on from 4 of 4
		// wraps to 1, and a second double tap restores 2x2 starting there.
		tap(screen, 2, screen.getWidth() * 3 / 4, screen.getHeight() * 3 / 4);
		showsCells(screen, "4");
		swipe(screen, false);
		showsCells(screen, "1");
		tap(screen, 2, 10, 10);
		showsCells(screen, "1 2 3 4");
	}

	@Test
	public void doubleTapInAPickedFullLayoutStaysFull() throws Exception {
		dvr(17120, 4);
		DeviceMonitorActivity monitor = open(0).get();
		MonitorScreenView screen = screen(monitor);
		// When full size was picked from the toolbar, a double tap keeps it and the button stays
		// selected.
		monitor.findViewById(R.id.fullsize).performClick();
		showsCells(screen, "1");
		tap(screen, 2, 10, 10);
		showsCells(screen, "1");
		assertTrue(monitor.findViewById(R.id.fullsize).isSelected());
		monitor.findViewById(R.id.two_by_two).performClick();
		showsCells(screen, "1 2 3 4");
	}

	@Test
	public void osdShowsAndHidesChannelStatusAndTime() throws Exception {
		dvr(17107, 4);
		DeviceMonitorActivity monitor = open(0).get();
		MonitorScreenView screen = screen(monitor);
		showsCells(screen, "1 2 3 4");
		List<String> shown = new ArrayList<>();
		texts(screen).forEach(text -> shown.add(text.text));
		// Labels read "channel:title"; REC and a clock with an optional AM or PM are drawn too.
		assertTrue(shown.contains("1:Camera 1") && shown.contains("REC"));
		assertTrue(shown.stream().anyMatch(text -> text.matches("\\d\\d:\\d\\d:\\d\\d(AM|PM)?")));
		// The OSD button hides every text, and a second press restores the same cells.
		monitor.findViewById(R.id.osd).performClick();
		assertTrue(texts(screen).isEmpty());
		monitor.findViewById(R.id.osd).performClick();
		assertEquals("1 2 3 4", cells(screen));
	}

	@Test
	public void captureSavesAJpegAndOffersToShareIt() throws Exception {
		// Robolectric's media player shadow needs info for each data source; this provider answers
		// every one with a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		dvr(17108, 4);
		DeviceMonitorActivity monitor = open(0).get();
		showsCells(screen(monitor), "1 2 3 4");
		monitor.findViewById(R.id.capture).performClick();
		Intent chooser = shadowOf(monitor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared stream's URI text is used directly as a file path here.
		File file = new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
		assertEquals("DVR Capture", file.getParentFile().getName());
		assertTrue(file.getName().endsWith(".jpg") && file.length() > 0);
		// The toast names the folder and the file.
		assertEquals("DVR Capture/" + file.getName(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullScreenHidesTheBarsUntilATap() throws Exception {
		dvr(17109, 4);
		DeviceMonitorActivity monitor = open(0).get();
		int[] bars = { R.id.layouttool, R.id.actionbar, R.id.horizontalScrollView1 };
		// Full screen hides the three bars and sets the window's full-screen flag; a single tap
		// undoes both.
		monitor.findViewById(R.id.fullscreen).performClick();
		for (int bar : bars)
			assertEquals(View.GONE, monitor.findViewById(bar).getVisibility());
		assertTrue((monitor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		tap(screen(monitor), 1, 10, 10);
		for (int bar : bars)
			assertEquals(View.VISIBLE, monitor.findViewById(bar).getVisibility());
		assertEquals(0, monitor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void pinchZoomsAndADragPans() throws Exception {
		dvr(17110, 4);
		MonitorScreenView screen = screen(open(0).get());
		int width = screen.getWidth();
		// Spreading the fingers from 200 to 400 px widens the view, and a 30 px drag to the right
		// then moves its left edge right.
		pinch(screen, 200, 400);
		assertTrue(screen.getWidth() > width);
		int left = screen.getLeft();
		touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
		touch(screen, MotionEvent.ACTION_MOVE, 130, 100);
		touch(screen, MotionEvent.ACTION_UP, 130, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(screen.getLeft() > left);
		// Two inward pinches would shrink the view past its start, yet the width ends exactly
		// where it began.
		pinch(screen, 400, 180);
		pinch(screen, 400, 180);
		assertEquals(width, screen.getWidth());
	}

	@Test
	public void thumbnailSwitchesToThatDevice() throws Exception {
		DvrStandIn shop = dvr(17111, 4);
		dvr(17112, 4, "--title", "Home");
		DeviceMonitorActivity monitor = open(0).get();
		DeviceThumbnailListView thumbnails = monitor.findViewById(R.id.thumbnails);
		// The first device's stream is open before switching.
		waitUntil(() -> shop.openStreams.get() == 1);
		assertEquals(2, thumbnails.getChildCount());
		thumbnails.getChildAt(1).performClick();
		waitUntil(() -> texts(screen(monitor)).stream().anyMatch(text -> text.text.equals("1:Home 1")));
		assertEquals(1, thumbnails.getSelectedIndex());
		waitUntil(() -> shop.openStreams.get() == 0);
	}

	@Test
	public void audioReachesTheSpeakerInOneChannelLayout() throws Exception {
		dvr(17113, 4);
		DeviceMonitorActivity monitor = open(0).get();
		AtomicInteger samples = new AtomicInteger();
		// mAudioStreamer is replaced through reflection with a subclass that only counts the
		// samples it is fed.
		Field streamer = DeviceMonitorActivity.class.getDeclaredField("mAudioStreamer");
		streamer.setAccessible(true);
		streamer.set(monitor, new AudioStreamer() {
			@Override
			public void feedPackets(short[] packet) {
				samples.addAndGet(packet.length);
			}
		});
		MonitorScreenView screen = screen(monitor);
		showsCells(screen, "1 2 3 4");
		// No samples may arrive during 1.2 s of the four-channel layout.
		Thread.sleep(1200);
		assertEquals(0, samples.get());
		tap(screen, 2, 10, 10);
		// After a double tap down to one channel, at least 8000 samples must reach the streamer.
		waitUntil(() -> samples.get() >= 8000);
	}

	@Test
	public void leavingTheScreenStopsTheStream() throws Exception {
		DvrStandIn dvr = dvr(17114, 4);
		ActivityController<DeviceMonitorActivity> monitor = open(0);
		waitUntil(() -> dvr.openStreams.get() == 1);
		// This test tears the monitor down itself, so it is dropped from the list that close
		// walks.
		mMonitors.remove(monitor);
		Field streamer = DeviceMonitorActivity.class.getDeclaredField("mAudioStreamer"), track = AudioStreamer.class.getDeclaredField("mTrack");
		streamer.setAccessible(true);
		track.setAccessible(true);
		// The AudioTrack is read before teardown so its state can be checked as uninitialized
		// after destroy.
		AudioTrack speaker = (AudioTrack)track.get(streamer.get(monitor.get()));
		monitor.pause();
		waitUntil(() -> dvr.openStreams.get() == 0);
		monitor.stop().destroy();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.getState());
	}

	@Test
	public void aDvrThatIsDownOrBusyLeavesTheScreenEmpty() throws Exception {
		storeDevice("Down", 17115, "admin");
		dvr(17116, 4, "--clients", "0");
		for (int i = 0; i < 2; i++) {
			DeviceMonitorActivity monitor = open(i).get();
			Thread.sleep(1200);
			shadowOf(Looper.getMainLooper()).idle();
			// Neither case draws a picture or closes the screen.
			assertEquals("- - - -", cells(screen(monitor)));
			assertFalse(monitor.isFinishing());
		}
	}

	@Test
	public void ptzPadSendsTheDirectionThenItsStopForTheShownChannel() throws Exception {
		DvrStandIn dvr = dvr(17117, 4);
		Device device = new DeviceList(RuntimeEnvironment.getApplication()).deviceAtIndex(0);
		device.mSerial = ""; // a serial the DVR left empty
		new DeviceList(RuntimeEnvironment.getApplication()).updateDevice(device);
		DeviceMonitorActivity monitor = open(0).get();
		MonitorScreenView screen = screen(monitor);
		View pad = monitor.findViewById(R.id.ptzcontrol), up = pad.findViewById(R.id.up);
		showsCells(screen, "1 2 3 4");
		// In the four-channel layout the PTZ button leaves the pad hidden; the pad opens only once
		// a single channel is shown.
		monitor.findViewById(R.id.ptz).performClick();
		assertEquals(View.GONE, pad.getVisibility());
		// A double tap in the top-right 2x2 cell shows channel 2.
		tap(screen, 2, screen.getWidth() * 3 / 4, 10);
		showsCells(screen, "2");
		monitor.findViewById(R.id.ptz).performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());

		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitUntil(() -> dvr.ptzLog.contains("1 Up 3"));
		touch(up, MotionEvent.ACTION_UP, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitUntil(() -> dvr.ptzLog.equals(Arrays.asList("1 Up 3", "1 UpStop 0", "1 UpStop 0")));
		// With the pad open, a swipe does not change the channel.
		swipe(screen, false);
		Thread.sleep(600);
		showsCells(screen, "2");
	}

	@Test
	public void talkPushesTheMicrophoneToADvrThatTakesIt() throws Exception {
		DvrStandIn dvr = dvr(17118, 4);
		dvr(17119, 4, "--no-talk");
		View talk = open(0).get().findViewById(R.id.btn_2wayaudio);
		waitUntil(() -> talk.getVisibility() == View.VISIBLE);
		touch(talk, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals("Talk", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> dvr.talkBytes.get() > 0);
		touch(talk, MotionEvent.ACTION_UP, 5, 5);
		assertEquals("Stop", ShadowToast.getTextOfLatestToast());
		// A cancel ends talk just as a release does.
		touch(talk, MotionEvent.ACTION_DOWN, 5, 5);
		touch(talk, MotionEvent.ACTION_CANCEL, 5, 5); // a parent took the gesture
		assertEquals("Stop", ShadowToast.getTextOfLatestToast());

		View other = open(1).get().findViewById(R.id.btn_2wayaudio);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, other.getVisibility());
	}
}
