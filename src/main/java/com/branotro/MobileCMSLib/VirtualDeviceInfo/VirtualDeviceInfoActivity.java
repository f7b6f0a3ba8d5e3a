/*
 * Edits one virtual device as a list of picked channels kept in mElements. onCreate loads the
 * device and its elements, and every later step edits that list. updateList rebuilds all rows from
 * the list after each change and tags each button with its slot, so onClick can tell Remove from
 * Add. Done writes the device first and the elements second, because the elements are stored under
 * the device id that insertDevice assigns.
 */
package com.branotro.MobileCMSLib.VirtualDeviceInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotro.MobileCMSLib.Device;
import com.branotro.MobileCMSLib.DeviceList;
import com.branotro.MobileCMSLib.MobileCMSLib;
import com.branotro.MobileCMSLib.R;
import com.branotro.MobileCMSLib.VirtualDeviceElement;

import java.util.ArrayList;

/**
 * A virtual device: a name and up to sixteen channels of the stored devices, row i showing layout
 * channel i. A new one, or the stored one at extra DeviceIndex; Done stores it (result 1), Cancel
 * leaves (result 0).
 */
public class VirtualDeviceInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Labels for layout rows and device channels alike; its length of 16 caps both the number of
	 * rows and the channels offered.
	 */
	private static final int[] ChannelNames = { R.string.ch1, R.string.ch2, R.string.ch3, R.string.ch4,
			R.string.ch5, R.string.ch6, R.string.ch7, R.string.ch8, R.string.ch9, R.string.ch10, R.string.ch11,
			R.string.ch12, R.string.ch13, R.string.ch14, R.string.ch15, R.string.ch16 };
	private DeviceList mDeviceList;
	private Device mDevice;
	private ArrayList<VirtualDeviceElement> mElements = new ArrayList<VirtualDeviceElement>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtal_device_info);

		// The extra defaults to -1 when absent, and that selects a new Device instead of a stored
		// one.
		int deviceIndex = getIntent().getIntExtra("DeviceIndex", -1);
		mDeviceList = new DeviceList(this);
		mDevice = (deviceIndex < 0) ? new Device() : mDeviceList.deviceAtIndex(deviceIndex);
		VirtualDeviceElement element;
		// Asks for element 0, 1, 2 and so on of this device, using the count read so far as the
		// index, and stops at the first null.
		while ((element = mDeviceList.virtualDeviceAtIndex(mDevice.mDevid, mElements.size())) != null)
			mElements.add(element);

		((EditText)findViewById(R.id.viritual_device_info_list_title)).setText(mDevice.mName);
		findViewById(R.id.virtual_device_info_done).setOnClickListener(this);
		findViewById(R.id.virtual_device_info_cancel).setOnClickListener(this);
		updateList();
	}

	/**
	 * A null device, such as the one deviceWithID gives for an id no longer stored, leaves only
	 * the dash and the channel label.
	 */
	private String channelTitle(Device device, int channel) {
		return (device == null ? "" : device.mName) + " – " + getString(ChannelNames[channel]);
	}

	/**
	 * One row per chosen channel with its Remove button, then an Add row while there is room.
	 */
	private void updateList() {
		ViewGroup list = (ViewGroup)findViewById(R.id.virtual_device_info_list);
		list.removeAllViews();
		// Rows 0 to size-1 are chosen channels and row size is Add; for example 3 elements give
		// three Remove rows and one Add row, while 16 give sixteen Remove rows and no Add.
		for (int slot = 0; slot <= mElements.size() && slot < ChannelNames.length; slot++) {
			View item = getLayoutInflater().inflate(R.layout.view_virtual_device_info_item, list, false);
			boolean add = (slot == mElements.size());
			((TextView)item.findViewById(R.id.virtual_device_info_item_title_channel)).setText(ChannelNames[slot]);
			if (!add) {
				VirtualDeviceElement element = mElements.get(slot);
				((TextView)item.findViewById(R.id.virtual_device_info_item_title_device)).setText(
						channelTitle(mDeviceList.deviceWithID(element.mRefDeviceID), element.mDeviceChannel));
			}
			Button button = (Button)item.findViewById(R.id.view_virtual_device_info_item_add_or_remove);
			button.setText(add ? R.string.virtual_device_info_item_add : R.string.virtual_device_info_item_remove);
			// onClick finds the row through this tag; a tag equal to the list size means Add.
			button.setTag(slot);
			button.setOnClickListener(this);
			list.addView(item);
		}
	}

	/**
	 * Lists every channel of every stored device that is not virtual; the one picked is added.
	 */
	private void pickChannel() {
		final ArrayList<VirtualDeviceElement> choices = new ArrayList<VirtualDeviceElement>();
		ArrayList<String> titles = new ArrayList<String>();
		Device device;
		for (int i = 0; (device = mDeviceList.deviceAtIndex(i)) != null; i++) {
			// A virtual device fails the loop test at once, so it offers no channels, and channels
			// past sixteen are left out because no label exists for them; with no plain devices
			// stored the dialog has no items.
			for (int channel = 0; !device.mVirtualDevice && channel < device.mChannelCount
					&& channel < ChannelNames.length; channel++) {
				VirtualDeviceElement element = new VirtualDeviceElement();
				element.mRefDeviceID = device.mDevid;
				element.mDeviceChannel = channel;
				choices.add(element);
				titles.add(channelTitle(device, channel));
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.virtual_device_info_item_add)
			.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// choices and titles were filled in step, so the tapped index names the
					// matching element; its mLayoutChannel and mRefVirtualDeviceID stay zero here.
					mElements.add(choices.get(which));
					updateList();
				}
			}).show();
	}

	private void alertMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.virtual_device_info_done) {
			String name = ((EditText)findViewById(R.id.viritual_device_info_list_title)).getText().toString().trim();
			// The name is trimmed first, so a name made only of spaces is refused too.
			if (name.equals("")) {
				alertMessage("Please fill in the name of the DVR.");
				return;
			}
			mDevice.mName = name;
			mDevice.mVirtualDevice = true;
			// The channel count equals the number of chosen rows.
			mDevice.mChannelCount = mElements.size();
			// A negative id marks a device not yet stored; insertDevice gives it an id before the
			// elements are written under that id.
			if (mDevice.mDevid < 0)
				mDeviceList.insertDevice(mDevice);
			else
				mDeviceList.updateDevice(mDevice);
			mDeviceList.setVirtualDeviceElements(mDevice.mDevid, mElements);
			setResult(MobileCMSLib.RetCodeOk);
			finish();
		} else if (v.getId() == R.id.virtual_device_info_cancel) {
			setResult(MobileCMSLib.RetCodeCancel);
			finish();
		} else {
			// The tag is unboxed to int, so remove takes the index overload and drops that row;
			// later rows each move up one layout channel.
			int slot = (Integer)v.getTag();
			if (slot < mElements.size()) {
				mElements.remove(slot);
				updateList();
			} else {
				pickChannel();
			}
		}
	}
}
