/*
 * Shows the saved devices in a list, lets the user add, edit, delete or open a device and, in lite
 * version 1, shows a tappable store banner. onCreate builds the DeviceList and its adapter, then
 * starts QueryUpnpThread, which walks the list and runs one EasyConnectionWorker per device to
 * look up that device's current external address. Each worker's result comes back through a
 * Handler created on the main thread. When the host or port changed, the device is saved and the
 * adapter refreshed. Add, edit and GCM screens share one request code, and onActivityResult
 * redraws the list when they return without cancelling.
 */
package com.branotro.MobileCMSLib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branotro.MobileCMSLib.GCM.GCM;
import com.branotro.MobileCMSLib.GCM.GCMItemListActivity;
import com.branotro.MobileCMSLib.VirtualDeviceInfo.VirtualDeviceInfoActivity;

import java.util.Locale;

public class DeviceListActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Request code shared by every add, edit and GCM screen started here; onActivityResult only
	 * reacts to this value.
	 */
	private static final int DeviceInfoCode = 100;
	private DeviceListAdapter mAdapter;
	private DeviceList mDeviceList;
	private ImageView mAdvertisementImageView;
	/**
	 * Store package opened by the banner; it is set only in the lite-version 1 path of onCreate
	 * and otherwise stays null, in which case the banner also stays disabled.
	 */
	private String	mPackageName;

	QueryUpnpThread	mUpnpThread = null;
	
    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        View	v = findViewById(R.layout.device_list_activity);
        if(v != null)
			setContentView(v);
        else
			setContentView(R.layout.device_list_activity);

        mAdvertisementImageView = (ImageView)findViewById(R.id.advertisement);
		mAdvertisementImageView.setOnClickListener(this);
		mAdvertisementImageView.setBackgroundColor(0xff000000);
		// The banner starts hidden and disabled, so it neither shows nor takes taps unless an app
		// name below matches.
		mAdvertisementImageView.setEnabled(false);
		mAdvertisementImageView.setVisibility(View.INVISIBLE);
		
    	mDeviceList = new DeviceList(this);
    	mAdapter = new DeviceListAdapter(this, mDeviceList);
        ListView listview = (ListView)findViewById(android.R.id.list);
    	listview.setAdapter(mAdapter);
		
        registerForContextMenu(listview);
        
        if(MobileCMSLib.gLiteVersion == 1)
        {
        	int		resid = -1;        	
        	// Matching is on the upper-cased app name, so case in gAppName does not matter; if
        	// neither name matches, resid stays -1 and the banner stays hidden.
        	String	uppername = MobileCMSLib.gAppName.toUpperCase(Locale.US);
        	if(uppername.contains("TOUCHCMS"))
        	{
        		mPackageName = "com.pinetron.TouchCMSPro";
        		resid = R.drawable.ad_touchcms_android;
        	}
        	else if(uppername.contains("MOBILECMS"))
			{
        		mPackageName = "com.branotro.MobileCMSPro";
            	resid = R.drawable.ad_mobilecms_android;
        	}

        	if(resid != -1)
        	{
        		mAdvertisementImageView.setVisibility(View.VISIBLE);
        		mAdvertisementImageView.setImageResource(resid);
        		mAdvertisementImageView.setEnabled(true);
        	}
        }
        else if(MobileCMSLib.gLiteVersion == 2)
        {
        }

        TextView    appversion = (TextView)findViewById(R.id.id_app_version);
        if(appversion != null)
        {
        	String	version = MobileCMSLib.gVersionString;
        	
        	// The installed package's versionName wins; gVersionString is only the fallback shown
        	// when the package lookup fails.
        	try {
				PackageInfo		pkginfo = getPackageManager().getPackageInfo(MobileCMSLib.gPackageName, 0);
				version = pkginfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        	appversion.setText(version);
        }
        
        //Start Query for Device's new Information
	    mUpnpThread = new QueryUpnpThread();
	    // The thread object was built on the main thread just above, so its Handler field is bound
	    // to the main looper and results are handled on the UI thread while the queries run in the
	    // background.
	    mUpnpThread.start();
    }

	/**
	 * Background pass that refreshes each device's address through the lookup service, strictly
	 * one device at a time.
	 */
	class QueryUpnpThread extends Thread
	{ 
		Device	mDevice = null;
	
		@Override
		public void run()
		{
			// count() is read again on every pass; devices with an empty easy-connection ID, or
			// with "Unknown" in any case, are skipped.
			for(int n = 0; n < mDeviceList.count();n++)
			{
				mDevice = mDeviceList.deviceAtIndex(n);
				if((mDevice != null)
					&& (mDevice.mEasyConnection.length() != 0)
					&& (mDevice.mEasyConnection.compareToIgnoreCase("Unknown") != 0))
			    {
					// A new worker is made for each device because a Thread can only be started
					// once.
					mChecker = new EasyConnectionWorker();
					if (mChecker != null) {
						mChecker.setHandler(mEasyConnectionHandler);
						mChecker.setUniqueID(mDevice.mEasyConnection);
						mChecker.setOem(MobileCMSLib.gOem);
						// The answer names its device: this loop may have moved on when it is handled.
						mChecker.message.arg2 = mDevice.mDevid;
						mChecker.start();
						
				        // Polls every 100 ms until the worker's thread ends, so only one request
				        // is in flight at a time; a further 100 ms pause follows before the next
				        // device.
				        while (mChecker.isAlive()) {
				            try {
				                sleep(100);
				            } catch (InterruptedException e) {
				                e.printStackTrace();
				            }
				        }
				        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
					}
				}	
			}
			
		}
		EasyConnectionWorker	mChecker = null;
		/**
		 * Looks the device up by the ID in arg2 rather than by list position; a device no longer
		 * in the list, or arg1 other than 1, leaves everything untouched.
		 */
		Handler         mEasyConnectionHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case EasyConnectionWorker.QueryResult: {
					Device device = mDeviceList.deviceWithID(message.arg2);
					if (message.arg1 == 1 && device != null) {
						EasyConnectionWorker.EasyData data = (EasyConnectionWorker.EasyData)message.obj;
						{
							// Only a changed host or port triggers a write: stored host "a" port
							// 9000 and reply "a" port 9001 rebuild mHost as "a:9001", save the
							// device and redraw the rows, while identical values skip the save.
							if(!TextUtils.equals(device.mHostname, data.mExternalHost)
							||(device.mPort != data.mExternalPort))
							{
								device.mEasyConnection = data.mDeviID;
								device.mHostname = data.mExternalHost;
								device.mPort = data.mExternalPort;
								
								device.mHost = device.mHostname + ":" + device.mPort;
								
								mDeviceList.updateDevice(device);
								mAdapter.notifyDataSetChanged();
							}
						}
					} else {

					}

				}
				break;
				}
			}
		};
	}
	
    @Override
    public void	onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// Item IDs 1, 2 and 10 are the ones onContextItemSelected switches on.
    	menu.setHeaderTitle(R.string.device_list_menu);
    	menu.add(0, 1, 0, this.getString(R.string.device_list_edit));
    	menu.add(0, 2, 0, this.getString(R.string.device_list_delete));
    	menu.add(0, 10, 0, this.getString(R.string.gcm_edit_list));
    }
    
    @Override
    public boolean	onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);

    	MenuItem	item = menu.add(0, 1, 0, this.getString(R.string.device_list_add));

    	// Options item 1 always adds a regular device; item 2, which adds a virtual device, exists
    	// only when gLiteVersion is 2.
    	if(MobileCMSLib.gLiteVersion == 2)
    		menu.add(0, 2, 0, this.getString(R.string.device_list_virtual_add));

		item.setAlphabeticShortcut('a');
    	return true;
    }
    
    @Override
    public boolean	onContextItemSelected(MenuItem item)
    {
    	boolean	res = true;
    	AdapterView.AdapterContextMenuInfo	info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	// The target device and this activity are kept in fields because the dialog and Runnable
    	// callbacks below run after this method returns and need them.
    	mEditDevice = mDeviceList.deviceAtIndex(info.position);
    	mThisForEdit = this;
    	
    	switch(item.getItemId())
    	{
    	case 1:
    		Device	dev = mDeviceList.deviceAtIndex(info.position);
    		Intent it = null;
    		// Virtual devices are edited in their own screen; both editors receive the row
    		// position as DeviceIndex.
    		if(dev.mVirtualDevice)
    			it = new Intent(this, VirtualDeviceInfoActivity.class);
    		else
    			it = new Intent(this, DeviceInfoActivity.class);
    		it.putExtra("DeviceIndex", info.position);
    		this.startActivityForResult(it, DeviceInfoCode);
    		break;
    	case 2:
    		AlertDialog	dialog = new AlertDialog.Builder(this)
    		// set title, message
			.setTitle("Remove Device")
			.setMessage("Please confire that all related GCM Information on equipment is deleted, Before Delete Device. Or You will continue to recieve Google Gloud Message")
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deletes the device captured when the menu was opened, then redraws the rows.
					mDeviceList.deleteDevice(mEditDevice);
					mAdapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
    		
    		break;
    	//Add Menu For GCM List View
        case 10:
			// The index is kept in a field because the confirm callback starts the GCM list later
			// and passes it as DeviceIndex.
			mEditDeviceIndex =info.position;
			Device dev1 = mDeviceList.deviceAtIndex(mEditDeviceIndex);
			String gcmid = GCM.gGCMDeviceID;
			
			if(dev1.mSupport.fgPushNoti == true) {
				final AlertDialog dialogx = new AlertDialog.Builder(this)
				// set title, message
				.setTitle("GCM Device")
				.setMessage("GCM information will be stored on equipment and can be connected. Please be careful")
				.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(mThisForEdit, GCMItemListActivity.class);
								i.putExtra("DeviceIndex", mEditDeviceIndex);
								startActivityForResult(i, DeviceInfoCode);
							}
						});
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.show();
				break;
			}
			else
			{
				// Without push support, the message depends on this phone's registration: an ID of
				// at least 10 characters counts as registered, so the device is blamed; otherwise
				// the phone is.
				if( (gcmid != null) && ( gcmid.length() >= 10 ))
					Toast.makeText(this, "This Device does not support GCM!", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, "Phone is not registered in Google Server!", Toast.LENGTH_SHORT).show();
			}
			break;
    	default:
    		res = false;
    	}
    	
    	return res;
    }
    
    private Device	mEditDevice = null;
    private int		mEditDeviceIndex = 0;
    DeviceListActivity	mThisForEdit = null;
    
    @Override
    public boolean	onOptionsItemSelected(MenuItem item)
    {
    	boolean	res = true;

    	switch(item.getItemId())
    	{
    	case 1:
    		// Lite version 1 caps the list at five devices unless the app name contains EVMOBILE;
    		// for example, with 5 saved devices the toast shows and the break skips starting the
    		// add screen.
    		if(MobileCMSLib.gLiteVersion == 1)
    		{
			    String		uppername = MobileCMSLib.gAppName.toUpperCase(Locale.US);
				if(!uppername.contains("EVMOBILE"))
				{
				    if(mDeviceList.count() >= 5)
				    {
		            	Toast.makeText(getApplicationContext(), "Exceeded maximum device number." , Toast.LENGTH_LONG).show();
		            	break;
				    }
				}
			}
    		else if(MobileCMSLib.gLiteVersion == 2)
    		{
    		}
    		
    		Intent it = new Intent(this, DeviceInfoActivity.class);
    		this.startActivityForResult(it, DeviceInfoCode);
    		break;
    	case 2:
    		it = new Intent(this, VirtualDeviceInfoActivity.class);
    		this.startActivityForResult(it, DeviceInfoCode);
    		break;
    	default:
    		res = false;
    	}

    	return res;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Any result other than the cancel code may have changed the list, so all rows are
    	// redrawn.
    	if((requestCode == DeviceInfoCode) && (resultCode != MobileCMSLib.RetCodeCancel))
    		mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id)
    {
    	// Start time, speed and channel are static on DeviceMonitorActivity, so they are reset
    	// before each launch; otherwise the previous session's values would carry over.
    	DeviceMonitorActivity.gBeginTime = 0; // initialize
    	DeviceMonitorActivity.gSpeed = 1;
    	DeviceMonitorActivity.gTargetChannel = DeviceMonitorActivity.INITIAL_CHANNEL;
    	
    	boolean		islandscape = false;
    	Intent		i = new Intent(this, DeviceMonitorActivity.class);
    	i.putExtra("DeviceIndex", position);
    	
    	// Landscape mode defaults to false when the layout has no id_landscape check box.
    	CheckBox	checkbox = (CheckBox)findViewById(R.id.id_landscape);
    	if(checkbox != null) {
    		islandscape = checkbox.isChecked();
    		i.putExtra("LandScapeMode", islandscape);
    	} else {
    		i.putExtra("LandScapeMode", islandscape);
    	}
    	
    	this.startActivity(i);
    }

    
	@Override
	public void onClick(View view)
	{
		// When Build.DEVICE equals GENERIC in any case, banner taps do nothing; elsewhere they
		// open the store details page for mPackageName.
		if("GENERIC".equalsIgnoreCase(Build.DEVICE))
		{
			
		}
		else
		{
			switch(view.getId()) {
			case R.id.advertisement: {
				Uri 	uri = Uri.parse("market://details?id="+mPackageName);             
		    	Intent	intent = new Intent(Intent.ACTION_VIEW, uri);             
		    	startActivity(intent);
			}
	    	break;
			}
		}
		
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}
	
	@Override
	protected void onRestart()
	{
	    super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void	onDestroy()
	{
		// mUpnpThread is always set in onCreate, so it is non-null here; a query still running is
		// only reported with a toast, and the thread is left to finish by itself.
		if (mUpnpThread.isAlive()) {
			Toast.makeText(getApplicationContext(), "Please Wait! Until All Information is Updated", Toast.LENGTH_SHORT).show();
		} else {
			Log.e("NDKIM", "Device List is Ended");
		}
		super.onDestroy();
    		
	}
	
	/**
	 * Any message sent to this handler finishes the activity; its contents are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
	
}
