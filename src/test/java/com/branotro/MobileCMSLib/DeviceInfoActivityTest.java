package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
	private static void type(Activity activity, int id, String text) {
		((EditText)activity.findViewById(id)).setText(text);
	}

	private static void done(Activity activity, String alert) {
		activity.findViewById(R.id.done).performClick();
		waitForAlert(alert);
	}

	@Test
	public void addValidatesTheFieldsThenStoresWhatTheDvrReports() throws Exception {
		DvrStandIn dvr = dvr(17060, "--channels", "8", "--alarm-out", "2", "--serial", "Y1234");
		try {
			DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
			// Menu item 1 on the device list starts the add screen; its intent is used both to
			// build the activity and to hand the result back to the list.
			shadowOf(list).clickMenuItem(1);
			Intent add = shadowOf(list).getNextStartedActivity();
			DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class, add).setup().get();

			// Fields are checked in the order name, host, username, password, so each step fills
			// one field and expects the next field's alert.
			done(activity, "Please fill in the name of the DVR.");
			type(activity, R.id.device_info_name, "Shop");
			done(activity, "Please fill in the host address.");
			type(activity, R.id.device_info_host, "127.0.0.1:17060");
			done(activity, "Please fill in your username.");
			type(activity, R.id.device_info_username, "user");
			done(activity, "Please fill in your password.");
			type(activity, R.id.device_info_password, "user");
			activity.findViewById(R.id.done).performClick();
			waitUntil(activity::isFinishing);

			assertEquals(1, shadowOf(activity).getResultCode());
			Device stored = new DeviceList(activity).deviceAtIndex(0);
			assertEquals("Shop", stored.mName);
			assertEquals(8, stored.mChannelCount);
			assertEquals("Y1234", stored.mSerial);
			assertEquals("DVR-HTTP", stored.mModel);
			assertEquals(2, stored.mAlarmOutCount);
			assertEquals(1, stored.mLevelOfDeviceInformation);
			assertTrue(stored.mPrivilege.fgPB);
			// The "user" login's privileges: playback yes, PTZ and record stop no.
			assertTrue(!stored.mPrivilege.fgPTZ && !stored.mPrivilege.fgRecordStop);

			// Handing result code 1 to the list makes it show the new row.
			shadowOf(list).receiveResult(add, 1, null);
			assertEquals(1, ((ListView)list.findViewById(android.R.id.list)).getAdapter().getCount());
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void editUpdatesTheDeviceAndTellsWhyTheDvrRefused() throws Exception {
		DvrStandIn dvr = dvr(17060);
		DvrStandIn full = dvr(17061, "--clients", "0");
		try {
			storeDevice("Shop", 17060, "admin");
			Intent edit = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class).putExtra("DeviceIndex", 0);
			DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class, edit).setup().get();

			type(activity, R.id.device_info_password, "wrong");
			done(activity, "Invalid username or password.");
			type(activity, R.id.device_info_username, "guest");
			type(activity, R.id.device_info_password, "guest");
			done(activity, "The administrator password is required.\nPlease login as administrator then try again.");
			type(activity, R.id.device_info_username, "admin");
			type(activity, R.id.device_info_password, "admin");
			type(activity, R.id.device_info_host, "127.0.0.1:17061");
			done(activity, "Connection exceeds limits.\nTry again later.");
			type(activity, R.id.device_info_host, "127.0.0.1:17069");
			done(activity, "Failed to access the DVR.");

			type(activity, R.id.device_info_name, "Shop 2");
			type(activity, R.id.device_info_host, "127.0.0.1:17060");
			activity.findViewById(R.id.done).performClick();
			waitUntil(activity::isFinishing);

			DeviceList store = new DeviceList(activity);
			assertEquals(1, store.count());
			assertEquals("Shop 2", store.deviceAtIndex(0).mName);
			assertEquals(4, store.deviceAtIndex(0).mChannelCount);
		} finally {
			dvr.stop();
			full.stop();
		}
	}

	@Test
	public void aFrontendAsksWhichAttachedDeviceToStore() throws Exception {
		DvrStandIn dvr = dvr(17060, "--frontend");
		try {
			DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
			type(activity, R.id.device_info_name, "Car");
			type(activity, R.id.device_info_host, "127.0.0.1:17060");
			type(activity, R.id.device_info_username, "admin");
			type(activity, R.id.device_info_password, "admin");
			activity.findViewById(R.id.done).performClick();
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Choose the Device", shadowOf(choose).getTitle().toString());
			// Each item starts with the attached device's serial, which is what gets stored once
			// that item is clicked.
			assertEquals("F-CAR2,Rear", shadowOf(choose).getItems()[1].toString());
			shadowOf(choose).clickOnItem(1);
			waitUntil(activity::isFinishing);

			Device stored = new DeviceList(activity).deviceAtIndex(0);
			assertEquals("F-CAR2", stored.mSerial);
			assertEquals("CAR-DVR", stored.mModel);
			assertEquals(4, stored.mChannelCount);
		} finally {
			dvr.stop();
		}
	}
}
