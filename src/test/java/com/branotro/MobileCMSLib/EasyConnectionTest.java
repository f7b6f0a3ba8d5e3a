/*
 * Drives the Easy Connection flow against a DvrStandIn started with an easy port and a device ID.
 * The first test checks that a looked-up ID fills in the host and port of a device being added.
 * The second checks that the device list rewrites the hosts of stored easy-connection devices and
 * leaves other devices alone. The third checks that an answer lacking an external port is treated
 * as a failure. Each test starts its own DvrStandIn and stops it in a finally block, so the fixed
 * ports are free for the next test.
 */
package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class EasyConnectionTest {
	/**
	 * Tests that use this DVR expect ID DVR0001 to resolve to the loopback host with the --port
	 * value, 17060, which is what the host assertions compare against.
	 */
	private static DvrStandIn easyDvr() throws Exception {
		return DvrStandIn.start("--port", "17060", "--easy-port", "8080", "--device-id", "DVR0001");
	}

	@Test
	public void theIdFillsTheHostOfANewDevice() throws Exception {
		DvrStandIn dvr = easyDvr();
		try {
			DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
			info.findViewById(R.id.device_info_easy_connection).performClick();
			Intent ask = shadowOf(info).getNextStartedActivity();
			SimpleConnectorActivity connector = Robolectric.buildActivity(SimpleConnectorActivity.class, ask).setup().get();
			EditText id = connector.findViewById(R.id.easy_connection_uniqueid);

			// Pressing Done three times walks the validation order: an empty ID is refused before
			// any lookup, an unknown ID fails, and only the matching ID lets the connector finish.
			connector.findViewById(R.id.easy_connection_done).performClick();
			waitForAlert("Please fill in the Easy Connection ID.");
			id.setText("NOSUCHID");
			connector.findViewById(R.id.easy_connection_done).performClick();
			waitForAlert("Failed to access the DVR.");
			id.setText("DVR0001");
			connector.findViewById(R.id.easy_connection_done).performClick();
			waitUntil(connector::isFinishing);

			ShadowActivity shadow = shadowOf(connector);
			assertEquals(1, shadow.getResultCode());
			// The connector's result code and intent are handed to the info screen by hand, so its
			// result handling runs and fills in the host.
			shadowOf(info).receiveResult(ask, shadow.getResultCode(), shadow.getResultIntent());
			assertEquals("127.0.0.1:17060", ((TextView)info.findViewById(R.id.device_info_host)).getText().toString());
			((EditText)info.findViewById(R.id.device_info_name)).setText("Easy");
			((EditText)info.findViewById(R.id.device_info_username)).setText("admin");
			((EditText)info.findViewById(R.id.device_info_password)).setText("admin");
			info.findViewById(R.id.done).performClick();
			waitUntil(info::isFinishing);

			// Reading back through a new DeviceList shows that the easy-connection ID and the
			// looked-up port, not any typed value, were saved with the device.
			Device stored = new DeviceList(info).deviceAtIndex(0);
			assertEquals("DVR0001", stored.mEasyConnection);
			assertEquals(17060, stored.mPort);
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void theListRefreshesTheHostsOfEasyConnectionDevices() throws Exception {
		DvrStandIn dvr = easyDvr();
		try {
			Device device = device("Easy", "192.0.2.1:7060");
			device.mEasyConnection = "DVR0001";
			DeviceList store = new DeviceList(RuntimeEnvironment.getApplication());
			store.insertDevice(device);
			store.insertDevice(device("Plain", "192.0.2.2:7060"));

			DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).create().get();
			list.mUpnpThread.join(); // the answer is handled after the refresh has moved on to the next device
			ListView rows = list.findViewById(android.R.id.list);
			// A one-element array lets the anonymous observer set a flag that the lambda below can
			// read, since captured locals must be effectively final.
			final boolean[] changed = { false };
			rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					changed[0] = true;
				}
			});
			waitUntil(() -> changed[0]);
			// Index 0 carries the ID, so its original host is replaced by the looked-up one both
			// in storage and in its row; index 1 has no ID and keeps its host.
			assertEquals("127.0.0.1:17060", store.deviceAtIndex(0).mHost);
			assertEquals("127.0.0.1:17060", DeviceListActivityTest.rowText(rows, 0, R.id.device_list_detail));
			assertEquals("192.0.2.2:7060", store.deviceAtIndex(1).mHost);
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void anAnswerWithoutAPortIsAFailedQuery() throws Exception {
		// With --external-port none, the lookup answer has no port, and the connector must show
		// the same failure alert as for an unknown ID.
		DvrStandIn dvr = DvrStandIn.start("--port", "17060", "--easy-port", "8080", "--external-port", "none");
		try {
			SimpleConnectorActivity connector = Robolectric.buildActivity(SimpleConnectorActivity.class).setup().get();
			((EditText)connector.findViewById(R.id.easy_connection_uniqueid)).setText("DVR0001");
			connector.findViewById(R.id.easy_connection_done).performClick();
			waitForAlert("Failed to access the DVR.");
		} finally {
			dvr.stop();
		}
	}
}
