/*
 * Plain record of four ints that links one virtual layout slot to a stored device's channel.
 */
package com.branotro.MobileCMSLib;

/**
 * One channel of a virtual device: layout channel mLayoutChannel of virtual device
 * mRefVirtualDeviceID shows channel mDeviceChannel of stored device mRefDeviceID.
 */
public class VirtualDeviceElement {
	public int mRefVirtualDeviceID;
	public int mRefDeviceID;
	public int mLayoutChannel;
	public int mDeviceChannel;
}
