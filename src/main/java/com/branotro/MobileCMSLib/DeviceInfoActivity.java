/*
 * Lets the user enter or edit a DVR's name, host, username and password, then checks them by
 * querying the device before saving. On Done the fields are validated and copied into mDevice, and
 * a QueryThread asks DeviceClient for device information off the UI thread. It posts the outcome
 * to one of two handlers that run on the UI thread. For a frontend reply, mCarHandler offers a
 * list of attached devices and queries again with the chosen serial; otherwise mHandler copies the
 * reported capabilities into mDevice, stores it in DeviceList and finishes with RetCodeOk. An
 * easy-connection button can fill the host from SimpleConnectorActivity's result.
 */
package com.branotro.MobileCMSLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DeviceInfoActivity extends Activity implements View.OnClickListener {
	private DeviceList mDeviceList;
	/**
	 * The device being edited, either a fresh Device or the DeviceList entry chosen by the caller;
	 * saveFields, onActivityResult and both handlers change it in place.
	 */
	private Device mDevice;
	private AlertDialog.Builder mCarListDialogBuilder;
	private AlertDialog mTryToAccessAlert;
	/**
	 * Message code shared by both handlers for a finished query; arg1 carries queryInfo's return
	 * value, and nonzero means failure.
	 */
	private static final int QueryResult = 100;
	private DeviceClient mDeviceClient;
	private CarDeviceSelectPopup mCarDeviceSelectPopup;
	
	/**
	 * Serials from the last frontend reply, written by QueryThread before it posts to mCarHandler,
	 * so the chooser's click can map a list position back to a serial.
	 */
	private String [] mCarDeviceListSerial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_info_activity);

		// A missing or negative DeviceIndex means adding a new device; otherwise the activity
		// edits the stored entry at that index.
		int deviceIndex = getIntent().getIntExtra("DeviceIndex", -1);
		mDeviceList = new DeviceList(this);
		mDevice = (deviceIndex < 0) ? new Device() : mDeviceList.deviceAtIndex(deviceIndex);

		updateFields(mDevice);
		
		// The client is initialised before any QueryThread can use it and is terminated in
		// onDestroy.
		mDeviceClient = new DeviceClient();
		mDeviceClient.initialize();

		Button buttonDone = (Button) findViewById(R.id.done);
		buttonDone.setOnClickListener(this);
		Button buttonCancel = (Button) findViewById(R.id.cancel);
		buttonCancel.setOnClickListener(this);

		mTryToAccessAlert = new AlertDialog.Builder(this).setMessage("Try to access the DVR...").create();
				
		mCarListDialogBuilder = new AlertDialog.Builder(this);
		
		Button easy_connection = (Button)findViewById(R.id.device_info_easy_connection);
		if(easy_connection!=null)
			easy_connection.setOnClickListener(this);
		
		// Rejects a whole inserted chunk if it holds any whitespace character, e.g. typing or
		// pasting "a b" inserts nothing; returning null keeps the input as typed. The name field
		// does not get this filter.
		InputFilter noSpace = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for(int i=start; i<end; i++) {
					char ch = source.charAt(i);
					if(Character.isSpace(ch)) {
						return "";
					}
				}
				return null;
			}
		};

		EditText device_info_name = (EditText) findViewById(R.id.device_info_name);
		EditText hostinput = (EditText) findViewById(R.id.device_info_host);
		hostinput.setFilters(new InputFilter[] {noSpace});
		EditText userinput = (EditText) findViewById(R.id.device_info_username);
		userinput.setFilters(new InputFilter[] {noSpace});
		EditText passwordinput = (EditText) findViewById(R.id.device_info_password);
		passwordinput.setFilters(new InputFilter[] {noSpace});
	}
	
    private void initCarDeviceListPopup()
    {
    	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sDeviceListViewHere = layoutInflater.inflate(R.layout.car_device_list_popup, null ,false);
                        
	    mCarDeviceSelectPopup = new CarDeviceSelectPopup(sDeviceListViewHere, 100, 100, true);
	    
	    mCarDeviceSelectPopup.showAtLocation(findViewById(R.id.device_info), Gravity.CENTER, 0, 0);	    
    } 

	private void updateFields(Device device) {
		if (device != null) {
			EditText device_info_name = (EditText) findViewById(R.id.device_info_name);
			device_info_name.setText(device.mName);
			EditText hostinput = (EditText) findViewById(R.id.device_info_host);
			hostinput.setText(device.mHost);
			EditText userinput = (EditText) findViewById(R.id.device_info_username);
			userinput.setText(device.mUsername);
			EditText passwordinput = (EditText) findViewById(R.id.device_info_password);
			passwordinput.setText(device.mPassword);
		}
	}

	/**
	 * Copies trimmed text back into the device; the host goes through setHost rather than being
	 * assigned to mHost directly.
	 */
	private void saveFields(Device device) {
		if (device != null) {
			EditText device_info_name = (EditText) findViewById(R.id.device_info_name);
			device.mName = device_info_name.getText().toString().trim();
			EditText hostinput = (EditText) findViewById(R.id.device_info_host);
			device.setHost(hostinput.getText().toString().trim());
			EditText userinput = (EditText) findViewById(R.id.device_info_username);
			device.mUsername = userinput.getText().toString().trim();
			EditText passwordinput = (EditText) findViewById(R.id.device_info_password);
			device.mPassword = passwordinput.getText().toString().trim();
		}
	}

	/**
	 * Checks the fields in screen order and stops at the first empty one, showing one alert for
	 * it. Only the name is trimmed first, so a name of only spaces fails; the other three fields
	 * already refuse whitespace through the filter set in onCreate.
	 */
	private boolean validateFields() {
		EditText device_info_name = (EditText) findViewById(R.id.device_info_name);
		if (device_info_name.getText().toString().trim().equals("") ) {
			alertMessage("Please fill in the name of the DVR.");
			return false;
		}
		EditText hostinput = (EditText) findViewById(R.id.device_info_host);
		if (hostinput.getText().toString().equals("") ) {
			alertMessage("Please fill in the host address.");
			return false;
		}
		EditText userinput = (EditText) findViewById(R.id.device_info_username);
		if (userinput.getText().toString().equals("") ) {
			alertMessage("Please fill in your username.");
			return false;
		}
		EditText passwordinput = (EditText) findViewById(R.id.device_info_password);
		if (passwordinput.getText().toString().equals("") ) {
			alertMessage("Please fill in your password.");
			return false;
		}
		return true;
	}

	private void alertMessage(String msg) {
		AlertDialog alertMessage = new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();

		alertMessage.show();
	}

	public void onClick(View v) {
		if(v.getId() == R.id.done) {
			if (validateFields()) {
	            saveFields(mDevice);
	            // The query blocks on the network, so it runs on its own thread and reports back
	            // through mHandler or mCarHandler.
	            QueryThread queryThread = new QueryThread();
	    		queryThread.start();
			}
		} else if(v.getId() == R.id.cancel) {
			setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else if (v.getId() == R.id.device_info_easy_connection) {
			// Passes the current easy-connection values so the connector can start from them; the
			// answer comes back in onActivityResult under request code 1001.
			Intent intent = new Intent(this, SimpleConnectorActivity.class);
			intent.putExtra("Unique_ID",mDevice.mEasyConnection);
			intent.putExtra("Unique_hostname",mDevice.mHostname);
			intent.putExtra("Unique_port",mDevice.mPort);
			startActivityForResult(intent,1001);
		}
	}

	public void onDestroy() {
		mDeviceClient.terminate();
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code passed to startActivityForResult above; only RetCodeOk
		// carries connection data.
		if (requestCode == 1001 && resultCode == MobileCMSLib.RetCodeOk) {
			mDevice.mEasyConnection = data.getStringExtra("Unique_ID");
			mDevice.mHostname = data.getStringExtra("Unique_hostname");
			mDevice.mPort = data.getIntExtra("Unique_port",0);
			
			// The host field is rebuilt from the returned parts, e.g. hostname "h" and port 8080
			// give "h:8080"; a missing port extra yields 0.
			mDevice.mHost = mDevice.mHostname+":"+mDevice.mPort;
			updateFields(mDevice);
		}
	
	}
	
	/**
	 * Runs on the UI thread and handles a frontend reply by turning the reported attached devices
	 * into a choice list.
	 */
	Handler mCarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case QueryResult:
					DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
					// Nonzero arg1 means queryInfo failed; the status code kept by the client
					// picks the message, and any other code gives the generic one.
					if(msg.arg1 != 0) {
						if (mDeviceClient.getStatusCode() == 401) {
							alertMessage("Invalid username or password.");
						} else if (mDeviceClient.getStatusCode() == 403) {
							alertMessage("The administrator password is required.\nPlease login as administrator then try again.");
						} else if (mDeviceClient.getStatusCode() == 503) {
							alertMessage("Connection exceeds limits.\nTry again later.");
						}else {
							alertMessage("Failed to access the DVR.");
						}
						break;
					}
					
					// Each label joins serial and name, e.g. serial "A1" and name "Cam" give
					// "A1,Cam", an empty serial gives "Cam" and an empty name gives "A1,"; the two
					// arrays are read by the same index.
					String [] carModel = new String[deviceInfo.mCarDeviceListSerial.length];
					for (int i = 0;i<deviceInfo.mCarDeviceListSerial.length;i++) {
						carModel[i] = "";
						if(deviceInfo.mCarDeviceListSerial[i].length() > 0)
							carModel[i] += deviceInfo.mCarDeviceListSerial[i]+",";
						
						if(deviceInfo.mCarDeviceListName[i].length() > 0)
							carModel[i] += deviceInfo.mCarDeviceListName[i];
					}
					
					mCarListDialogBuilder.setTitle("Choose the Device");
					mCarListDialogBuilder.setItems(carModel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							// The chosen position indexes mCarDeviceListSerial, which matches the
							// labels built above. The new query runs through QueryThread again
							// with that serial set on mDevice.
							mDevice.mSerial = mCarDeviceListSerial[which];
							QueryThread queryThread = new QueryThread();
							queryThread.start();					
						}
					});
					
					
					AlertDialog carDeviceListDialog = mCarListDialogBuilder.create();
					carDeviceListDialog.show();
					
					break;
			}
		}
	};
	
	/**
	 * Handles a non-frontend reply on the UI thread; on success it copies counts, identity,
	 * privilege and support flags into mDevice and stores it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case QueryResult:
					DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
					if(msg.arg1 != 0) {
						if (mDeviceClient.getStatusCode() == 401) {
							alertMessage("Invalid username or password.");
						} else if (mDeviceClient.getStatusCode() == 403) {
							alertMessage("The administrator password is required.\nPlease login as administrator then try again.");
						} else if (mDeviceClient.getStatusCode() == 503) {
							alertMessage("Connection exceeds limits.\nTry again later.");
						}else {
							alertMessage("Failed to access the DVR.");
						}
						break;
					}
					
					mDevice.mChannelCount = deviceInfo.mChannelCount;
					mDevice.mSerial = deviceInfo.mSerial;
					mDevice.mModel = deviceInfo.mModel;
					mDevice.mPrivilege.fgMenu = deviceInfo.fgPrivilegeMenu ;
					mDevice.mPrivilege.fgPB = deviceInfo.fgPrivilegePB ;
					mDevice.mPrivilege.fgBackup = deviceInfo.fgPrivilegeBackup;
					mDevice.mPrivilege.fgPTZ = deviceInfo.fgPrivilegePTZ;
					mDevice.mPrivilege.fgRecordStop = deviceInfo.fgPrivilegeRecordStop;
					mDevice.mPrivilege.fgAlarmStop = deviceInfo.fgPrivilegeAlarmStop;
					mDevice.mPrivilege.fgScheduleStop = deviceInfo.fgPrivilegeScheduleStop;
					mDevice.mPrivilege.fgSystem = deviceInfo.fgPrivilegeSystem;
					mDevice.mPrivilege.fgPushNoti = deviceInfo.fgPrivilegePushNoti;
					mDevice.mSupport.fgPeerSDK = deviceInfo.fgDeviceSupportPeerSDK;
					mDevice.mSupport.fgPushNoti = deviceInfo.fgDeviceSupportPushNoti;
					mDevice.mSupport.fgPushEventMotion = deviceInfo.fgDeviceSupportPushEventMotion;
					mDevice.mSupport.fgPushEventVLoss = deviceInfo.fgDeviceSupportPushEventVLoss;
					mDevice.mSupport.fgPushEventAlarmIn = deviceInfo.fgDeviceSupportPushEventAlarmIn;
					mDevice.mSupport.fgPushEventSystem = deviceInfo.fgDeviceSupportPushEventSystem;

					mDevice.mAlarmInCount = deviceInfo.mAlarmInCount;
					mDevice.mAlarmOutCount = deviceInfo.mAlarmOutCount;

					// Records that the device information was filled at level
					// CONFIG_DEVICE_INFO_LEVEL.
					mDevice.mLevelOfDeviceInformation = Device.CONFIG_DEVICE_INFO_LEVEL;

					// A negative mDevid marks a device not yet stored, so it is inserted;
					// otherwise the existing entry is updated.
					if (mDevice.mDevid < 0)
						mDeviceList.insertDevice(mDevice);
					else
						mDeviceList.updateDevice(mDevice);

					// RetCodeOk (1) equals Activity.RESULT_FIRST_USER, which differs from both
					// RESULT_OK (-1) and RESULT_CANCELED (0).
					setResult(MobileCMSLib.RetCodeOk);
					DeviceInfoActivity.this.finish();
					break;
			}
		}
	};
	
	/**
	 * Queries the device with the values already saved in mDevice and hands the DeviceInfo to a
	 * handler. The message is posted whether the query succeeded or not, so the UI thread shows
	 * either an alert or the next step.
	 */
	class QueryThread extends Thread {
		public void run() {
			DeviceInfo deviceInfo = new DeviceInfo();
			Message msg = new Message();
			
			mDeviceClient.setDevice(mDevice);
			// ret is passed on in arg1 so the receiving handler can tell success from failure.
			int ret = mDeviceClient.queryInfo(deviceInfo);
			// A frontend reports a list of attached devices to choose from
			if (deviceInfo.mModel.equalsIgnoreCase("FRONTEND-HTTP")) {
				msg.what = QueryResult;
				msg.arg1 = ret;
				msg.obj = deviceInfo;
				
				mCarDeviceListSerial = deviceInfo.mCarDeviceListSerial;
				
				mCarHandler.sendMessage(msg);
			} else {
				msg.what = QueryResult;
				msg.arg1 = ret;
				msg.obj = deviceInfo;
				
				mHandler.sendMessage(msg);
			}
		}
	}
}
