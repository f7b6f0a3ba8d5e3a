/*
 * Plain holder for device details: channel count, serial, video and model strings, privilege and
 * feature flags, alarm counts and two name/serial arrays. The constructor sets every flag true and
 * both alarm counts to 1. Unlike Device.DeviceSupport, whose push-event flags start false, the
 * push-event support flags here default to true.
 */
package com.branotro.MobileCMSLib;

public class DeviceInfo 
{
	public int mChannelCount;
	public String mSerial;
	public String	mVideo;
	public String	mModel;

	// privilege
	public boolean fgPrivilegeMenu;
	public boolean fgPrivilegePB;
	public boolean fgPrivilegeBackup ;
	public boolean fgPrivilegePTZ ;
	public boolean fgPrivilegeRecordStop ;
	public boolean fgPrivilegeAlarmStop ;
	public boolean fgPrivilegeScheduleStop ;
	public boolean fgPrivilegeSystem ;
	public boolean fgPrivilegePushNoti ;

	// supported feature
	public boolean fgDeviceSupportPushNoti ;
	public boolean fgDeviceSupportPeerSDK ;
	public boolean fgDeviceSupportPushEventMotion;
	public boolean fgDeviceSupportPushEventVLoss;
	public boolean fgDeviceSupportPushEventAlarmIn;
	public boolean fgDeviceSupportPushEventSystem;

	
	public int mAlarmInCount;
	public int mAlarmOutCount;

	/**
	 * The constructor does not set these arrays, so both stay null until assigned.
	 */
	public String[] mCarDeviceListName;
	public String[] mCarDeviceListSerial;

	public DeviceInfo()
	{
		mChannelCount = 0;
		mSerial = " ";
		mVideo = " ";
		mModel = " ";
		
		fgPrivilegeMenu = true;
		fgPrivilegePB = true;
		fgPrivilegeBackup = true;
		fgPrivilegePTZ = true;
		fgPrivilegeRecordStop = true;
		fgPrivilegeAlarmStop = true;
		fgPrivilegeScheduleStop = true;
		fgPrivilegeSystem = true;
		fgPrivilegePushNoti = true;
		
		fgDeviceSupportPushNoti = true;
		fgDeviceSupportPeerSDK = true;
		fgDeviceSupportPushEventMotion = true;
		fgDeviceSupportPushEventVLoss = true;
		fgDeviceSupportPushEventAlarmIn = true;
		fgDeviceSupportPushEventSystem = true;

		mAlarmInCount = 1;
		mAlarmOutCount = 1;
	}
}
