/*
 * Makes one command request per call. The command name is URL-encoded, channel and speed are sent
 * as numbers, and the result is 0 only on HTTP 200.
 */
package com.branotro.MobileCMSLib;

/**
 * Sends pan, tilt and zoom commands ("Left", "LeftStop", "ZoomIn", ...) for one channel.
 */
public class DevicePtz extends DeviceClient {
	public int requestCommand(int channel, String command, int speed) {
		return command("/cgi-bin/ptz?channel=" + channel + "&command=" + encode(command) + "&speed=" + speed);
	}
}
