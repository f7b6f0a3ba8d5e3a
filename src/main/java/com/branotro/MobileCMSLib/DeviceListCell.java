/*
 * List row view that inflates its own layout when constructed and fills that layout from a Device
 * in setDevice.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeviceListCell extends LinearLayout {
	public DeviceListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.device_list_cell, this);
	}
	
	public void setDevice(Device dev) {
		ImageView thumbnail = (ImageView)findViewById(R.id.device_list_thumbnail);
		thumbnail.setImageResource(R.drawable.no_thumbnail);
		
		TextView title = (TextView)findViewById(R.id.device_list_title);
		// The virtual-device suffix takes precedence over the push-notification suffix; the
		// thumbnail is always the placeholder, and the detail line shows mHost.
		if(dev.mVirtualDevice)
			title.setText(dev.mName+"(Virtual Device)");
		else if(dev.mSupport.fgPushNoti)
			title.setText(dev.mName+"(Google Cloud Message)");
		else
		title.setText(dev.mName);
		
		TextView detail = (TextView)findViewById(R.id.device_list_detail);
		detail.setText(dev.mHost);
	}
}
