/*
 * Checks DeviceListActivity's rows, its menu and context-menu actions, and its delete
 * confirmation, over devices inserted straight into the store beforehand. contextItem fakes a
 * context-menu item carrying the tapped row's position. rowText renders one row through the
 * adapter to read a text view.
 */
package com.branotro.MobileCMSLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branotro.MobileCMSLib.VirtualDeviceInfo.VirtualDeviceInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The target view is null; only the position and id, both set to the row index,
				// carry the row.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	static String rowText(ListView list, int position, int id) {
		// Asks the adapter for a fresh row view with no view to reuse, so the text is whatever the
		// adapter binds for that position.
		return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listsStoredDevicesAndOpensTheirScreens() {
		DeviceList store = new DeviceList(RuntimeEnvironment.getApplication());
		store.insertDevice(TestSupport.device("Shop", "127.0.0.1:7060"));
		Device virtual = TestSupport.device("Both", "");
		// Marked virtual, so the list tags it and edits it with the virtual-device screen.
		virtual.mVirtualDevice = true;
		store.insertDevice(virtual);

		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// A plain device's title carries the "(Google Cloud Message)" suffix, and a virtual one
		// carries "(Virtual Device)".
		assertEquals("Shop(Google Cloud Message)", rowText(list, 0, R.id.device_list_title));
		assertEquals("127.0.0.1:7060", rowText(list, 0, R.id.device_list_detail));
		assertEquals("Both(Virtual Device)", rowText(list, 1, R.id.device_list_title));

		// Options item 1 adds a device and item 2 adds a virtual device.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(DeviceInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(VirtualDeviceInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Context item 1 on row 1, the virtual device, opens the virtual-device editor with that
		// row's index.
		activity.onContextItemSelected(contextItem(1, 1));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(VirtualDeviceInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("DeviceIndex", -1));

		// Tapping a row opens the monitor for it with LandScapeMode false.
		shadowOf(list).performItemClick(0);
		Intent monitor = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceMonitorActivity.class.getName(), monitor.getComponent().getClassName());
		assertEquals(0, monitor.getIntExtra("DeviceIndex", -1));
		assertFalse(monitor.getBooleanExtra("LandScapeMode", true));
	}

	@Test
	public void deleteAfterConfirmRemovesTheDevice() {
		DeviceList store = new DeviceList(RuntimeEnvironment.getApplication());
		store.insertDevice(TestSupport.device("Shop", "127.0.0.1:7060"));
		store.insertDevice(TestSupport.device("Home", "127.0.0.2:7060"));

		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Context item 2 on row 0 asks first; only the dialog's positive button deletes.
		activity.onContextItemSelected(contextItem(2, 0));
		AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted on the main looper before the store and the list are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, store.count());
		assertEquals("Home", store.deviceAtIndex(0).mName);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Home(Google Cloud Message)", rowText(list, 0, R.id.device_list_title));
	}
}
