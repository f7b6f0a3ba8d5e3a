/*
 * Adapts DeviceList to a list view. The count and every row come straight from the database, so no
 * copy of the devices is held and a change shows on the next redraw. A recycled DeviceListCell is
 * reused; any other view is replaced by a new cell.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * One DeviceListCell per stored device, read from the list each time a row is drawn.
 */
public class DeviceListAdapter extends BaseAdapter {
	private Context mContext;
	private DeviceList mDeviceList;

	public DeviceListAdapter(Context context, DeviceList deviceList) {
		mContext = context;
		mDeviceList = deviceList;
	}

	@Override
	public int getCount() {
		return mDeviceList.count();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.deviceAtIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceListCell cell = (convertView instanceof DeviceListCell) ? (DeviceListCell)convertView : new DeviceListCell(mContext, null);
		Device device = mDeviceList.deviceAtIndex(position);
		if (device != null)
			cell.setDevice(device);
		return cell;
	}
}
