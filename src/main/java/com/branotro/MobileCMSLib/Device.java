/*
 * Holds the connection settings and capability flags for one device, as used by
 * DeviceControlActivity. The constructor sets defaults: port 7060, id -1, every privilege true,
 * push and peer support true with each push-event flag false. setHost splits a "host:port" string
 * into mHostname and mPort. toString returns mName, so any list that renders a Device shows its
 * name.
 */
package com.branotro.MobileCMSLib;

import java.util.StringTokenizer;

public class Device
{
	public int mDevid;
	static final int CONFIG_DEVICE_INFO_LEVEL = 1;
	public int mLevelOfDeviceInformation = CONFIG_DEVICE_INFO_LEVEL;
	public int mAlarmInCount = 1;
	public int mAlarmOutCount = 1;
	public int mRank;
	public String mCmsID;
	public String mName;
	public String mHost;
	public String mHostname;
	public int mPort;
	public String mUsername;
	public String mPassword;
	public String mDescription;
	public int mChannelCount;
	public String mSerial;
	public String mModel;
	public boolean mVirtualDevice;
	public String mEasyConnection;
	
	/**
	 * Every flag starts true, so a device counts as fully permitted until a flag is set false.
	 * DeviceControlActivity enables its record, schedule and alarm buttons from fgRecordStop,
	 * fgScheduleStop and fgAlarmStop.
	 */
	public class DevicePrivilege
	{
		public boolean fgMenu = true;
		public boolean fgPB = true;
		public boolean fgBackup = true;
		public boolean fgPTZ = true;
		public boolean fgRecordStop = true;
		public boolean fgAlarmStop = true;
		public boolean fgScheduleStop = true;
		public boolean fgSystem = true;
		public boolean fgPushNoti = true;
	};
	public DevicePrivilege mPrivilege;

	public class DeviceSupport
	{
		public boolean fgPushNoti = true;
		public boolean fgPeerSDK = true;
		public boolean fgPushEventMotion = false;
		public boolean fgPushEventVLoss = false;
		public boolean fgPushEventAlarmIn = false;
		public boolean fgPushEventSystem = false;
	};
	public DeviceSupport mSupport;

	public class DeviceUserNoti
	{
		public boolean fgNewFeaturePushService = true;
		public boolean fgNewFeature_More = true;
	}
	public DeviceUserNoti mUserNoti;
	
	public Device()
	{
		mDevid = -1;
		mVirtualDevice = false;
		mRank = 0;
		mCmsID = "01234567890123456789012345678901234";
		mName = "";
		mHost = "";
		mHostname = "";
		mPort = 7060;
		mUsername = "";
		mPassword = "";
		mDescription = " ";
		mChannelCount = 0;
		mSerial = " ";
		mModel = " ";
		mPrivilege = new DevicePrivilege();
		mSupport = new DeviceSupport();
		mUserNoti = new DeviceUserNoti();
		mEasyConnection = "";
		mDevid = -1;
		mLevelOfDeviceInformation = CONFIG_DEVICE_INFO_LEVEL;
		mAlarmInCount = 1;
		mAlarmOutCount = 1;
		mEasyConnection = "";
	}

	public void setHost(String host) 
	{
		// host must be non-null. Only the outer whitespace is trimmed here; the port token is
		// trimmed again below.
		host = host.trim();
		String szIP = null;
		int nPort;
		
		StringTokenizer st = new StringTokenizer( host, ":" );
		
		if( st.hasMoreTokens() )
		{
			szIP = st.nextToken();
			mHostname = szIP;
			
			if( st.hasMoreTokens() )
			{
				String szPort = st.nextToken();
				
				if( szPort.length() != 0 )
				{
					String trimPort = szPort.trim();
					
					try
					{
						nPort = Integer.parseInt( trimPort );
					}
					catch( Exception e )
					{
						// A port that is not a number, such as "abc", stores port 0 rather than
						// keeping the old value.
						nPort = 0;
					}
					
					mPort = nPort;
				}
				else
					return;
			}
		}
		
		mHost = host;
	}

	@Override
	public String toString()
	{
		return this.mName;
	}
	
	public boolean needToUpdateDBWithInfoCGI()
	{
		// A fresh Device has level 1, which is not below 1, so this returns false unless the level
		// is lowered.
		return (mLevelOfDeviceInformation<CONFIG_DEVICE_INFO_LEVEL);
	}
}
