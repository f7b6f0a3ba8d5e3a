package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
	private static DeviceControlActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("DeviceIndex", 0);
		return Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
	}

	private static boolean dialOn(View button) {
		// True only when the background bitmap came from control_arrow_on; the cast needs the
		// background to already be a BitmapDrawable, so tests wait for that first.
		return shadowOf(((BitmapDrawable)button.getBackground()).getBitmap()).getCreatedFromResId() == R.drawable.control_arrow_on;
	}

	@Test
	public void showsTheDvrStateAndTogglesIt() throws Exception {
		DvrStandIn dvr = dvr(17060);
		try {
			storeDevice("Shop", 17060, "admin");
			DeviceControlActivity activity = open();
			View record = activity.findViewById(R.id.record), schedule = activity.findViewById(R.id.schedule), alarm = activity.findViewById(R.id.alarm);
			// Dials are read only once the activity has set a bitmap background on them.
			waitUntil(() -> record.getBackground() instanceof BitmapDrawable);
			assertTrue(dialOn(record));
			assertFalse(dialOn(schedule) || dialOn(alarm));

			record.performClick();
			schedule.performClick();
			alarm.performClick();
			assertFalse(dvr.record);
			assertTrue(dvr.schedule && dvr.alarmActive);
			assertFalse(dialOn(record));
			assertTrue(dialOn(schedule) && dialOn(alarm));

			dvr.record = true;
			record.performClick();
			assertNull(ShadowToast.getLatestToast());
			assertFalse(dialOn(record));
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void refusalsAndMissingOutputsAreTold() throws Exception {
		DvrStandIn dvr = dvr(17060, "--alarm-out", "0");
		try {
			Device device = storeDevice("Shop", 17060, "user");
			// With schedule stop taken away, the schedule button is disabled while record stays
			// enabled.
			device.mPrivilege.fgScheduleStop = false;
			new DeviceList(RuntimeEnvironment.getApplication()).updateDevice(device);
			DeviceControlActivity activity = open();
			View record = activity.findViewById(R.id.record);
			waitUntil(() -> record.getBackground() instanceof BitmapDrawable);
			assertTrue(record.isEnabled());
			assertFalse(activity.findViewById(R.id.schedule).isEnabled());

			record.performClick();
			assertEquals("Failed to control the DVR.", ShadowToast.getTextOfLatestToast());
			assertTrue(dvr.record);
			activity.findViewById(R.id.alarm).performClick();
			assertEquals("Alarm Out can not be controlled!", ShadowToast.getTextOfLatestToast());

			// A guest login is refused outright: an alert asks for the administrator and the
			// screen finishes.
			device.mUsername = device.mPassword = "guest";
			new DeviceList(RuntimeEnvironment.getApplication()).updateDevice(device);
			DeviceControlActivity refused = open();
			waitForAlert("The administrator password is required.\nPlease login as administrator then try again.");
			assertTrue(refused.isFinishing());
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void anAnswerAfterTheScreenIsGoneShowsNothing() throws Exception {
		// A socket that accepts but never answers holds the status query open while the screen is
		// destroyed.
		ServerSocket silent = new ServerSocket(17061);
		storeDevice("Shop", 17061, "admin");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("DeviceIndex", 0);
		ActivityController<DeviceControlActivity> screen = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
		Socket query = silent.accept();
		screen.pause().stop().destroy();
		// Closing the accepted socket only now makes the query fail after the activity is gone.
		query.close();
		silent.close();
		// Polls up to 500 times at 20 ms each, 10 seconds in all, for the handler to hold message
		// 100, then runs it; no alert may result.
		for (int i = 0; i < 500 && !screen.get().mHandler.hasMessages(100); i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alertMessage());
	}
}
