package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branotro.MobileCMSLib.VirtualDeviceInfo.VirtualDeviceInfoActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VirtualDeviceInfoActivityTest {
	private static Device dvr(DeviceList store, String name, int channels) {
		Device device = device(name, "127.0.0.1:17300");
		device.mChannelCount = channels;
		store.insertDevice(device);
		return device;
	}

	private static TextView row(VirtualDeviceInfoActivity activity, int slot, int id) {
		return ((ViewGroup)activity.findViewById(R.id.virtual_device_info_list)).getChildAt(slot).findViewById(id);
	}

	/** Clicks the Add or Remove button of a row; Add then picks the given channel. */
	private static void click(VirtualDeviceInfoActivity activity, int slot, int pick) {
		row(activity, slot, R.id.view_virtual_device_info_item_add_or_remove).performClick();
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
		shadowOf(list).clickMenuItem(2);
		Intent add = shadowOf(list).getNextStartedActivity();
		VirtualDeviceInfoActivity activity = Robolectric.buildActivity(VirtualDeviceInfoActivity.class, add).setup().get();

		activity.findViewById(R.id.virtual_device_info_done).performClick();
		waitForAlert("Please fill in the name of the DVR.");
		((EditText)activity.findViewById(R.id.viritual_device_info_list_title)).setText("Both");
		click(activity, 0, 1);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals(12, items.length);
		assertEquals("Home – CH3", items[6].toString());
		click(activity, 1, 6);
		click(activity, 2, 0);
		click(activity, 0, -1);
		assertEquals("CH2", row(activity, 1, R.id.virtual_device_info_item_title_channel).getText().toString());
		assertEquals("Shop – CH1", row(activity, 1, R.id.virtual_device_info_item_title_device).getText().toString());
		activity.findViewById(R.id.virtual_device_info_done).performClick();

		assertEquals(1, shadowOf(activity).getResultCode());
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
		assertEquals(0, shadowOf(activity).getResultCode());
		assertElement(store, virtual, 0, shop, 0);

		activity = Robolectric.buildActivity(VirtualDeviceInfoActivity.class, edit).setup().get();
		assertEquals("Both", ((EditText)activity.findViewById(R.id.viritual_device_info_list_title)).getText().toString());
		((EditText)activity.findViewById(R.id.viritual_device_info_list_title)).setText("Both 2");
		click(activity, 0, -1);
		click(activity, 0, -1);
		click(activity, 0, 3);
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		activity.findViewById(R.id.virtual_device_info_done).performClick();

		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals(2, store.count());
		assertEquals("Both 2", store.deviceAtIndex(1).mName);
		assertEquals(1, store.deviceAtIndex(1).mChannelCount);
		assertElement(store, virtual, 0, shop, 3);
		assertNull(store.virtualDeviceAtIndex(virtual.mDevid, 1));
	}
}
