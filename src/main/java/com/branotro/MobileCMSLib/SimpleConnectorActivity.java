/*
 * Sends the typed ID to a background EasyConnectionWorker and waits for its answer on mHandler. A
 * success returns the reported ID, host and port with result 1 and closes the screen. A failure
 * shows an alert and leaves the screen open so the user can try again.
 */
package com.branotro.MobileCMSLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

/**
 * Easy connection: asks the easy-connection server where the DVR with the typed ID can be
 * reached. Extras Unique_ID, Unique_hostname and Unique_port come in and, with result 1, go back
 * with what the server reported.
 */
public class SimpleConnectorActivity extends Activity implements View.OnClickListener {
	private EditText mUniqueID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_connector);

		mUniqueID = (EditText)findViewById(R.id.easy_connection_uniqueid);
		mUniqueID.setText(getIntent().getStringExtra("Unique_ID"));
		findViewById(R.id.easy_connection_done).setOnClickListener(this);
		findViewById(R.id.easy_connection_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.easy_connection_done) {
			// Surrounding spaces are trimmed, and an ID that is left empty is refused before any
			// query is made.
			String uniqueID = mUniqueID.getText().toString().trim();
			if (uniqueID.length() == 0) {
				alertMessage("Please fill in the Easy Connection ID.");
				return;
			}
			// A new worker is started for every Done click; its answer comes back only through
			// mHandler.
			EasyConnectionWorker worker = new EasyConnectionWorker();
			worker.setHandler(mHandler);
			worker.setUniqueID(uniqueID);
			worker.setOem(MobileCMSLib.gOem);
			worker.start();
		} else if (v.getId() == R.id.easy_connection_cancel) {
			// Cancel returns no extras.
			setResult(MobileCMSLib.RetCodeCancel);
			finish();
		}
	}

	private void alertMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show();
	}

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and can show
	 * dialogs and finish.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Other message types are ignored.
			if (message.what != EasyConnectionWorker.QueryResult)
				return;
			// arg1 equal to 1 means success; anything else shows the failure message.
			if (message.arg1 != 1) {
				alertMessage(MobileCMSMessage.AccessFailed);
				return;
			}
			EasyConnectionWorker.EasyData data = (EasyConnectionWorker.EasyData)message.obj;
			Intent result = new Intent();
			result.putExtra("Unique_ID", data.mDeviID);
			result.putExtra("Unique_hostname", data.mExternalHost);
			result.putExtra("Unique_port", data.mExternalPort);
			setResult(MobileCMSLib.RetCodeOk, result);
			finish();
		}
	};
}
