/*
 * Inflates the live-monitor button bar and turns button presses into MonitorAction values handed
 * to one registered listener. Most buttons report through onClick, but the two-way audio button
 * goes through onTouch so that pressing sends a start action and releasing or cancelling sends a
 * stop action, giving push-to-talk. setDevice hides or enables the PTZ, search and control buttons
 * from the device's virtual flag and privilege flags, and always hides two-way audio.
 * set2WayAudioEnable can show it again afterwards, but does nothing until setDevice has stored a
 * device.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MonitorActionBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * TwowayAudio_Start and TwowayAudio_Stop come in pairs from the touch handler; every other
	 * value comes from a single click.
	 */
	public enum MonitorAction { Search, Capture, Ptz, Osd, Control, FullScreen, TwowayAudio_Start, TwowayAudio_Stop }
	public interface OnActionListener { public void onMonitorActionDispatch(MonitorAction action); }

	/**
	 * Null until setOnActionListner is called; each dispatch checks for null, so presses before
	 * then are dropped.
	 */
	private OnActionListener mActionListener;

	/**
	 * Stored by setDevice and read by set2WayAudioEnable to decide whether audio may be shown at
	 * all.
	 */
	Device mDevice = null;
	
	public MonitorActionBar(Context context, AttributeSet attributes) {
		super(context, attributes);

		// inflate xml
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's buttons as children, so the
		// findViewById calls below find them.
		inflater.inflate(R.layout.monitor_action_bar, this);

		// initialize capture button
		ImageButton captureButton = (ImageButton)findViewById(R.id.capture);
		captureButton.setOnClickListener(this);

		// initialize ptz button
		ImageButton ptzButton = (ImageButton)findViewById(R.id.ptz);
		ptzButton.setOnClickListener(this);

		// initialize osd button
		ImageButton osdButton = (ImageButton)findViewById(R.id.osd);
		osdButton.setOnClickListener(this);

		// initialize search button
		ImageButton searchButton = (ImageButton)findViewById(R.id.search);
		searchButton.setOnClickListener(this);

		// initialize control button
		ImageButton controlButton = (ImageButton)findViewById(R.id.control);
		controlButton.setOnClickListener(this);

		// initialize 2-way audio button
		ImageButton twoWayAudioButton = (ImageButton)findViewById(R.id.btn_2wayaudio);
		// A touch listener rather than a click listener, because push-to-talk needs the down and
		// the up events separately.
		twoWayAudioButton.setOnTouchListener(this);

		// initialize full screen button
		ImageButton fullScreenButton = (ImageButton)findViewById(R.id.fullscreen);
		fullScreenButton.setOnClickListener(this);
	}

	public void setOnActionListner(OnActionListener listener) {
		mActionListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.btn_2wayaudio) {
			if (mActionListener != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mActionListener.onMonitorActionDispatch(MonitorAction.TwowayAudio_Start);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mActionListener.onMonitorActionDispatch(MonitorAction.TwowayAudio_Stop);
				}
			}
		}

		// Returning false leaves the event unconsumed, so the button's own pressed-state handling
		// still runs.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			if (mActionListener != null) {
				mActionListener.onMonitorActionDispatch(MonitorAction.Search);
			}
		}
		else if (v.getId() == R.id.capture) {
			if (mActionListener != null) {
				mActionListener.onMonitorActionDispatch(MonitorAction.Capture);
			}
		}
		else if (v.getId() == R.id.ptz) {
			if (mActionListener != null) {
				mActionListener.onMonitorActionDispatch(MonitorAction.Ptz);
			}
		}
		else if (v.getId() == R.id.osd) {
			if (mActionListener != null) {
				mActionListener.onMonitorActionDispatch(MonitorAction.Osd);
			}
		}
		else if (v.getId() == R.id.control) {
			if (mActionListener != null) {
				mActionListener.onMonitorActionDispatch(MonitorAction.Control);
			}
		}
		else if (v.getId() == R.id.fullscreen) {
			if (mActionListener != null) {
				mActionListener.onMonitorActionDispatch(MonitorAction.FullScreen);
			}
		}
	}

	public void setDevice(Device device) {
		mDevice = device;
		
		// Virtual devices lose PTZ, search and control entirely, both hidden and disabled; real
		// devices keep them visible but enabled only as their privileges allow.
		if (device.mVirtualDevice) {
			ImageButton ptzButton = (ImageButton)findViewById(R.id.ptz);
			ptzButton.setEnabled(false);
			ptzButton.setVisibility(View.GONE);
			
			ImageButton searchButton = (ImageButton)findViewById(R.id.search);
			searchButton.setEnabled(false);
			searchButton.setVisibility(View.GONE);

			ImageButton controlButton = (ImageButton)findViewById(R.id.control);
			controlButton.setEnabled(false);
			controlButton.setVisibility(View.GONE);
		}
		else {
			ImageButton ptzButton = (ImageButton)findViewById(R.id.ptz);
			ptzButton.setEnabled(device.mPrivilege.fgPTZ);
			ptzButton.setVisibility(View.VISIBLE);
			
			ImageButton searchButton = (ImageButton)findViewById(R.id.search);
			searchButton.setEnabled(device.mPrivilege.fgPB);
			searchButton.setVisibility(View.VISIBLE);

			ImageButton controlButton = (ImageButton)findViewById(R.id.control);
			// Control is usable when the user may stop at least one of recording, schedule or
			// alarm.
			controlButton.setEnabled(device.mPrivilege.fgRecordStop ||
						  			 device.mPrivilege.fgScheduleStop ||
						  			 device.mPrivilege.fgAlarmStop);
			controlButton.setVisibility(View.VISIBLE);
		}

		// On both branches two-way audio ends up hidden; the null check allows a layout without
		// this button.
		ImageButton twoWayAudioButton = (ImageButton)findViewById(R.id.btn_2wayaudio);
		if (twoWayAudioButton != null) {
			twoWayAudioButton.setEnabled(false);
			twoWayAudioButton.setVisibility(View.GONE);
		}
	}
	
	public void set2WayAudioEnable(boolean fgEnable) {
		// Virtual devices never show two-way audio, and before setDevice nothing changes.
		if (mDevice == null || mDevice.mVirtualDevice)
			return;

		ImageButton twoWayAudioButton = (ImageButton)findViewById(R.id.btn_2wayaudio);
		if (twoWayAudioButton != null) {
			twoWayAudioButton.setEnabled(fgEnable);
			if (fgEnable)
				twoWayAudioButton.setVisibility(View.VISIBLE);
			else
				twoWayAudioButton.setVisibility(View.GONE);
		}
	}
}
