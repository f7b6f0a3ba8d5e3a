/*
 * Loads the device chosen by DeviceIndex from DeviceList, fetches its PushList document on a
 * background thread, and lets the user edit that document in memory before posting it back.
 * Network work always runs off the UI thread and reports through mHandler. mHandler hides the
 * waiting dialog, then shows an error, fills the list from a read, or finishes after a successful
 * write. The list view reads every row straight from mList, so a DOM edit followed by
 * notifyDataSetChanged is all the adapter needs. Only events the device supports can be edited,
 * while the cells show all four.
 */
package com.branotro.MobileCMSLib.GCM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branotro.MobileCMSLib.Device;
import com.branotro.MobileCMSLib.DeviceClient;
import com.branotro.MobileCMSLib.DeviceList;
import com.branotro.MobileCMSLib.MobileCMSLib;
import com.branotro.MobileCMSLib.MobileCMSMessage;
import com.branotro.MobileCMSLib.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The push items stored on one device (extra DeviceIndex): who receives them and for which events.
 * Add New adds this phone's item, a tap on an item edits its events or deletes it; Done writes the
 * list back to the DVR (result 1), Cancel leaves the DVR as it was (0).
 */
public class GCMItemListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message codes that tell mHandler whether a read or a write finished.
	 */
	private static final int ReadResult = 100;
	private static final int WriteResult = 101;
	/** Event attributes of an Item, in the order of the cell's check boxes. */
	private static final String[] EVENTS = {"motion", "vloss", "alarmin", "system"};
	/**
	 * Parallel to EVENTS: the check box for EVENTS[i] has the id CELL_IDS[i].
	 */
	private static final int[] CELL_IDS = {R.id.gcmitem_cell_motion, R.id.gcmitem_cell_vloss, R.id.gcmitem_cell_alarm_in, R.id.gcmitem_cell_system};

	private DeviceClient mDeviceClient;
	/**
	 * Null until the first read succeeds; the adapter shows no rows before then.
	 */
	private Document mList;
	private AlertDialog mTryToAccessAlert;
	private BaseAdapter mAdapter;
	/** The events the device supports: their attributes and names. */
	private ArrayList<String> mEvents = new ArrayList<String>();
	private ArrayList<String> mEventNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gcmitem_list);
		setTitle(R.string.title_activity_gcmitemlist);

		// An index of -1, or one past the end, gives a null device, and the reads of its fields
		// below would then throw.
		Device device = new DeviceList(this).deviceAtIndex(getIntent().getIntExtra("DeviceIndex", -1));
		mDeviceClient = new DeviceClient();
		mDeviceClient.initialize();
		mDeviceClient.setDevice(device);

		boolean[] supported = {device.mSupport.fgPushEventMotion, device.mSupport.fgPushEventVLoss,
				device.mSupport.fgPushEventAlarmIn, device.mSupport.fgPushEventSystem};
		// names[i] labels EVENTS[i]; only supported pairs are copied, so mEvents and mEventNames
		// stay index-aligned.
		String[] names = {getString(R.string.motion), "Video Loss", getString(R.string.alarm), getString(R.string.system)};
		for (int i = 0; i < EVENTS.length; i++) {
			if (supported[i]) {
				mEvents.add(EVENTS[i]);
				mEventNames.add(names[i]);
			}
		}

		findViewById(R.id.gcmitem_list_button_addnew).setOnClickListener(this);
		findViewById(R.id.gcmitem_list_button_cancel).setOnClickListener(this);
		findViewById(R.id.gcmitem_list_button_done).setOnClickListener(this);
		mAdapter = new ItemAdapter();
		ListView listView = (ListView)findViewById(R.id.gcmitem_list_view);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		mTryToAccessAlert = new AlertDialog.Builder(this).setMessage(MobileCMSMessage.TryToAccess).create();
		// Starts the first read; mHandler enables Add New and Done once that read succeeds.
		request(null);
	}

	@Override
	public void onDestroy() {
		// Dismisses the dialog so it does not outlive the activity; terminate on the base
		// DeviceClient does nothing.
		mTryToAccessAlert.dismiss();
		mDeviceClient.terminate();
		super.onDestroy();
	}

	/**
	 * Reads the device's list (list null) or writes the given one, on a thread of its own; the
	 * result goes to mHandler.
	 */
	private void request(final Document list) {
		// Shown on the UI thread before the worker starts; mHandler hides it when the result
		// arrives.
		mTryToAccessAlert.show();
		new Thread() {
			@Override
			public void run() {
				if (list == null) {
					Document read = mDeviceClient.getPushList();
					// arg1 carries 0 or -1, so mHandler tests success the same way for both
					// requests; obj carries the document that was read.
					mHandler.obtainMessage(ReadResult, (read == null) ? -1 : 0, 0, read).sendToTarget();
				} else
					mHandler.obtainMessage(WriteResult, mDeviceClient.setPushList(list), 0).sendToTarget();
			}
		}.start();
	}

	/**
	 * Created in a field initializer while the activity is constructed on the UI thread, so
	 * handleMessage runs on that thread and may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mTryToAccessAlert.hide();
			// A failure is explained from the status the client kept: 401, 403 and 503 get their
			// own messages, and 0 or any other status gets a general one.
			if (msg.arg1 != 0) {
				if (mDeviceClient.getStatusCode() == 401)
					alertMessage(MobileCMSMessage.AuthenticationFailed);
				else if (mDeviceClient.getStatusCode() == 403)
					alertMessage(MobileCMSMessage.Forbidden);
				else if (mDeviceClient.getStatusCode() == 503)
					alertMessage(MobileCMSMessage.ExceedConnectionLimit);
				else
					alertMessage(MobileCMSMessage.AccessFailed);
			} else if (msg.what == ReadResult) {
				mList = (Document)msg.obj;
				mAdapter.notifyDataSetChanged();
				findViewById(R.id.gcmitem_list_button_addnew).setEnabled(true);
				findViewById(R.id.gcmitem_list_button_done).setEnabled(true);
			} else {
				// Only a successful write ends the activity with RetCodeOk; after a failed write
				// the activity stays open for another try.
				setResult(MobileCMSLib.RetCodeOk);
				finish();
			}
		}
	};

	private void alertMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show();
	}

	private Element item(int position) {
		// Item elements are found anywhere in the document, in document order, so a position
		// matches the adapter's row.
		return (Element)mList.getElementsByTagName("Item").item(position);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gcmitem_list_button_addnew) {
			// The adapter has one row per Item element, so count is the number of items already
			// stored.
			int count = mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				// One item per phone: an existing item addressed to this phone's id stops the add.
				if (GCM.gGCMDeviceID.equals(item(i).getAttribute("to"))) {
					Toast.makeText(this, R.string.already_registered, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The limit depends on whether gLiteVersion marks the lite build; once count reaches
			// that limit, no item is added.
			if (count >= ((MobileCMSLib.gLiteVersion == MobileCMSLib.LITE_VERSION) ? MobileCMSLib.LITE_VERSION_GCM_LIMIT : MobileCMSLib.PRO_VERSION_GCM_LIMIT)) {
				Toast.makeText(this, "Exceeded maximum GCM number.", Toast.LENGTH_SHORT).show();
				return;
			}
			Element item = mList.createElement("Item");
			item.setAttribute("to", GCM.gGCMDeviceID);
			// All four attributes are written, supported ones as 1 and the rest as 0, so the new
			// item subscribes to every event the device supports.
			for (String event : EVENTS)
				item.setAttribute(event, mEvents.contains(event) ? "1" : "0");
			// Stored in seconds since the epoch; the cell multiplies the value by 1000 before
			// showing it.
			item.setAttribute("time", String.valueOf(System.currentTimeMillis() / 1000));
			// Appended to the root, so the new item becomes the last row; nothing reaches the DVR
			// until Done.
			mList.getDocumentElement().appendChild(item);
			mAdapter.notifyDataSetChanged();
		} else if (v.getId() == R.id.gcmitem_list_button_done) {
			// Posts the whole edited document; the result returns through mHandler as WriteResult.
			request(mList);
		} else if (v.getId() == R.id.gcmitem_list_button_cancel) {
			setResult(MobileCMSLib.RetCodeCancel);
			finish();
		}
	}

	/**
	 * Edits the tapped item: its events among those the device supports, or Delete.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Element item = item(position);
		// The dialog writes each box change into this array, so the empty listener below needs no
		// code and Done only reads the array.
		final boolean[] checked = new boolean[mEvents.size()];
		for (int i = 0; i < checked.length; i++)
			checked[i] = "1".equals(item.getAttribute(mEvents.get(i)));

		// Cancel closes the dialog and leaves the item unchanged.
		new AlertDialog.Builder(this).setTitle(R.string.event)
			.setMultiChoiceItems(mEventNames.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
			})
			.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only supported events are rewritten; the stored value of an unsupported
					// event stays as it was.
					for (int i = 0; i < checked.length; i++)
						item.setAttribute(mEvents.get(i), checked[i] ? "1" : "0");
					mAdapter.notifyDataSetChanged();
				}
			})
			.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removing the element shifts every later item up one position, and the
					// refresh shows that.
					item.getParentNode().removeChild(item);
					mAdapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/** One activity_gcmitem_cell per Item: who receives, its events and when it was added. */
	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero before the first read, so the list stays empty until mList arrives.
			return (mList == null) ? 0 : mList.getElementsByTagName("Item").getLength();
		}

		@Override
		public Object getItem(int position) {
			return item(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled view, which has the same layout because this adapter has only one
			// view type.
			View cell = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.activity_gcmitem_cell, parent, false);
			Element item = item(position);
			((TextView)cell.findViewById(R.id.gcmitem_cell_to_whom)).setText(item.getAttribute("to"));
			for (int i = 0; i < EVENTS.length; i++)
				((CheckBox)cell.findViewById(CELL_IDS[i])).setChecked("1".equals(item.getAttribute(EVENTS[i])));
			// An item without a time shows a blank. Otherwise the seconds are scaled to
			// milliseconds and formatted in the default locale and time zone.
			String time = item.getAttribute("time");
			((TextView)cell.findViewById(R.id.gcmitem_cell_time))
				.setText((time.length() == 0) ? "" : DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(time) * 1000)));
			return cell;
		}
	}
}
