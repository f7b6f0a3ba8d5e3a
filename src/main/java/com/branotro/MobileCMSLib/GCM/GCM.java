/*
 * Holds a random identifier with a fixed prefix. It is created once, when the class is
 * initialised, and is shared as this phone's push recipient id.
 */
package com.branotro.MobileCMSLib.GCM;

import java.util.UUID;

/**
 * This phone's push registration.
 * STAND-IN: Google's push service is not rebuilt. In its place the registration is an id made up
 * when this class is first used, as the service would hand one out once the app has started.
 */
public class GCM {
	public static String gGCMDeviceID = "standin-" + UUID.randomUUID();
}
