/*
 * Exercises the screen that lists a DVR's push recipients, reached from the device list through
 * context item 10 and a confirming dialog. The tests seed recipients into the DvrStandIn's
 * pushItems. They then check that the screen reads them, refuses a duplicate registration and the
 * lite-version limit, deletes and edits entries, and on Done writes the whole list back. Cancel
 * and a forbidden login leave the DVR's list untouched. The static gLiteVersion is restored in
 * finally because it outlives the test.
 */
package com.branotro.MobileCMSLib;

import static com.branotro.MobileCMSLib.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.branotro.MobileCMSLib.GCM.GCM;
import com.branotro.MobileCMSLib.GCM.GCMItemListActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class GCMItemListActivityTest {
	/** Opens the list screen the way the device list does: GCM, then Confirm. */
	private static GCMItemListActivity open(Device device) {
		// The three event flags are set and stored so the device list reads back a device offering
		// these event types before the menu item is chosen.
		device.mSupport.fgPushEventMotion = device.mSupport.fgPushEventVLoss = device.mSupport.fgPushEventSystem = true;
		new DeviceList(RuntimeEnvironment.getApplication()).updateDevice(device);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.onContextItemSelected(DeviceListActivityTest.contextItem(10, 0));
		// Confirming the dialog starts the list screen; its intent must name index 0, the device
		// just stored.
		press((AlertDialog)ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("DeviceIndex", -1));
		return Robolectric.buildActivity(GCMItemListActivity.class, intent).setup().get();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted, such as closing this dialog or
		// showing the next, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void push(DvrStandIn dvr, String to) {
		// Seeds one recipient with only motion set; the flags travel to and from the DVR as the
		// strings 0 or 1.
		dvr.pushItems.add(Map.of("to", to, "motion", "1", "vloss", "0", "alarmin", "0", "system", "0", "time", "1700000000"));
	}

	private static AlertDialog tapItem(ListView items, int position) {
		shadowOf(items).performItemClick(position);
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void readsAddsEditsDeletesAndWritesBackThePushItems() throws Exception {
		DvrStandIn dvr = dvr(17400);
		try {
			push(dvr, "old-phone");
			push(dvr, "other-phone");
			GCMItemListActivity activity = open(storeDevice("Shop", 17400, "admin"));
			ListView items = activity.findViewById(R.id.gcmitem_list_view);
			waitUntil(() -> items.getAdapter().getCount() == 2);
			assertEquals("other-phone", DeviceListActivityTest.rowText(items, 1, R.id.gcmitem_cell_to_whom));

			// The first Add registers this phone; the second, for the same phone, is refused with
			// the already-registered toast, so the list keeps one entry per recipient.
			activity.findViewById(R.id.gcmitem_list_button_addnew).performClick();
			activity.findViewById(R.id.gcmitem_list_button_addnew).performClick();
			assertEquals(activity.getString(R.string.already_registered), ShadowToast.getTextOfLatestToast());

			// The neutral button on the first row's dialog removes old-phone, so other-phone moves
			// up to row 0 for the edit that follows.
			press(tapItem(items, 0), DialogInterface.BUTTON_NEUTRAL);
			AlertDialog edit = tapItem(items, 0);
			assertEquals(3, edit.getListView().getAdapter().getCount());
			// Checking item 1 of the three-item flag list turns vloss on for other-phone, as the
			// written-back map shows.
			edit.getListView().performItemClick(null, 1, 1);
			press(edit, DialogInterface.BUTTON_POSITIVE);

			activity.findViewById(R.id.gcmitem_list_button_done).performClick();
			waitUntil(activity::isFinishing);
			assertEquals(1, shadowOf(activity).getResultCode());
			assertEquals(2, dvr.pushItems.size());
			// After Done the DVR holds exactly the edited list: other-phone with vloss added, then
			// this phone, keyed by GCM.gGCMDeviceID, with motion, vloss and system on and alarmin
			// off.
			assertEquals("{to=other-phone, motion=1, vloss=1, alarmin=0, system=0, time=1700000000}", dvr.pushItems.get(0).toString());
			assertEquals(GCM.gGCMDeviceID, dvr.pushItems.get(1).get("to"));
			assertEquals("1 1 0 1", String.join(" ", dvr.pushItems.get(1).get("motion"), dvr.pushItems.get(1).get("vloss"),
					dvr.pushItems.get(1).get("alarmin"), dvr.pushItems.get(1).get("system")));
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void deviceWithoutPushIsToldSo() {
		Device device = storeDevice("Shop", 17400, "admin");
		device.mSupport.fgPushNoti = false;
		new DeviceList(RuntimeEnvironment.getApplication()).updateDevice(device);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.onContextItemSelected(DeviceListActivityTest.contextItem(10, 0));
		// With fgPushNoti off, the context item answers with this toast instead of the confirm
		// dialog that open() relies on.
		assertEquals("This Device does not support GCM!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void limitsRefusalsAndCancelLeaveTheDvrAlone() throws Exception {
		DvrStandIn dvr = dvr(17400);
		// In the lite version one seeded recipient already reaches the limit, so Add is refused;
		// the field is static and is reset in finally.
		MobileCMSLib.gLiteVersion = MobileCMSLib.LITE_VERSION;
		try {
			push(dvr, "other-phone");
			GCMItemListActivity activity = open(storeDevice("Shop", 17400, "admin"));
			ListView items = activity.findViewById(R.id.gcmitem_list_view);
			waitUntil(() -> items.getAdapter().getCount() == 1);
			activity.findViewById(R.id.gcmitem_list_button_addnew).performClick();
			assertEquals("Exceeded maximum GCM number.", ShadowToast.getTextOfLatestToast());
			activity.findViewById(R.id.gcmitem_list_button_cancel).performClick();
			// Cancel finishes with result 0 and writes nothing, so the DVR keeps its single entry.
			assertEquals(0, shadowOf(activity).getResultCode());
			assertEquals(1, dvr.pushItems.size());

			Device user = new DeviceList(activity).deviceAtIndex(0);
			// Logging in as user gets a Forbidden answer, and Done is then disabled so the refused
			// screen cannot write back.
			user.mUsername = user.mPassword = "user";
			GCMItemListActivity refused = open(user);
			waitForAlert(MobileCMSMessage.Forbidden);
			assertFalse(refused.findViewById(R.id.gcmitem_list_button_done).isEnabled());
		} finally {
			MobileCMSLib.gLiteVersion = MobileCMSLib.PRO_VERSION;
			dvr.stop();
		}
	}
}
