/*
 * Tests start DvrStandIn servers with dvr and store devices that point at them with storeDevice.
 * They then poll with waitUntil, which idles the paused main looper between checks so that the
 * callbacks the app posts there run.
 */
package com.branotro.MobileCMSLib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dvr.DvrStandIn;

/**
 * Shared test set-up: DVR stand-ins on this machine, stored devices that point at them, and waits
 * for the answers that come back on the main looper.
 */
class TestSupport {
	/** Room for the streams of quick restarts: a closed stream counts until the DVR's next write. */
	static DvrStandIn dvr(int port, String... options) throws Exception {
		String[] args = new String[options.length + 6];
		// The fixed options come first, and parseArgs overwrites a field each time its option
		// appears, so a caller's options can override them. Easy port 0 leaves the HTTPS listener
		// off.
		System.arraycopy(new String[] { "--port", String.valueOf(port), "--easy-port", "0", "--clients", "16" }, 0, args, 0, 6);
		System.arraycopy(options, 0, args, 6, options.length);
		return DvrStandIn.start(args);
	}

	static Device device(String name, String host) {
		Device device = new Device();
		device.mName = name;
		device.setHost(host);
		device.mUsername = "admin";
		device.mPassword = "admin";
		return device;
	}

	static Device storeDevice(String name, int port, String user) {
		Device device = device(name, "127.0.0.1:" + port);
		device.mUsername = user;
		// The password equals the user name, as for DvrStandIn's fixed users admin, user and
		// guest.
		device.mPassword = user;
		new DeviceList(RuntimeEnvironment.getApplication()).insertDevice(device);
		return device;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void waitUntil(BooleanSupplier condition) {
		// 500 polls with a 20 ms sleep each give the ten seconds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the wait still fails.
				break;
			}
		}
		fail("timed out");
	}

	static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (dialog == null || !dialog.isShowing()) ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Waits for a shown alert with that message. */
	static void waitForAlert(String message) {
		waitUntil(() -> message.equals(alertMessage()));
	}
}
