/*
 * Tests the screen that builds a virtual device from channels of stored devices, and the monitor
 * that plays one. Each test first writes Device rows into the DeviceList store and opens
 * VirtualDeviceInfoActivity with the intent DeviceListActivity starts. It drives the rows and
 * channel dialogs by clicks, then reads back what Done stored or Cancel kept. The last test serves
 * two DvrStandIn instances and reads the labels drawn in each quarter of the monitor screen.
 */
package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branotro.MobileCMSLib.VirtualDeviceInfo.VirtualDeviceInfoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class VirtualDeviceInfoActivityTest {
	private static Device dvr(DeviceList store, String name, int channels) {
		Device device = device(name, "127.0.0.1:17300");
		device.mChannelCount = channels;
		store.insertDevice(device);
		return device;
	}

	private static TextView row(VirtualDeviceInfoActivity activity, int slot, int id) {
		// getChildAt takes the slot-th child view of the list, so slot must be a row that exists
		// as a view.
		return ((ViewGroup)activity.findViewById(R.id.virtual_device_info_list)).getChildAt(slot).findViewById(id);
	}

	/** Clicks the Add or Remove button of a row; Add then picks the given channel. */
	private static void click(VirtualDeviceInfoActivity activity, int slot, int pick) {
		row(activity, slot, R.id.view_virtual_device_info_item_add_or_remove).performClick();
		// A negative pick clicks nothing in a dialog, which is how a filled row is removed.
		if (pick >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
	}

	private static void assertElement(DeviceList store, Device virtual, int slot, Device device, int channel) {
		VirtualDeviceElement element = store.virtualDeviceAtIndex(virtual.mDevid, slot);
		assertEquals(device.mDevid, element.mRefDeviceID);
		assertEquals(channel, element.mDeviceChannel);
	}

	@Test
	public void addComposesChannelsOfTwoDevices() {
		DeviceList store = new DeviceList(RuntimeEnvironment.getApplication());
		Device shop = dvr(store, "Shop", 4);
		Device home = dvr(store, "Home", 8);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// The menu item with id 2 starts the add screen, and its intent is delivered below.
		shadowOf(list).clickMenuItem(2);
		Intent add = shadowOf(list).getNextStartedActivity();
		VirtualDeviceInfoActivity activity = Robolectric.buildActivity(VirtualDeviceInfoActivity.class, add).setup().get();

		activity.findViewById(R.id.virtual_device_info_done).performClick();
		waitForAlert("Please fill in the name of the DVR.");
		((EditText)activity.findViewById(R.id.viritual_device_info_list_title)).setText("Both");
		click(activity, 0, 1);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// There are 12 items, one per channel of the stored devices: Shop's 4 at 0 to 3, then
		// Home's 8, so item 6 is Home's third channel.
		assertEquals(12, items.length);
		assertEquals("Home – CH3", items[6].toString());
		click(activity, 1, 6);
		click(activity, 2, 0);
		// The slots then hold Shop CH2, Home CH3 and Shop CH1. Removing slot 0 moves the later
		// rows up, so slot 1 shows Shop CH1 as the virtual CH2.
		click(activity, 0, -1);
		assertEquals("CH2", row(activity, 1, R.id.virtual_device_info_item_title_channel).getText().toString());
		assertEquals("Shop – CH1", row(activity, 1, R.id.virtual_device_info_item_title_device).getText().toString());
		activity.findViewById(R.id.virtual_device_info_done).performClick();

		assertEquals(1, shadowOf(activity).getResultCode());
		// Index 2 because the new device is stored after Shop and Home. Stored channels are
		// zero-based, so Home CH3 is 2.
		Device virtual = store.deviceAtIndex(2);
		assertEquals(2, virtual.mChannelCount);
		assertElement(store, virtual, 0, home, 2);
		assertElement(store, virtual, 1, shop, 0);
		assertNull(store.virtualDeviceAtIndex(virtual.mDevid, 2));
		shadowOf(list).receiveResult(add, 1, null);
		assertEquals("Both(Virtual Device)", DeviceListActivityTest.rowText(list.findViewById(android.R.id.list), 2, R.id.device_list_title));
	}

	@Test
	public void editReplacesTheChannelsAndCancelKeepsThem() {
		DeviceList store = new DeviceList(RuntimeEnvironment.getApplication());
		Device shop = dvr(store, "Shop", 4);
		Device virtual = device("Both", "");
		virtual.mVirtualDevice = true;
		virtual.mChannelCount = 2;
		store.insertDevice(virtual);
		VirtualDeviceElement first = new VirtualDeviceElement(), second = new VirtualDeviceElement();
		// Both elements point at Shop, and the first keeps channel 0, shown as CH1.
		first.mRefDeviceID = second.mRefDeviceID = shop.mDevid;
		second.mDeviceChannel = 1;
		store.setVirtualDeviceElements(virtual.mDevid, Arrays.asList(first, second));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.onContextItemSelected(DeviceListActivityTest.contextItem(1, 1));
		Intent edit = shadowOf(list).getNextStartedActivity();

		VirtualDeviceInfoActivity activity = Robolectric.buildActivity(VirtualDeviceInfoActivity.class, edit).setup().get();
		assertEquals("Shop – CH2", row(activity, 1, R.id.virtual_device_info_item_title_device).getText().toString());
		click(activity, 0, -1);
		activity.findViewById(R.id.virtual_device_info_cancel).performClick();
		// Cancel after a removal answers 0 and leaves the stored elements as they were.
		assertEquals(0, shadowOf(activity).getResultCode());
		assertElement(store, virtual, 0, shop, 0);

		activity = Robolectric.buildActivity(VirtualDeviceInfoActivity.class, edit).setup().get();
		assertEquals("Both", ((EditText)activity.findViewById(R.id.viritual_device_info_list_title)).getText().toString());
		((EditText)activity.findViewById(R.id.viritual_device_info_list_title)).setText("Both 2");
		click(activity, 0, -1);
		click(activity, 0, -1);
		// Two removals empty the rows, then slot 0 gets Shop's item 3, stored as channel 3.
		click(activity, 0, 3);
		// Only Shop's 4 channels are offered, and the virtual device itself adds none.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		activity.findViewById(R.id.virtual_device_info_done).performClick();

		assertEquals(1, shadowOf(activity).getResultCode());
		// Still two devices: Done on an edit updates the virtual device in place.
		assertEquals(2, store.count());
		assertEquals("Both 2", store.deviceAtIndex(1).mName);
		assertEquals(1, store.deviceAtIndex(1).mChannelCount);
		assertElement(store, virtual, 0, shop, 3);
		assertNull(store.virtualDeviceAtIndex(virtual.mDevid, 1));
	}

	/** Opens the monitor of the list's device at that index and waits for these cells of its 2x2 layout. */
	private static ActivityController<DeviceMonitorActivity> showsCells(int index, String expected) {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		shadowOf((ListView)list.findViewById(android.R.id.list)).performItemClick(index);
		ActivityController<DeviceMonitorActivity> monitor = Robolectric.buildActivity(DeviceMonitorActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		MonitorScreenView screen = monitor.get().findViewById(R.id.screenview);
		String[] cells = new String[4];
		waitUntil(() -> {
			Arrays.fill(cells, "-");
			// Each poll resets the cells, then places every label of the form number, colon, text
			// by its position: row y*2/height and column x*2/width give cell row*2+column. So a
			// label at 0.7 of the width and 0.3 of the height lands in cell 1.
			DeviceMonitorActivityTest.texts(screen).stream().filter(text -> text.text.matches("\\d+:\\D.*")).forEach(text ->
				cells[(int)(text.y * 2 / screen.getHeight()) * 2 + (int)(text.x * 2 / screen.getWidth())] = text.text);
			return String.join(",", cells).equals(expected);
		});
		return monitor;
	}

	@Test
	public void monitorShowsTheChannelsLiveWithOneStreamPerDvr() throws Exception {
		// DvrStandIn sends each channel's title as the title plus its 1-based number, so Shop's
		// channel 1 arrives as Shop 2.
		DvrStandIn shop = TestSupport.dvr(17300, "--title", "Shop"), home = TestSupport.dvr(17301, "--title", "Home");
		try {
			Device[] devices = { storeDevice("Shop", 17300, "admin"), storeDevice("Home", 17301, "admin") };
			Device virtual = device("Both", "127.0.0.1:17300"); // its info is queried from there
			// Starts at 0, and the check below sees it raised to 1 once the monitor has run.
			virtual.mLevelOfDeviceInformation = 0;
			virtual.mVirtualDevice = true;
			virtual.mChannelCount = 3;
			DeviceList store = new DeviceList(RuntimeEnvironment.getApplication());
			store.insertDevice(virtual);
			List<VirtualDeviceElement> elements = new ArrayList<>();
			for (int slot = 0; slot < 3; slot++) {
				elements.add(new VirtualDeviceElement());
				elements.get(slot).mRefDeviceID = devices[slot % 2].mDevid;
				// Slots 0 to 2 take Shop channel 1, Home channel 0 and Shop channel 3, hence the
				// labels Shop 2, Home 1 and Shop 4 in the first three cells. Index 2 is Both,
				// after Shop and Home.
				elements.get(slot).mDeviceChannel = new int[] { 1, 0, 3 }[slot];
			}
			store.setVirtualDeviceElements(virtual.mDevid, elements);
			ActivityController<DeviceMonitorActivity> monitor = showsCells(2, "1:Shop 2,2:Home 1,3:Shop 4,-");
			// Both Shop slots are served by one stream, whose channel mask can carry several
			// channels.
			assertEquals(1, shop.openStreams.get());
			assertEquals(1, home.openStreams.get());
			assertEquals("Live", monitor.get().getTitle().toString());
			assertEquals(1, store.deviceAtIndex(2).mLevelOfDeviceInformation);
			assertFalse(monitor.get().isFinishing());
			monitor.pause().stop().destroy();

			// With Shop gone the list is Home, Both, so Both is at index 1. Home's label stays in
			// the second cell and Shop's cells are empty.
			store.deleteDevice(devices[0]); // its channels are left out
			showsCells(1, "-,2:Home 1,-,-").pause().stop().destroy();
		} finally {
			// Stopping in finally frees ports 17300 and 17301 even when an assertion fails.
			shop.stop();
			home.stop();
		}
	}
}
