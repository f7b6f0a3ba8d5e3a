/*
 * Recording and schedule flags that DeviceClient.getControlStatus sets from the DVR's status
 * answer.
 */
package com.branotro.MobileCMSLib;

public class ControlStatus {
	public boolean mRecordOn;
	public boolean mScheduleOn;
}
