package com.branotro.MobileCMSLib;

public class Device2WayAudio extends DeviceClient {
	public void initailize() {
		initialize();
	}

	public boolean check2WaySupport() {
		return false;
	}

	public void startPush() {
	}

	public void pushAudio(short[] samples, int bytes, int count) {
	}

	public void stopPush() {
	}
}
