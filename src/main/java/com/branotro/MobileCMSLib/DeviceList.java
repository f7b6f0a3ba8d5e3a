/*
 * Keeps devices in the device table, and the channel layout of virtual devices in
 * virtual_device_element, keyed by virtual device id and layout channel. Reads build a fresh
 * Device from a cursor row through queryDevice, and writes turn a Device into column values
 * through valuesOf. A new column therefore has to be added to onCreate, queryDevice and valuesOf
 * together. Rows are ordered by rank, then id, and an index is a position in that order, not an
 * id. Deleting a device also clears the layout stored under its id.
 */
package com.branotro.MobileCMSLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The stored devices and the channels of the virtual devices, in one SQLite database. Every read
 * goes to the database, so several lists open at once see each other's changes.
 */
public class DeviceList extends SQLiteOpenHelper {
	private static final String DatabaseName = "devices.db";
	/**
	 * Sort order for every device query; ties in rank fall back to insertion order, because id is
	 * autoincremented.
	 */
	private static final String DeviceOrder = "rank, id";

	public DeviceList(Context context) {
		// Schema version 1; onUpgrade does nothing, so raising this number leaves existing tables
		// as they are.
		super(context, DatabaseName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Booleans are stored as INTEGER 0 or 1, and AUTOINCREMENT keeps the ids of deleted
		// devices from being reused.
		db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, rank INTEGER, level INTEGER,"
				+ " cms_id TEXT, name TEXT, host TEXT, hostname TEXT, port INTEGER, username TEXT, password TEXT,"
				+ " description TEXT, channel_count INTEGER, serial TEXT, model TEXT, virtual INTEGER,"
				+ " easy_connection TEXT, alarm_in_count INTEGER, alarm_out_count INTEGER,"
				+ " privilege_menu INTEGER, privilege_pb INTEGER, privilege_backup INTEGER, privilege_ptz INTEGER,"
				+ " privilege_record_stop INTEGER, privilege_alarm_stop INTEGER, privilege_schedule_stop INTEGER,"
				+ " privilege_system INTEGER, privilege_push_noti INTEGER,"
				+ " support_push_noti INTEGER, support_peer_sdk INTEGER, support_push_event_motion INTEGER,"
				+ " support_push_event_vloss INTEGER, support_push_event_alarm_in INTEGER,"
				+ " support_push_event_system INTEGER, noti_push_service INTEGER, noti_more INTEGER)");
		// The composite key allows one row per layout channel of a virtual device; device_id and
		// device_channel point at a stored device and one of its channels.
		db.execSQL("CREATE TABLE virtual_device_element (virtual_device_id INTEGER, layout_channel INTEGER,"
				+ " device_id INTEGER, device_channel INTEGER, PRIMARY KEY (virtual_device_id, layout_channel))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int count() {
		// COUNT(*) always yields exactly one row, so moveToFirst always finds a row here.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM device", null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Devices are indexed in the order of their rank, then of their insertion; null when the index
	 * is out of range.
	 */
	public Device deviceAtIndex(int index) {
		// A negative index would make an invalid LIMIT clause, so it is rejected first.
		if (index < 0)
			return null;
		// SQLite reads "offset,count" as a LIMIT. Index 2 gives "2,1", which skips two rows and
		// returns the third in rank, id order. Past the end no row comes back, and queryDevice
		// returns null.
		return queryDevice(null, null, String.valueOf(index) + ",1");
	}

	public Device deviceWithID(int devid) {
		// Null when no row has that id.
		return queryDevice("id = ?", new String[] { String.valueOf(devid) }, null);
	}

	public void insertDevice(Device device) {
		// insert returns the new row id, or -1 on failure, and that value becomes mDevid. The id
		// column is not in valuesOf, so SQLite assigns it.
		device.mDevid = (int)getWritableDatabase().insert("device", null, valuesOf(device));
	}

	public void updateDevice(Device device) {
		// Matches on mDevid, so the device must have been inserted or read first; every column
		// except id is rewritten.
		getWritableDatabase().update("device", valuesOf(device), "id = ?",
				new String[] { String.valueOf(device.mDevid) });
	}

	/**
	 * A virtual device's channels go with it.
	 */
	public void deleteDevice(Device device) {
		String[] id = new String[] { String.valueOf(device.mDevid) };
		SQLiteDatabase db = getWritableDatabase();
		// For a device that is not virtual, the second delete finds no rows.
		db.delete("device", "id = ?", id);
		db.delete("virtual_device_element", "virtual_device_id = ?", id);
	}

	/**
	 * The element shown in the given layout channel of a virtual device, or null.
	 */
	public VirtualDeviceElement virtualDeviceAtIndex(int virtualDevid, int layoutChannel) {
		// Selects by the table's full primary key, so at most one row can match.
		Cursor cursor = getReadableDatabase().query("virtual_device_element",
				new String[] { "device_id", "device_channel" }, "virtual_device_id = ? AND layout_channel = ?",
				new String[] { String.valueOf(virtualDevid), String.valueOf(layoutChannel) }, null, null, null);
		try {
			// No row for that layout channel means the channel is empty.
			if (!cursor.moveToFirst())
				return null;
			VirtualDeviceElement element = new VirtualDeviceElement();
			element.mRefVirtualDeviceID = virtualDevid;
			element.mLayoutChannel = layoutChannel;
			element.mRefDeviceID = cursor.getInt(0);
			element.mDeviceChannel = cursor.getInt(1);
			return element;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Replaces a virtual device's channels: element i goes to layout channel i.
	 */
	public void setVirtualDeviceElements(int virtualDevid, List<VirtualDeviceElement> elements) {
		SQLiteDatabase db = getWritableDatabase();
		// Old rows are deleted first, so a shorter list leaves no stale channels behind: five old
		// channels replaced by two elements leave only channels 0 and 1.
		db.delete("virtual_device_element", "virtual_device_id = ?", new String[] { String.valueOf(virtualDevid) });
		for (int i = 0; i < elements.size(); i++) {
			VirtualDeviceElement element = elements.get(i);
			// The passed elements are updated in place to match their stored virtual device and
			// position.
			element.mRefVirtualDeviceID = virtualDevid;
			element.mLayoutChannel = i;
			ContentValues values = new ContentValues();
			values.put("virtual_device_id", virtualDevid);
			values.put("layout_channel", i);
			values.put("device_id", element.mRefDeviceID);
			values.put("device_channel", element.mDeviceChannel);
			db.insert("virtual_device_element", null, values);
		}
	}

	private Device queryDevice(String selection, String[] args, String limit) {
		// Null columns select all columns, so the row is read by column name with
		// getColumnIndexOrThrow and does not depend on column order.
		Cursor c = getReadableDatabase().query("device", null, selection, args, null, null, DeviceOrder, limit);
		try {
			// An empty result means no device; only the first row is read.
			if (!c.moveToFirst())
				return null;
			Device device = new Device();
			device.mDevid = c.getInt(c.getColumnIndexOrThrow("id"));
			device.mRank = c.getInt(c.getColumnIndexOrThrow("rank"));
			device.mLevelOfDeviceInformation = c.getInt(c.getColumnIndexOrThrow("level"));
			device.mCmsID = c.getString(c.getColumnIndexOrThrow("cms_id"));
			device.mName = c.getString(c.getColumnIndexOrThrow("name"));
			device.mHost = c.getString(c.getColumnIndexOrThrow("host"));
			device.mHostname = c.getString(c.getColumnIndexOrThrow("hostname"));
			device.mPort = c.getInt(c.getColumnIndexOrThrow("port"));
			device.mUsername = c.getString(c.getColumnIndexOrThrow("username"));
			device.mPassword = c.getString(c.getColumnIndexOrThrow("password"));
			device.mDescription = c.getString(c.getColumnIndexOrThrow("description"));
			device.mChannelCount = c.getInt(c.getColumnIndexOrThrow("channel_count"));
			device.mSerial = c.getString(c.getColumnIndexOrThrow("serial"));
			device.mModel = c.getString(c.getColumnIndexOrThrow("model"));
			// Booleans are written as 0 or 1 by valuesOf, and any non-zero value reads back as
			// true.
			device.mVirtualDevice = c.getInt(c.getColumnIndexOrThrow("virtual")) != 0;
			device.mEasyConnection = c.getString(c.getColumnIndexOrThrow("easy_connection"));
			device.mAlarmInCount = c.getInt(c.getColumnIndexOrThrow("alarm_in_count"));
			device.mAlarmOutCount = c.getInt(c.getColumnIndexOrThrow("alarm_out_count"));
			device.mPrivilege.fgMenu = c.getInt(c.getColumnIndexOrThrow("privilege_menu")) != 0;
			device.mPrivilege.fgPB = c.getInt(c.getColumnIndexOrThrow("privilege_pb")) != 0;
			device.mPrivilege.fgBackup = c.getInt(c.getColumnIndexOrThrow("privilege_backup")) != 0;
			device.mPrivilege.fgPTZ = c.getInt(c.getColumnIndexOrThrow("privilege_ptz")) != 0;
			device.mPrivilege.fgRecordStop = c.getInt(c.getColumnIndexOrThrow("privilege_record_stop")) != 0;
			device.mPrivilege.fgAlarmStop = c.getInt(c.getColumnIndexOrThrow("privilege_alarm_stop")) != 0;
			device.mPrivilege.fgScheduleStop = c.getInt(c.getColumnIndexOrThrow("privilege_schedule_stop")) != 0;
			device.mPrivilege.fgSystem = c.getInt(c.getColumnIndexOrThrow("privilege_system")) != 0;
			device.mPrivilege.fgPushNoti = c.getInt(c.getColumnIndexOrThrow("privilege_push_noti")) != 0;
			device.mSupport.fgPushNoti = c.getInt(c.getColumnIndexOrThrow("support_push_noti")) != 0;
			device.mSupport.fgPeerSDK = c.getInt(c.getColumnIndexOrThrow("support_peer_sdk")) != 0;
			device.mSupport.fgPushEventMotion = c.getInt(c.getColumnIndexOrThrow("support_push_event_motion")) != 0;
			device.mSupport.fgPushEventVLoss = c.getInt(c.getColumnIndexOrThrow("support_push_event_vloss")) != 0;
			device.mSupport.fgPushEventAlarmIn = c.getInt(c.getColumnIndexOrThrow("support_push_event_alarm_in")) != 0;
			device.mSupport.fgPushEventSystem = c.getInt(c.getColumnIndexOrThrow("support_push_event_system")) != 0;
			device.mUserNoti.fgNewFeaturePushService = c.getInt(c.getColumnIndexOrThrow("noti_push_service")) != 0;
			device.mUserNoti.fgNewFeature_More = c.getInt(c.getColumnIndexOrThrow("noti_more")) != 0;
			return device;
		} finally {
			c.close();
		}
	}

	/**
	 * Covers every column except id, under the same names queryDevice reads; the two methods must
	 * be kept in step.
	 */
	private static ContentValues valuesOf(Device device) {
		ContentValues values = new ContentValues();
		values.put("rank", device.mRank);
		values.put("level", device.mLevelOfDeviceInformation);
		values.put("cms_id", device.mCmsID);
		values.put("name", device.mName);
		values.put("host", device.mHost);
		values.put("hostname", device.mHostname);
		values.put("port", device.mPort);
		values.put("username", device.mUsername);
		values.put("password", device.mPassword);
		values.put("description", device.mDescription);
		values.put("channel_count", device.mChannelCount);
		values.put("serial", device.mSerial);
		values.put("model", device.mModel);
		values.put("virtual", device.mVirtualDevice);
		values.put("easy_connection", device.mEasyConnection);
		values.put("alarm_in_count", device.mAlarmInCount);
		values.put("alarm_out_count", device.mAlarmOutCount);
		values.put("privilege_menu", device.mPrivilege.fgMenu);
		values.put("privilege_pb", device.mPrivilege.fgPB);
		values.put("privilege_backup", device.mPrivilege.fgBackup);
		values.put("privilege_ptz", device.mPrivilege.fgPTZ);
		values.put("privilege_record_stop", device.mPrivilege.fgRecordStop);
		values.put("privilege_alarm_stop", device.mPrivilege.fgAlarmStop);
		values.put("privilege_schedule_stop", device.mPrivilege.fgScheduleStop);
		values.put("privilege_system", device.mPrivilege.fgSystem);
		values.put("privilege_push_noti", device.mPrivilege.fgPushNoti);
		values.put("support_push_noti", device.mSupport.fgPushNoti);
		values.put("support_peer_sdk", device.mSupport.fgPeerSDK);
		values.put("support_push_event_motion", device.mSupport.fgPushEventMotion);
		values.put("support_push_event_vloss", device.mSupport.fgPushEventVLoss);
		values.put("support_push_event_alarm_in", device.mSupport.fgPushEventAlarmIn);
		values.put("support_push_event_system", device.mSupport.fgPushEventSystem);
		values.put("noti_push_service", device.mUserNoti.fgNewFeaturePushService);
		values.put("noti_more", device.mUserNoti.fgNewFeature_More);
		return values;
	}
}
