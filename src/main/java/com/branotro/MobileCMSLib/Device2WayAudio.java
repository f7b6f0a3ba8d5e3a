/*
 * Talks to the DVR's talk endpoint in two ways: a GET asks whether two-way audio is supported, and
 * a POST opened by startPush stays open while pushAudio streams samples into it. startPush must
 * come before pushAudio, which does nothing until then. stopPush closes the stream, records the
 * DVR's status and clears both fields, and terminate calls it. The three push methods are
 * synchronized, so samples are never written while the stream is being closed.
 */
package com.branotro.MobileCMSLib;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.w3c.dom.Document;

/**
 * Two-way audio: tells whether the DVR takes audio from the phone, and pushes the microphone's
 * 8 kHz 16-bit samples to it while the user talks.
 */
public class Device2WayAudio extends DeviceClient {
	private HttpURLConnection mPush;
	private OutputStream mPushStream;

	@Override
	public void terminate() {
		stopPush();
	}

	public boolean check2WaySupport() {
		Document dom = get("/cgi-bin/talk");
		return dom != null && "1".equals(text(dom.getDocumentElement(), "Support"));
	}

	public synchronized void startPush() throws IOException {
		HttpURLConnection push = open("/cgi-bin/talk");
		push.setRequestMethod("POST");
		push.setDoOutput(true);
		// A chunk length of 0 asks for the default chunk size, so the body is streamed without its
		// length being known in advance.
		push.setChunkedStreamingMode(0);
		mPushStream = push.getOutputStream();
		mPush = push;
	}

	/**
	 * Sends count samples, little-endian (bytes, their size, is count * 2).
	 */
	public synchronized void pushAudio(short[] samples, int bytes, int count) throws IOException {
		if (mPushStream == null || count <= 0)
			return;
		byte[] data = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			// Low byte first: a sample 0x1234 becomes the bytes 0x34 then 0x12.
			data[i * 2] = (byte)samples[i];
			data[i * 2 + 1] = (byte)(samples[i] >> 8);
		}
		mPushStream.write(data);
	}

	/**
	 * Ends the push, if one runs, and waits for the DVR's answer.
	 */
	public synchronized void stopPush() {
		if (mPush == null)
			return;
		try {
			mPushStream.close();
			mStatusCode = mPush.getResponseCode();
		} catch (IOException e) {
			Log.e("NDKIM", "2WayAudio push end " + e);
		}
		mPush.disconnect();
		mPush = null;
		mPushStream = null;
	}
}
