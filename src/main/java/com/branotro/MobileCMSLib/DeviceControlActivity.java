/*
 * Shows record, schedule and alarm-out toggle buttons for the device chosen by the "DeviceIndex"
 * intent extra. onCreate builds and initializes a DeviceClient. onStart shows a waiting dialog and
 * starts a QueryThread, which reads alarm and control state through that client and posts
 * QueryResult to mHandler. The handler, on the main thread, either redraws the dials or reports an
 * error and finishes. Button clicks call the client directly and change the local state only when
 * a call returns 0. mQueryRunning decides whether onDestroy or the handler calls terminate.
 */
package com.branotro.MobileCMSLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class DeviceControlActivity extends Activity implements View.OnClickListener
{
	private Device mDevice;
    private DeviceClient mDeviceClient;
    private AlarmState mAlarmState;
    private ControlStatus mControlStatus;
    private AlertDialog mTryToAccessAlert;
    private DeviceList mDeviceList;
    private ImageButton	mRecordButton;
    private ImageButton	mAlarmButton;
    private ImageButton	mScheduleButton;
    // Set while a QueryThread may still use mDeviceClient; its result message clears it.
    private boolean mQueryRunning;
    
    /**
     * The only message code that mHandler handles; QueryThread sends it with the query result in
     * arg1.
     */
    private static final int QueryResult = 100;
 
    
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    Handler mHandler = new Handler()
	{
    	@Override
    	public void handleMessage( Message msg )
    	{
    		switch( msg.what )
    		{
    			case QueryResult :
    			{
    				mQueryRunning = false;
    				// The activity went away while the query ran: release the client now that the
    				// thread is done with it, and show nothing.
    				if( isDestroyed() )
    				{
    					mDeviceClient.terminate();
    					break;
    				}
    				// hide keeps the dialog for the next onStart; onDestroy dismisses it.
    				mTryToAccessAlert.hide();
    				
    				// arg1 is the result of the last query call made, so nonzero means
    				// getAlarmState or getControlStatus failed. Codes 401, 403 and 503 each show a
    				// message and close the activity. A 304 shows nothing and leaves the dials
    				// unchanged.
    				if( msg.arg1 != 0 )
    				{
    					// 401이면 Invaid username or password
    					// 403이면 Requires administrator password
    					// 503이면 Connection exceeds limits. Try again later.
    					if( mDeviceClient.getStatusCode() == 401 )
    					{
    						alertMessage( "Invalid username or password." );
    						finish();
    						break;
    					}
						else if( mDeviceClient.getStatusCode() == 403 )
						{
							alertMessage( "The administrator password is required.\nPlease login as administrator then try again." );
							finish();
							break;
						}
						else if( mDeviceClient.getStatusCode() == 503 )
						{
							alertMessage( "Connection exceeds limits.\nTry again later." );
							finish();
							break;
						}
						else if( mDeviceClient.getStatusCode() == 304 )
						{
						}
						else
						{
							// A 400 shows an extra message first; both messages appear, then the
							// activity closes.
							if( mDeviceClient.getStatusCode() == 400 )
	    					{
								alertMessage( "Not Supported Control." );
							}
							
							alertMessage( "Failed to access the DVR." );
	    					finish();
						}
    				}
    				// 성공적으로 값을 읽었다면 Update
    				else
    				{
    					updateDialButtons();
    				}
    				break;
    			}
    		}
    	}
	};

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.device_control_activity );
       
        Intent intent = getIntent();
        // A missing extra gives -1, which is passed to deviceAtIndex as it is.
        int nDeviceIndex = intent.getIntExtra( "DeviceIndex", -1 );
        
        mDeviceList = new DeviceList( this );
        mDevice = mDeviceList.deviceAtIndex( nDeviceIndex );
        
        mDeviceClient = new DeviceClient();
        // Paired with terminate() in onDestroy, or in mHandler when a query outlives the activity.
        mDeviceClient.initialize();

        mControlStatus = new ControlStatus();
        mAlarmState = new AlarmState();
        
        mRecordButton = (ImageButton) findViewById( R.id.record );
        mRecordButton.setOnClickListener( this );

        mScheduleButton = (ImageButton) findViewById( R.id.schedule );
        mScheduleButton.setOnClickListener( this );

        mAlarmButton = (ImageButton) findViewById( R.id.alarm );
        mAlarmButton.setOnClickListener( this );
        
        // Built once and reused by each onStart, which can run again each time the activity
        // returns to view.
        mTryToAccessAlert = new AlertDialog.Builder( this ).setMessage( "Try to access the DVR..." ).create();
    }

    @Override
    public void onStart()
    {
    	super.onStart();

        mTryToAccessAlert.show();
        QueryThread qthread = new QueryThread();
        // The flag is set before the thread starts, so onDestroy leaves terminate to the handler
        // while the thread may still use the client.
        mQueryRunning = true;
        qthread.start();
    }

    /**
     * The dial images come from the last state read; whether each button is enabled comes from the
     * device's privilege flags.
     */
    private void updateDialButtons()
    {
    	setDialState( mRecordButton, mControlStatus.mRecordOn );
    	setDialState( mScheduleButton, mControlStatus.mScheduleOn );
    	setDialState( mAlarmButton, mAlarmState.alarmIsActive() );
    	
    	mRecordButton.setEnabled( mDevice.mPrivilege.fgRecordStop );
    	mScheduleButton.setEnabled( mDevice.mPrivilege.fgScheduleStop );
    	mAlarmButton.setEnabled( mDevice.mPrivilege.fgAlarmStop );
    }
    
    private void setDialState( ImageButton v, boolean state )
    {
    	// For example, state true selects control_arrow_on and false selects control_arrow_off;
    	// the bitmap is decoded again on every call.
    	int resource = ( state == true ) ? R.drawable.control_arrow_on : R.drawable.control_arrow_off;
    	Bitmap bitmap = BitmapFactory.decodeResource( getResources(), resource );
    	v.setBackgroundDrawable( new BitmapDrawable( bitmap ) );
    }

    /**
     * The OK button only dismisses the dialog. Callers that close the activity call finish
     * themselves.
     */
    private void alertMessage( String message )
    {
    	AlertDialog alert = new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick( DialogInterface dialog, int which ) 
			{
				dialog.dismiss();
			}
		} ).create();
    	alert.show();
    }
    
	/**
	 * Each branch sends one command on the main thread and flips the local state only when the
	 * result is 0. On failure, 304 is silent, 400 shows "Not Supported Control." and any other
	 * code shows a general failure; the button is then redrawn from the current state. Example:
	 * record is off, startRecord fails with 304, so mRecordOn stays false, no toast appears and
	 * the dial stays off.
	 */
	@Override
	public void onClick( View v )
	{
		int nResult;
		
		if( v.getId() == R.id.record )
		{
			if( mControlStatus.mRecordOn == false )
			{
				nResult = mDeviceClient.startRecord();
				
				if( nResult == 0 )
				{
					mControlStatus.mRecordOn = true;
				}
				else
				{
					if( mDeviceClient.getStatusCode() == 304 )
					{
					}
					else if( mDeviceClient.getStatusCode() == 400 )
					{
						Toast.makeText( this, "Not Supported Control.", Toast.LENGTH_SHORT ).show();
					}
					else
						Toast.makeText( this, "Failed to control the DVR.", Toast.LENGTH_SHORT ).show();
				}
			}
			else
			{
				nResult = mDeviceClient.stopRecord();
				
				if( nResult == 0 )
				{
					mControlStatus.mRecordOn = false;
				}
				else
				{
					if( mDeviceClient.getStatusCode() == 304 )
					{
					}
					else if( mDeviceClient.getStatusCode() == 400 )
					{
						Toast.makeText( this, "Not Supported Control.", Toast.LENGTH_SHORT ).show();
					}
					else
						Toast.makeText( this, "Failed to control the DVR.", Toast.LENGTH_SHORT ).show();
				}
			}
			
			setDialState( (ImageButton)v, mControlStatus.mRecordOn );
		}
		else if( v.getId() == R.id.schedule )
		{
			if( mControlStatus.mScheduleOn == false )
			{
				nResult = mDeviceClient.scheduleOn();
				
				if( nResult == 0 )
				{
					mControlStatus.mScheduleOn = true;
				}
				else
				{
					if( mDeviceClient.getStatusCode() == 304 )
					{
					}
					else if( mDeviceClient.getStatusCode() == 400 )
					{
						Toast.makeText( this, "Not Supported Control.", Toast.LENGTH_SHORT ).show();
					}
					else
						Toast.makeText( this, "Failed to control the DVR.", Toast.LENGTH_SHORT ).show();
				}
			}
			else
			{
				nResult = mDeviceClient.scheduleOff();
				
				if( nResult == 0 )
				{
					mControlStatus.mScheduleOn = false;
				}
				else
				{
					if( mDeviceClient.getStatusCode() == 304 )
					{
					}
					else if( mDeviceClient.getStatusCode() == 400 )
					{
						Toast.makeText( this, "Not Supported Control.", Toast.LENGTH_SHORT ).show();
					}
					else
						Toast.makeText( this, "Failed to control the DVR.", Toast.LENGTH_SHORT ).show();
				}
			}
			
			setDialState( (ImageButton)v, mControlStatus.mScheduleOn );
		}
		else if( v.getId() == R.id.alarm )
		{
			// When alarm out is not enabled, only a toast appears and the alarm dial is not
			// redrawn.
			if( mAlarmState.alarmIsEnable() == false )
			{
				Toast.makeText( this.getApplicationContext(), "Alarm Out can not be controlled!", Toast.LENGTH_LONG ).show();
			}
			else
			{
				if( mAlarmState.alarmIsActive() == false )
				{
					nResult = mDeviceClient.alarmOn();
					
					if( nResult == 0 )
					{
						mAlarmState.setAlarmActive( true );
					}
					else
					{
						if( mDeviceClient.getStatusCode() == 304 )
						{
						}
						else if( mDeviceClient.getStatusCode() == 400 )
						{
							Toast.makeText( this, "Not Supported Control.", Toast.LENGTH_SHORT ).show();
						}
						else
							Toast.makeText( this, "Failed to control the DVR.", Toast.LENGTH_SHORT ).show();
					}
				}
				else
				{
					nResult = mDeviceClient.alarmOff();
					
					if( nResult == 0 )
					{
						mAlarmState.setAlarmActive( false );
					}
					else
					{
						if( mDeviceClient.getStatusCode() == 304 )
						{
						}
						else if( mDeviceClient.getStatusCode() == 400 )
						{
							Toast.makeText( this, "Not Supported Control.", Toast.LENGTH_SHORT ).show();
						}
						else
							Toast.makeText( this, "Failed to control the DVR.", Toast.LENGTH_SHORT ).show();
					}
				}
				
				setDialState( (ImageButton)v, mAlarmState.alarmIsActive() );
			}
		}
	}
    
	@Override
	public void onDestroy()
	{
		// Dismissing here keeps the dialog from outliving the activity's window. If a query is
		// still running, terminate is left to mHandler once the thread's message arrives.
		mTryToAccessAlert.dismiss();
		if( !mQueryRunning )
			mDeviceClient.terminate();
    	super.onDestroy();
	}
	
	/**
	 * Runs the two state queries off the main thread and reports back only through mHandler.
	 */
	class QueryThread extends Thread
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			int nResult;

			// The device must be set before any query, since each query talks to it.
			mDeviceClient.setDevice( mDevice );
			// mAlarmState is filled in place. Control status is read only if this call returns 0.
			nResult = mDeviceClient.getAlarmState( mAlarmState );
						
			if( nResult == 0 )
			{
				ControlStatus controlStatus = new ControlStatus();
				nResult = mDeviceClient.getControlStatus( controlStatus );
				// On success the fields are copied into the existing mControlStatus, which onClick
				// and updateDialButtons read; a failed read keeps the state that the dials show.
				if( nResult == 0 )
				{
					mControlStatus.mRecordOn = controlStatus.mRecordOn;
					mControlStatus.mScheduleOn = controlStatus.mScheduleOn;
				}
			}
			
			msg.what = QueryResult;
			// Example: alarm read returns 0 and the control read returns -1, so arg1 is -1 and the
			// handler takes the error path.
			msg.arg1 = nResult;
			mHandler.sendMessage( msg );
		}
	}
}
