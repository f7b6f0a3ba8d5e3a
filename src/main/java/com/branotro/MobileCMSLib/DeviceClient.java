/*
 * Builds HTTP requests to one DVR from the Device given to setDevice, and turns the XML answers
 * into DeviceInfo, ControlStatus and AlarmState fields or into plain success codes. Every public
 * call goes through get or command. Both reset mStatusCode to 0, open a connection with Basic
 * authentication, and store the HTTP status that came back. The audio, PTZ and search subclasses
 * reuse open, get, command and the text and flag helpers. setDevice must be called before any
 * request, because open reads the host, port and credentials from mDevice.
 */
package com.branotro.MobileCMSLib;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * HTTP client of one DVR. Each request carries the device's user and password; the answers are
 * small XML documents. The calls return 0 on success; getStatusCode tells the HTTP status of the
 * last request, or 0 when the DVR did not answer.
 */
public class DeviceClient {
	/**
	 * Read again on each request, so a change to its fields applies to the next call.
	 */
	protected Device mDevice;
	/**
	 * Set by get, command and Device2WayAudio.stopPush; it stays 0 when no HTTP status arrived.
	 */
	protected int mStatusCode;

	public void initialize() {
		mStatusCode = 0;
	}

	public void terminate() {
	}

	public void setDevice(Device device) {
		mDevice = device;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * A frontend answers with the list of its attached devices, until the serial of one of them
	 * is sent.
	 */
	public int queryInfo(DeviceInfo info) {
		// When the serial is empty after trimming, the query is left off, so a frontend answers
		// with its attached-device list. Otherwise the serial is URL-encoded: the serial "AB 1" is
		// sent as ?serial=AB+1.
		String serial = mDevice.mSerial.trim();
		Document dom = get("/cgi-bin/info" + (serial.length() > 0 ? "?serial=" + encode(serial) : ""));
		if (dom == null)
			return -1;

		Element root = dom.getDocumentElement();
		info.mModel = text(root, "Model");
		info.mSerial = text(root, "Serial");
		info.mVideo = text(root, "Video");
		// A missing tag gives an empty string from text, and Integer.parseInt then throws
		// NumberFormatException, which this method does not catch.
		info.mChannelCount = Integer.parseInt(text(root, "ChannelCount"));
		info.mAlarmInCount = Integer.parseInt(text(root, "AlarmIn"));
		info.mAlarmOutCount = Integer.parseInt(text(root, "AlarmOut"));

		// A missing Privilege element gives null, and flag then reports every privilege as false.
		Element privilege = (Element)root.getElementsByTagName("Privilege").item(0);
		info.fgPrivilegeMenu = flag(privilege, "Menu");
		info.fgPrivilegePB = flag(privilege, "PB");
		info.fgPrivilegeBackup = flag(privilege, "Backup");
		info.fgPrivilegePTZ = flag(privilege, "PTZ");
		info.fgPrivilegeRecordStop = flag(privilege, "RecordStop");
		info.fgPrivilegeAlarmStop = flag(privilege, "AlarmStop");
		info.fgPrivilegeScheduleStop = flag(privilege, "ScheduleStop");
		info.fgPrivilegeSystem = flag(privilege, "System");
		info.fgPrivilegePushNoti = flag(privilege, "PushNoti");

		// The same rule applies here: without a Support element, every support flag is false.
		Element support = (Element)root.getElementsByTagName("Support").item(0);
		info.fgDeviceSupportPushNoti = flag(support, "PushNoti");
		info.fgDeviceSupportPeerSDK = flag(support, "PeerSDK");
		info.fgDeviceSupportPushEventMotion = flag(support, "PushEventMotion");
		info.fgDeviceSupportPushEventVLoss = flag(support, "PushEventVLoss");
		info.fgDeviceSupportPushEventAlarmIn = flag(support, "PushEventAlarmIn");
		info.fgDeviceSupportPushEventSystem = flag(support, "PushEventSystem");

		// getElementsByTagName searches all descendants, so every Device element in the answer is
		// listed. Both arrays have the same length, and index i pairs a serial with its name.
		NodeList devices = root.getElementsByTagName("Device");
		info.mCarDeviceListSerial = new String[devices.getLength()];
		info.mCarDeviceListName = new String[devices.getLength()];
		for (int i = 0; i < devices.getLength(); i++) {
			info.mCarDeviceListSerial[i] = ((Element)devices.item(i)).getAttribute("Serial");
			info.mCarDeviceListName[i] = ((Element)devices.item(i)).getAttribute("Name");
		}
		return 0;
	}

	public int getControlStatus(ControlStatus status) {
		Document dom = get("/cgi-bin/status");
		if (dom == null)
			return -1;
		// Only the exact text 1 counts as on; a missing tag gives an empty string and so off.
		status.mRecordOn = "1".equals(text(dom.getDocumentElement(), "Record"));
		status.mScheduleOn = "1".equals(text(dom.getDocumentElement(), "Schedule"));
		return 0;
	}

	public int getAlarmState(AlarmState state) {
		Document dom = get("/cgi-bin/status");
		if (dom == null)
			return -1;
		// Reads the same status answer as getControlStatus, this time from the count and active
		// attributes of the AlarmOut element. A missing element or a non-numeric count throws
		// instead of returning -1.
		Element alarmOut = (Element)dom.getElementsByTagName("AlarmOut").item(0);
		state.mAlarmOutCount = Integer.parseInt(alarmOut.getAttribute("count"));
		state.setAlarmActive(flag(alarmOut, "active"));
		return 0;
	}

	/**
	 * The six control calls differ only in their query, and each returns 0 only on HTTP 200.
	 */
	public int startRecord() {
		return command("/cgi-bin/control?record=on");
	}

	public int stopRecord() {
		return command("/cgi-bin/control?record=off");
	}

	public int scheduleOn() {
		return command("/cgi-bin/control?schedule=on");
	}

	public int scheduleOff() {
		return command("/cgi-bin/control?schedule=off");
	}

	public int alarmOn() {
		return command("/cgi-bin/control?alarm=on");
	}

	public int alarmOff() {
		return command("/cgi-bin/control?alarm=off");
	}

	/**
	 * The device's push items: a PushList document of Item elements, or null on failure.
	 */
	public Document getPushList() {
		return get("/cgi-bin/push");
	}

	/**
	 * Replaces the device's push items with those of the given PushList document.
	 */
	public int setPushList(Document list) {
		return command("/cgi-bin/push", list);
	}

	/**
	 * Opens a request to the DVR with the device's credentials; the caller connects it.
	 */
	protected HttpURLConnection open(String pathAndQuery) throws IOException {
		// pathAndQuery must start with / and must already carry its own encoding.
		URL url = new URL("http", mDevice.mHostname, mDevice.mPort, pathAndQuery);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		String credentials = mDevice.mUsername + ":" + mDevice.mPassword;
		// The credentials are joined as user:password and Base64-encoded without line breaks, as
		// HTTP Basic authentication expects; getBytes uses the platform's default charset.
		conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		// Waits at most 5 s to connect and 10 s between reads before throwing, and get and command
		// turn that exception into a failed result.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * Sends a request whose answer carries nothing but its status: 0 for 200.
	 */
	protected int command(String pathAndQuery) {
		return command(pathAndQuery, null);
	}

	/**
	 * The same, posting the given document when there is one.
	 */
	protected int command(String pathAndQuery, Document body) {
		// Reset first, so a request that throws leaves 0 rather than the previous status, and the
		// method returns -1.
		mStatusCode = 0;
		try {
			HttpURLConnection conn = open(pathAndQuery);
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				// Serialises the DOM straight into the request body with a default identity
				// transformer.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(body), new StreamResult(os));
				os.close();
			}
			// getResponseCode sends the request, including any body written above, and waits for
			// the status.
			mStatusCode = conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			Log.e("NDKIM", "DVR request failed " + e);
		}
		// Any status other than 200, including 0 after an exception, gives -1.
		return (mStatusCode == HttpURLConnection.HTTP_OK) ? 0 : -1;
	}

	/**
	 * Sends a request and parses its answer; null unless the DVR answered 200 with a document.
	 */
	protected Document get(String pathAndQuery) {
		mStatusCode = 0;
		try {
			HttpURLConnection conn = open(pathAndQuery);
			// Any status other than 200 returns null without reading the body; the status stays in
			// mStatusCode for the caller.
			mStatusCode = conn.getResponseCode();
			if (mStatusCode != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			try {
				// A parse error is caught below, so the caller sees null while mStatusCode still
				// holds 200.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e("NDKIM", "DVR request failed " + e);
			return null;
		}
	}

	/**
	 * Percent-encodes a query value as UTF-8. The catch covers only the checked exception for an
	 * unsupported charset, which UTF-8 never raises.
	 */
	protected static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return value;
		}
	}

	/**
	 * Returns the first descendant with the tag, trimmed. A missing tag gives an empty string
	 * rather than null, so callers can compare or parse the result without a null check.
	 */
	protected static String text(Element root, String tag) {
		Element element = (Element)root.getElementsByTagName(tag).item(0);
		return (element == null) ? "" : element.getTextContent().trim();
	}

	/**
	 * True only when the element exists and the attribute is exactly 1; a null element or an
	 * absent attribute gives false.
	 */
	protected static boolean flag(Element element, String attribute) {
		return element != null && "1".equals(element.getAttribute(attribute));
	}
}
