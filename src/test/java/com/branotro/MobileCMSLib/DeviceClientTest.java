package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceClientTest {
	private static DeviceClient client(int port, String user) {
		DeviceClient client = new DeviceClient();
		client.initialize();
		Device device = device("DVR", "127.0.0.1:" + port);
		device.mUsername = device.mPassword = user;
		client.setDevice(device);
		return client;
	}

	@Test
	public void infoCarriesTheUsersPrivilegesAndTheDevicesSupport() throws Exception {
		DvrStandIn dvr = dvr(17060, "--no-push");
		try {
			DeviceInfo info = new DeviceInfo();
			assertEquals(0, client(17060, "user").queryInfo(info));
			assertEquals(4, info.mChannelCount);
			assertEquals("D0000001", info.mSerial);
			assertEquals("NTSC", info.mVideo);
			assertEquals(4, info.mAlarmInCount);
			assertTrue(info.fgPrivilegePB);
			// A "user" login gets playback only; every other privilege flag is off.
			assertFalse(info.fgPrivilegeMenu || info.fgPrivilegePTZ || info.fgPrivilegeAlarmStop || info.fgPrivilegePushNoti);
			assertFalse(info.fgDeviceSupportPushNoti || info.fgDeviceSupportPushEventMotion);
			assertEquals(0, info.mCarDeviceListSerial.length);
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void failuresLeaveTheHttpStatus() throws Exception {
		DvrStandIn dvr = dvr(17060);
		DvrStandIn full = dvr(17061, "--clients", "0");
		try {
			DeviceInfo info = new DeviceInfo();
			DeviceClient client = client(17060, "admin");
			// Only the password differs from a working login, so the 401 comes from the login
			// being refused.
			client.mDevice.mPassword = "wrong";
			assertNotEquals(0, client.queryInfo(info));
			assertEquals(401, client.getStatusCode());
			assertNotEquals(0, client(17061, "admin").getControlStatus(new ControlStatus()));
			// Nothing listens on 17069; with no HTTP answer at all, the status code stays 0.
			DeviceClient absent = client(17069, "admin");
			assertNotEquals(0, absent.getAlarmState(new AlarmState()));
			assertEquals(0, absent.getStatusCode());

			DeviceClient admin = client(17060, "admin");
			assertNotEquals(0, admin.startRecord());
			assertEquals(304, admin.getStatusCode());
			assertEquals(0, admin.stopRecord());
			assertEquals(200, admin.getStatusCode());
			DevicePtz ptz = new DevicePtz();
			ptz.setDevice(admin.mDevice);
			assertNotEquals(0, ptz.requestCommand(0, "Spin", 3));
			assertEquals(400, ptz.getStatusCode());
		} finally {
			dvr.stop();
			full.stop();
		}
	}
}
