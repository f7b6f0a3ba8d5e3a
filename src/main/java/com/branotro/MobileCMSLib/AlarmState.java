/*
 * Holds a device's alarm-out count and active flag, as DeviceClient.getAlarmState fills them from
 * the DVR's status answer.
 */
package com.branotro.MobileCMSLib;

/**
 * Alarm-out state of a device; it can be controlled only when the device has alarm outputs.
 */
public class AlarmState {
	public int mAlarmOutCount;
	private boolean mActive;

	public boolean alarmIsEnable() {
		return mAlarmOutCount > 0;
	}

	public boolean alarmIsActive() {
		return mActive;
	}

	public void setAlarmActive(boolean active) {
		mActive = active;
	}
}
