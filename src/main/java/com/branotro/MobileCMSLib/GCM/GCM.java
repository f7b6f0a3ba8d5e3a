package com.branotro.MobileCMSLib.GCM;

public class GCM {
	public static String gGCMDeviceID = "";
}
