/*
 * Checks DeviceList's storage round trip. Insert assigns an id, and every field comes back through
 * deviceWithID. Two DeviceList objects on the same context see each other's inserts, updates and
 * deletes.
 */
package com.branotro.MobileCMSLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	@Test
	public void insertKeepsEveryFieldAndSetsTheId() {
		DeviceList list = new DeviceList(RuntimeEnvironment.getApplication());
		Device device = TestSupport.device("Front door", "127.0.0.1:17060");
		device.mChannelCount = 8;
		device.mSerial = "D0000001";
		device.mEasyConnection = "DVR0001";
		device.mPrivilege.fgPTZ = false;
		device.mSupport.fgPushEventMotion = true;
		device.mAlarmOutCount = 0;
		list.insertDevice(device);

		// The new id is written into the passed object itself.
		assertTrue(device.mDevid >= 0);
		Device stored = list.deviceWithID(device.mDevid);
		assertEquals("Front door", stored.mName);
		assertEquals("127.0.0.1:17060", stored.mHost);
		// The host string is split at the colon into mHostname and mPort.
		assertEquals("127.0.0.1", stored.mHostname);
		assertEquals(17060, stored.mPort);
		assertEquals(8, stored.mChannelCount);
		assertEquals("D0000001", stored.mSerial);
		assertEquals("DVR0001", stored.mEasyConnection);
		assertFalse(stored.mPrivilege.fgPTZ);
		// Flags the test did not touch read back as asserted: fgMenu on and fgPushEventSystem off.
		assertTrue(stored.mPrivilege.fgMenu);
		assertTrue(stored.mSupport.fgPushEventMotion);
		assertFalse(stored.mSupport.fgPushEventSystem);
		assertEquals(0, stored.mAlarmOutCount);
	}

	@Test
	public void changesThroughOneListShowInAnother() {
		DeviceList first = new DeviceList(RuntimeEnvironment.getApplication());
		DeviceList second = new DeviceList(RuntimeEnvironment.getApplication());
		Device a = TestSupport.device("A", "10.0.0.1:7060");
		Device b = TestSupport.device("B", "10.0.0.2:7060");
		Device c = TestSupport.device("C", "10.0.0.3:7060");
		first.insertDevice(a);
		first.insertDevice(b);
		first.insertDevice(c);

		assertEquals(3, second.count());
		assertEquals("B", second.deviceAtIndex(1).mName);
		// Indexes outside 0 to count-1 give null at both ends rather than throwing.
		assertNull(second.deviceAtIndex(3));
		assertNull(second.deviceAtIndex(-1));

		b.mName = "B2";
		// An update keeps the device's position and the count; only the name changes.
		first.updateDevice(b);
		assertEquals("B2", second.deviceAtIndex(1).mName);
		assertEquals(3, second.count());

		// Deleting the first device shifts the others down one index, and its id no longer
		// resolves.
		first.deleteDevice(a);
		assertEquals(2, second.count());
		assertEquals("B2", second.deviceAtIndex(0).mName);
		assertEquals("C", second.deviceAtIndex(1).mName);
		assertNull(second.deviceWithID(a.mDevid));
	}
}
