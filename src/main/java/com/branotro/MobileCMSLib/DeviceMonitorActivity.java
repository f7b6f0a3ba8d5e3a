/*
 * Shows live or recorded video from one device, or from a virtual device whose up to 16 slots map
 * onto channels of other devices, and handles paging, zoom, PTZ, snapshots and two-way audio
 * around it. Frames arrive through the DeviceMonitor callback, are remapped to layout channels for
 * virtual devices, paced during playback and drawn on the screen view. Audio samples go to the
 * audio streamer only in the single-channel layout. The static g fields carry begin time, speed,
 * channel mask, target channel and pause state between mode changes, page changes and monitor
 * restarts. A full restart runs resetMonitorMode, resetMonitorChannel, then restartDeviceMonitor.
 */
package com.branotro.MobileCMSLib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Listens to the monitor, layout toolbar, action bar, screen gestures, PTZ pad, playback bar,
 * thumbnail list, share popup and zoom, so every UI event ends up in the private helpers below.
 */
public class DeviceMonitorActivity extends Activity implements 
		DeviceMonitor.Callback,
		MonitorLayoutToolBar.OnLayoutChangeListener,
		MonitorActionBar.OnActionListener,
		MonitorScreenView.OnEventListener,
		PtzControlView.OnActionListener,
		PlaybackControlView.OnActionListener,
		DeviceThumbnailListView.OnSelectChangeListener,
		ShareCapturePopup.OnShareCapturePopupActionListener,
		MonitorScreenView.OnMonitorScreenScaleListener
{	
	/**
	 * Marks that no channel has been chosen yet. resetMonitorChannel then picks a layout from the
	 * channel count, and changeScreenPage treats it as channel 0.
	 */
	public final static int INITIAL_CHANNEL = -1;	
	
	/**
	 * Request code for the calendar search. A non-cancel result switches to playback in
	 * onActivityResult.
	 */
	private static final int SearchCalendarCode = 100; 
    /**
     * Message what-code that QueryDeviceInfoThread posts to mQueryDeviceInfoHandler.
     */
    private static final int QueryResult = 101;   
    /**
     * Request code for the share chooser. Returning from it restarts the monitor.
     */
    private static final int ShareCaptureCode = 101;	

	/**
	 * Copied from the system 24-hour setting into each frame's info.
	 */
	public static boolean gIs24Time = false;
	/**
	 * Playback position in seconds since the epoch. It is updated from every accepted frame and
	 * seeds playback starts and capture stamps. Being static, it outlives this activity instance.
	 */
	public static int gBeginTime = 0;
    /**
     * Speed taken from the monitor after forward or rewind. setLiveMode resets it to 1.
     */
    public static int gSpeed = 1;
    /**
     * Bit i selects channel i. restartDeviceMonitor forces it back to 1 (channel 0 only) when it
     * is outside 1..0xFFFF.
     */
    public static int gChannelMask = 65535;
    /**
     * Channel that paging, double taps and PTZ commands act on. INITIAL_CHANNEL means not chosen.
     */
    public static int gTargetChannel = INITIAL_CHANNEL;
    /**
     * Pause state kept across restarts. A single-device monitor is started only while it is false.
     */
    public static boolean gPaused = false;

	/**
	 * Launch intent. LiveMode, DeviceIndex and ScreenLayout are written back into it, so later
	 * reads in this class see the current state.
	 */
	private Intent mIntent = null;
	private UserSettings mSettings = null;
	private Device mDevice = null;
	private DeviceList mDeviceList = null;
	private DeviceMonitor mDeviceMonitor = null;
	private MonitorScreenView mScreenView = null;
	private PtzControlView mPtzControl = null;
	private PlaybackControlView mPlaybackControl = null;
	private MonitorLayoutToolBar mLayoutTool = null;
	private MonitorActionBar mActionBar = null;
	private AudioStreamer mAudioStreamer = null;
	private boolean mLiveMode = true;
	private boolean mIsAudioOutputOn;
	private DeviceThumbnailListView mThumbnailsView = null;
	/**
	 * Playback start that resetMonitorMode uses when not live.
	 */
	private Date mTargetDate;
	private DeviceClient mDeviceClient = null;
	private boolean mLandscapeMode = false;
	private TwoWayAudioCheck mTwoWayAudioCheck = null;
	private TwoWayAudio mTwoWayAudio = null;
	/**
	 * Microphone recorder for two-way audio. It is null when it could not be created or
	 * initialized, and twoWayAudio then tells the user.
	 */
	private AudioRecord mAudioIn = null;
	private Device2WayAudio m2WayAudio = null;
	private FrameLayout mScaleLayout = null;
	
	private Object drawSync = new Object();
	
	/**
	 * Set by the step actions. The next frame is drawn even while paused, and then the monitor is
	 * paused again.
	 */
	private boolean mWaitOneStep;
	/**
	 * Layout to return to when a double tap leaves the single-channel view.
	 */
	private MonitorScreenLayout mLastLayout;	
	
	/**
	 * True when the last key pressed was Back. onPause then releases everything instead of only
	 * stopping.
	 */
	boolean fgBackButtonClicked = false;

	//////////////////////////////////////////////////////////////////////////////////
	
	private HorizontalScrollView mDeviceListScrollView;
	/**
	 * Timestamp of the previous frame and the wall time it arrived, per channel.
	 * monitorPictureDone only uses slot 0 to pace playback.
	 */
	private long[] mLastPts;
	private Date[] mLastPtsTime;
	private boolean mIsFullScreen;
	
	////////////////////////////////////////////////////////////////////////////////////
	// Virtual Device
	
	private int ____________Virtual_Function_____________________;
	
	/**
	 * Parallel arrays indexed by virtual slot. The element maps a slot to a referenced device, a
	 * device channel and a layout channel; the device array holds that referenced device; each
	 * slot has its own monitor.
	 */
	private VirtualDeviceElement[] mVirtualDeviceElementList = new VirtualDeviceElement[16];
	private Device[] mVirtualDeviceList = new Device[16];
	private DeviceMonitor[] mVirtualDeviceMonitorList = new DeviceMonitor[16]; 
	
	////////////////////////////////////////////////////////////////////////////////////
	// Lock
	
	private boolean mLockScreen;

	////////////////////////////////////////////////////////////////////////////////////
	// Scale
	
	private int ____________Scale_Function_____________________;
	
	/**
	 * Current zoom, kept between SCALE_FACTOR_MIN and SCALE_FACTOR_MAX and changed in steps of
	 * SCALE_FACTOR.
	 */
	private float mScaleFactor = 1.0f;
	/**
	 * Unzoomed size of the screen view, captured on the first zoom. Every scaled size is computed
	 * from it.
	 */
	private int mSizeOrgX = 0;
	private int mSizeOrgY = 0;
	/**
	 * Left and top margins applied while a zoomed view is dragged. A zoom step resets them to 0.
	 */
	private int mScaleOffsetX = 0;
	private int mScaleOffsetY = 0;
	/**
	 * Pixels moved per drag step at zoom 1. The step is multiplied by the zoom, so at 2.0 each
	 * step moves 20 pixels.
	 */
	private final static float SCALE_OFFSET_FACTOR = 10.0f;
	private final static float SCALE_FACTOR = 0.1f;
	private final static float SCALE_FACTOR_MAX = 3.0f;
	private final static float SCALE_FACTOR_MIN = 1.0f;
	
	private int ____________Basic_Function_____________________;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_monitor_activity);
        
        Log.e("NDKIM","Device Monitor Start");
        
        ////////////////////////////////////////////////////////////////////////////
        mIntent = getIntent();
        // Live unless the caller asked for playback. The orientation is fixed from the intent for
        // the life of the activity.
        mLiveMode = mIntent.getBooleanExtra("LiveMode", true);
        mLandscapeMode = mIntent.getBooleanExtra("LandScapeMode", false);
        if (mLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        ////////////////////////////////////////////////////////////////////////////
        mSettings = new UserSettings(this);
        mIsAudioOutputOn = mSettings.isAudioOutputOn();
        
        //////////////////////////////////////////////////////////////////////////////
        int AudioBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    // The recorder is 8 kHz mono 16-bit PCM with ten times the minimum buffer. A construction
	    // failure leaves it null.
	    try {
	    	mAudioIn = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioBufferSize * 10);
	   	}
	    catch (Exception e) {
	    	Log.e("NDKIM","Audio In Cannot Initalize" + e);
	    	mAudioIn = null;
	    }
        if (mAudioIn != null) Log.e("NDKIM","Audio in Status " + mAudioIn.getState());
        // A recorder can be constructed yet report itself uninitialized. Such a recorder is
        // released and treated as absent.
        if (mAudioIn != null && mAudioIn.getState() == android.media.AudioRecord.STATE_UNINITIALIZED) {
        	mAudioIn.release();
        	mAudioIn = null;
        }

        ///////////////////////////////////////////////////////////////////////////
        m2WayAudio = new Device2WayAudio();
        m2WayAudio.initialize();

        ////////////////////////////////////////////////////////////////////////////////////
        mDeviceList = new DeviceList(this);
        // A missing DeviceIndex falls back to the first device.
        int deviceIndex = mIntent.getIntExtra("DeviceIndex", 0);
        mDevice = mDeviceList.deviceAtIndex(deviceIndex);

        ////////////////////////////////////////////////////////////////////////////////////
        mDeviceMonitor = new DeviceMonitor();
        mDeviceMonitor.setCallback(this);
        mDeviceMonitor.initialize();
        // Playback starts from the static begin time, so a new instance starts from the position
        // the last accepted frame left there.
        mTargetDate = new Date(gBeginTime * 1000L);
        mDeviceMonitor.mSpeed = gSpeed;
        
        ////////////////////////////////////////////////////////////////////////////////////
        mScreenView = (MonitorScreenView)findViewById(R.id.screenview);
        mScreenView.setOnEventListener(this);
        mPtzControl = (PtzControlView)findViewById(R.id.ptzcontrol);
        mPtzControl.setOnActionListener(this);
        mScreenView.setPtzControl(mPtzControl);
        mPlaybackControl = (PlaybackControlView)findViewById(R.id.playbackcontrol);
        mPlaybackControl.setOnActionListener(this);
        mScreenView.setPlaybackControl(mPlaybackControl);
        
        ////////////////////////////////////////////////////////////////////////////////////
        mLayoutTool = (MonitorLayoutToolBar)findViewById(R.id.layouttool);
        mLayoutTool.setDevice(mDevice);
        mLayoutTool.setOnLayoutChangeListner(this);
        
        ////////////////////////////////////////////////////////////////////////////////////
        mActionBar = (MonitorActionBar)findViewById(R.id.actionbar);
        mActionBar.setOnActionListner(this);
        mActionBar.setDevice(mDevice);
        
        ////////////////////////////////////////////////////////////////////////////////////
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mThumbnailsView = (DeviceThumbnailListView)findViewById(R.id.thumbnails);
        // The thumbnail strip is optional in the layout. When present, it is filled and the
        // current device is selected.
        if (mThumbnailsView != null) {
            mThumbnailsView.setOnSelectChangeListner(this);
            reloadThumbnailList();
        }
        
        ////////////////////////////////////////////////////////////////////////////////////
        mAudioStreamer = new AudioStreamer();
        
        ////////////////////////////////////////////////////////////////////////////////////
        mLastPts = new long[16];
        mLastPtsTime = new Date[16];
        gIs24Time = DateFormat.is24HourFormat(getApplicationContext());
        
        ////////////////////////////////////////////////////////////////////////////////////
		mIsFullScreen = false;
		mDeviceListScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
		
		////////////////////////////////////////////////////////////////////////////////////
		// get device info 
		if (mDevice.mVirtualDevice && mDevice.mLevelOfDeviceInformation < Device.CONFIG_DEVICE_INFO_LEVEL) {
			mDeviceClient = new DeviceClient();
			mDeviceClient.initialize();
			QueryDeviceInfoThread thread = new QueryDeviceInfoThread();
			thread.start();
		}
		
	    ////////////////////////////////////////////////////////////////////////////////////
	    // set device
		setDevice(mDevice);
		
		//////////////////////////////////////////////////////////////////////////////////////
		// scale layout
		
		mScaleLayout = (FrameLayout) findViewById(R.id.screen_zoom_layout);
		// Zoom gestures are wired only when the layout contains the zoom frame.
		if (mScaleLayout != null && mScreenView != null) {
			mScreenView.setOnMonitorScreenScaleListener(this);
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		// Virtual Device
		initVirtualDevice();
		
	   Log.e("NDKIM","DeviceMonitorActivity Created");
		
    } // end of onCreat(,)
    
    /**
     * Creates one idle monitor per virtual slot, each reporting to this activity.
     * restartDeviceMonitor later gives them a device and a channel mask.
     */
    private void initVirtualDevice() {
    	for(int i=0;i<16;i++) {		
    		mVirtualDeviceMonitorList[i] = new DeviceMonitor();
    		mVirtualDeviceMonitorList[i].initialize();
    		mVirtualDeviceMonitorList[i].setCallback(this);
    	}    	
    }

    /**
     * Monitors that are still running are stopped; every monitor is terminated and cleared.
     */
    private void deinitVirtualDevice() {
    	for(int i=0;i<16;i++) {		
    		if (mVirtualDeviceMonitorList[i] != null) {
    			if (mVirtualDeviceMonitorList[i].isRunning()) mVirtualDeviceMonitorList[i].stop(); 
    			mVirtualDeviceMonitorList[i].terminate();
    			mVirtualDeviceMonitorList[i] = null;
    		}
    	}    		
    }
    
    /**
     * Finds a slot's referenced device by id. On a miss it returns a fresh Device; callers start a
     * monitor only when the returned mDevid is not negative.
     */
    private Device getVirtualDevice(int deviceID) {
   		for(int i=0;i<16;i++) {
   			if (mVirtualDeviceList[i] != null && mVirtualDeviceList[i].mDevid == deviceID) {
   				return mVirtualDeviceList[i];   				
   			}
   		}
    	return new Device();
    }
    
    /**
     * Rebuilds both slot arrays from scratch, so a non-virtual device leaves all 16 slots empty.
     * Slot i is filled only when its element names this virtual device and the referenced device
     * exists with an id other than -1.
     */
    private void updateVirtualDevice(Device vd) {
    	mVirtualDeviceElementList = new VirtualDeviceElement[16];
    	mVirtualDeviceList = new Device[16];
    	 
    	if (vd.mVirtualDevice) {
    		for(int i=0;i<16;i++) {
    			VirtualDeviceElement vde = mDeviceList.virtualDeviceAtIndex(vd.mDevid, i);
    			if (vde != null && vde.mRefVirtualDeviceID == vd.mDevid) {
   	    			Device dev = mDeviceList.deviceWithID(vde.mRefDeviceID);
   					if (dev != null && dev.mDevid != -1) {
   						mVirtualDeviceList[i] = dev;
   		    			mVirtualDeviceElementList[i] = vde;		    					
   					}
    			} 	
    		}
    	}
    }    
    
    /**
     * Steps the zoom by 0.1 and clamps it, then resizes the screen view centred in the zoom frame
     * and clears any drag offset. Example: 2.95 plus one step is 3.05, which clamps to 3.0.
     * Returns whether the view is still zoomed. Setting the factor to the minimum and calling with
     * false restores the original size, which several callers use as a reset.
     */
    @Override
	public boolean onMonitorScreenScale(boolean fgPlus) {
    	
		if (fgPlus) {
			mScaleFactor += SCALE_FACTOR;
		}
		else {
			mScaleFactor -= SCALE_FACTOR;
		}
		if (mScaleFactor > SCALE_FACTOR_MAX) {
			mScaleFactor = SCALE_FACTOR_MAX;
		}
		else if (mScaleFactor < SCALE_FACTOR_MIN) {
			mScaleFactor = SCALE_FACTOR_MIN;
		}
		
		if (mScaleLayout != null) {
			
			// The first zoom records the unzoomed size. Later zooms scale from it, not from the
			// current zoomed size.
			if (mSizeOrgX == 0 || mSizeOrgY == 0) {
				mSizeOrgX = mScreenView.getWidth();
				mSizeOrgY = mScreenView.getHeight();
			}
			mScaleOffsetX = 0;
			mScaleOffsetY = 0;

			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)(mSizeOrgX * mScaleFactor), (int)(mSizeOrgY * mScaleFactor));
			param.setMargins(0,0, 0, 0);
			param.gravity = Gravity.CENTER;
			
			Log.e("NDKIM","mScaleLayout");
			mScreenView.setLayoutParams(param);	
		}	
		
		return (mScaleFactor != SCALE_FACTOR_MIN)?true:false;		
	}
	
    /**
     * Moves the zoomed view one fixed step per axis when the drag exceeds 10 pixels either way,
     * and ignores moves while a pinch is in progress. The new margin is the view's current left or
     * top plus or minus 10 times the zoom; an axis under the threshold keeps its last offset.
     * Example: left 40, zoom 1.5, xPlus 25 gives margin 55. NO_GRAVITY makes the margins position
     * the view from the top-left corner.
     */
    @Override
	public boolean onMonitorScreenScaleMove(int xPlus, int yPlus) {
	
		if (mScaleLayout != null && (xPlus > 10 || yPlus > 10 || xPlus < -10 || yPlus < -10)) { 
			if (mScreenView.onScaling() == false) {
				
				if (xPlus > 10) {
					mScaleOffsetX = mScreenView.getLeft() + (int)(SCALE_OFFSET_FACTOR * mScaleFactor);
				}
				else if (xPlus < -10) {
					mScaleOffsetX = mScreenView.getLeft() - (int)(SCALE_OFFSET_FACTOR * mScaleFactor);
				}
				if (yPlus > 10) {
					mScaleOffsetY  = mScreenView.getTop() + (int)(SCALE_OFFSET_FACTOR * mScaleFactor);
				}
				else if (yPlus < -10) {
					mScaleOffsetY  = mScreenView.getTop() - (int)(SCALE_OFFSET_FACTOR * mScaleFactor);
				}
				int nNewWidth = (int)(mSizeOrgX * mScaleFactor);
				int nNewHeight = (int)(mSizeOrgY * mScaleFactor);
				Log.e("NDKIM", "REPOSITION : " + Integer.toString(mScaleOffsetX) + "  " + Integer.toString(mScaleOffsetY) + " " + nNewWidth + "  " + nNewHeight);
				
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(nNewWidth, nNewHeight);
				param.setMargins(mScaleOffsetX, mScaleOffsetY, 0, 0);
				param.gravity = Gravity.NO_GRAVITY;
				mScreenView.setLayoutParams(param);
			}
		}	
		return true;
	}
	
	@Override
	public boolean isScaled() {
		return (mScaleFactor > SCALE_FACTOR_MIN)?true:false;
	}
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private void scaletest() {
    	
	}
    
	/**
	 * Closes any support check and talk thread before switching device. The half-second sleep
	 * gives the talk thread time to leave its loop and stop the recorder. Only non-virtual devices
	 * get a support check; for virtual devices mTwoWayAudioCheck stays null, which twoWayAudio
	 * treats as supported.
	 */
	private void setDevice(Device device){
		
		if (mTwoWayAudioCheck != null) {
			mTwoWayAudioCheck.close();
			mTwoWayAudioCheck = null;
		}
		
		if (mTwoWayAudio != null) {
			mTwoWayAudio.close();
			try {
				Thread.sleep(500);
			} catch (Exception e) {	}
			mTwoWayAudio = null;
		}

		mDevice = device;

		updateVirtualDevice(mDevice);

		if (!mDevice.mVirtualDevice) {						
			if (m2WayAudio != null) {
				mTwoWayAudioCheck = new TwoWayAudioCheck();
				mTwoWayAudioCheck.start();
			}			
		}

	}
	
	
	/**
	 * Virtual devices always go live. A real device goes live, or to playback at mTargetDate,
	 * according to mLiveMode. This only sets modes; nothing runs until restartDeviceMonitor.
	 */
	private void resetMonitorMode() {
		
		if (!mDevice.mVirtualDevice) {
			if (mLiveMode) {
				setLiveMode();
			}
			else {
				setPlaybackMode(mTargetDate);
			}	
		}
		else {
			mLiveMode = true;
			setLiveMode();			
		}		
	}
	
	/**
	 * Drops any zoom, then, when no target channel is set, picks a layout from the device. Up to 4
	 * channels gives 2x2 with mask 0xF, up to 8 gives 3x3 with mask 0x1FF, and more gives 4x4 with
	 * mask 0xFFFF.
	 */
	private void resetMonitorChannel() {

		if (mScaleFactor != SCALE_FACTOR_MIN) {
			mScaleFactor = SCALE_FACTOR_MIN;
			onMonitorScreenScale(false);
		}	
		
		MonitorScreenLayout testLayout;
		// If reading the toolbar layout throws, channels and layout are left as they are.
		try {
			testLayout = mLayoutTool.getLayout();
		}
		catch(Exception e) {
			return ;
		}
		
		// Only these four layouts are handled. With any other layout, neither the bars nor the
		// channels are updated.
		if ( testLayout == MonitorScreenLayout.Full ||
			 testLayout == MonitorScreenLayout.TwoByTwo ||
			 testLayout == MonitorScreenLayout.ThreeByThree ||
			 testLayout == MonitorScreenLayout.FourByFour) {	
			  
			MonitorScreenLayout[] enums = MonitorScreenLayout.class.getEnumConstants();

			mLayoutTool.setDevice(mDevice);
			mActionBar.setDevice(mDevice);
			
			if (gTargetChannel == INITIAL_CHANNEL) {
				
				boolean fgSet = false;
				
				if (mDevice.mSerial.length() > 0 && mDevice.mSerial.charAt(0) == 'I') {
					mScreenView.setBaseChannel(0);
					mScreenView.setLayout(MonitorScreenLayout.Full);				
					fgSet = true;
				}
				
				if (!fgSet) {
					if (mDevice.mChannelCount <= 4) {					
						mScreenView.setBaseChannel(0);
						mScreenView.setLayout(MonitorScreenLayout.TwoByTwo);
						mLayoutTool.setLayout(MonitorScreenLayout.TwoByTwo);
						gChannelMask = 0xF;
					}
					else if (mDevice.mChannelCount <= 8) {
						mScreenView.setBaseChannel(0);
						mScreenView.setLayout(MonitorScreenLayout.ThreeByThree);
						mLayoutTool.setLayout(MonitorScreenLayout.ThreeByThree);
						gChannelMask = 0x001FF;
					}
					else {
						mScreenView.setBaseChannel(0);
						mScreenView.setLayout(MonitorScreenLayout.FourByFour);
						mLayoutTool.setLayout(MonitorScreenLayout.FourByFour);
						gChannelMask = 0x0FFFF;
					}
				}
				else {
					// Reached only for serials starting with 'I'. The layout saved in the intent
					// (index 0 when absent) replaces the single view just set, and
					// changeScreenPage(0) derives the mask and restarts the monitor.
					int nIndex = mIntent.getIntExtra("ScreenLayout", 0);
					MonitorScreenLayout layout =  enums[nIndex]; 
					mScreenView.setLayout(layout);
					mLayoutTool.setLayout(layout);		
					changeScreenPage(0);	
				}
			}			
		}	
	}
	
	/**
	 * Stops the single monitor and every running slot monitor, clears the screen and zeroes the
	 * last timestamps. It then starts either the slot monitors (virtual device) or the single
	 * monitor with gChannelMask.
	 */
	private void restartDeviceMonitor() {
		
		System.gc();

		if (mDeviceMonitor != null && mDeviceMonitor.isRunning()) {
			mDeviceMonitor.stop();
		}
		
		// try to stop devicemonitor
		for(int i=0;i<16;i++) {		
			if (mVirtualDeviceMonitorList[i] != null && mVirtualDeviceMonitorList[i].isRunning()) {
				mVirtualDeviceMonitorList[i].stop();
				
				if (mVirtualDeviceElementList[i] != null) {
					Device device = getVirtualDevice(mVirtualDeviceElementList[i].mRefDeviceID);
					if (device.mDevid >= 0) {
						Log.e("NDKIM","Stop handle " + device);
					}					
				}
			}
		}
		
		if (mScreenView != null) {
			mScreenView.clear();		
		}

		// set basic channel index
		if (gChannelMask < 1 || gChannelMask > 0xFFFF) gChannelMask = 1;

		// Clears the previous frame timestamps used to pace playback.
		for(int i=0;i<16;i++) {mLastPts[i] = 0;}
		if (mDevice.mVirtualDevice) {
				
			// Virtual Device
			gPaused = false;
			if (mScreenView != null) {			
				mScreenView.setSpeed(gSpeed);
				mScreenView.setPaused(false);
			}

			///////////////////////////////////////////////////////////////////////////////////////////////////
			// stop playback
			for(int i=0;i<16;i++) {
				if (mVirtualDeviceMonitorList[i] != null) {
					if (mVirtualDeviceMonitorList[i].isRunning()) {
						mVirtualDeviceMonitorList[i].stop();						
					}								
					mVirtualDeviceMonitorList[i].mAudio = false;
				}
			}
			
			// Clears every slot's device-channel to layout-channel map before rebuilding it.
			for(int j=0;j<16;j++) {
				for(int i=0;i<16;i++) {
					if (mVirtualDeviceMonitorList[i] != null)  mVirtualDeviceMonitorList[i].mVirtualLayoutChannel[j] = -1;
				}
			}
			
			///////////////////////////////////////////////////////////////////////////////////////////////////
			// opt virtual channel
			for(int i=0;i<16;i++) {
				// A slot takes part only when its layout channel bit is in gChannelMask and its
				// device channel is within 0..15. Example: device channel 2 and layout channel 5
				// under mask 0x20 set map[2] = 5 for that slot.
				if (mVirtualDeviceElementList[i] != null && mVirtualDeviceMonitorList[i] != null && (gChannelMask & (1 << mVirtualDeviceElementList[i].mLayoutChannel)) != 0 && mVirtualDeviceElementList[i].mDeviceChannel >= 0 && mVirtualDeviceElementList[i].mDeviceChannel < 16) { 
					
					mVirtualDeviceMonitorList[i].mVirtualLayoutChannel[mVirtualDeviceElementList[i].mDeviceChannel] =  mVirtualDeviceElementList[i].mLayoutChannel;					
				}
					
			}

			// Moves map entries from higher slots into the lowest slot that references the same
			// device, so one monitor serves all of that device's channels. Example: slot 0 with
			// map[1]=0 and slot 3 with map[4]=3 on the same device leave slot 0 holding both
			// entries and slot 3 empty.
			for(int i=0;i<15;i++) {
				for(int j=i+1;j<16;j++) {
				
					if (mVirtualDeviceElementList[i] != null && mVirtualDeviceElementList[j] != null) { 
						if (mVirtualDeviceElementList[i].mRefDeviceID == mVirtualDeviceElementList[j].mRefDeviceID) {
							for(int k=0;k<16;k++) {
								if (mVirtualDeviceMonitorList[j].mVirtualLayoutChannel[k] != -1) {
									mVirtualDeviceMonitorList[i].mVirtualLayoutChannel[k] =	mVirtualDeviceMonitorList[j].mVirtualLayoutChannel[k];
									mVirtualDeviceMonitorList[j].mVirtualLayoutChannel[k] = -1;
								}
							}
						}
					}
				}
			}
			
			// play audio if it is 1 channel 
			if (mScreenView.getLayout() == MonitorScreenLayout.Full) {

				for(int i=0;i<16;i++) {
					
					for(int j=0;j<16;j++) {					
						if (gChannelMask == (1 << (mVirtualDeviceMonitorList[i].mVirtualLayoutChannel[j]) ) ) {
							mVirtualDeviceMonitorList[i].mAudio = mIsAudioOutputOn;break;
						}								
					}
				}
			}					

			// Each slot with a resolvable device starts with a mask built from the device channels
			// in its map. Example: map[1] and map[4] give 0x12. Slots emptied by the merge get
			// mask 0 and stay stopped.
			for(int i=0;i<16;i++) {
				
				if (mVirtualDeviceMonitorList[i] != null && mVirtualDeviceElementList[i] != null) {
					Device device = getVirtualDevice(mVirtualDeviceElementList[i].mRefDeviceID);
					if (device.mDevid >= 0) {
						int nDevChList = 0;
						
						for(int j=0;j<16;j++) {
							if (mVirtualDeviceMonitorList[i].mVirtualLayoutChannel[j] != -1) nDevChList |= (1 << j);									
						}
						
						if (nDevChList > 0) {		
							mVirtualDeviceMonitorList[i].setDevice(device);
							mVirtualDeviceMonitorList[i].start(nDevChList);
							mVirtualDeviceMonitorList[i].mVirtualMode = true;										
							Log.e("NDKIM","Start handle " + device + "   CH" + nDevChList);
						}
					}
				}
			}
				
			Log.e("NDKIM","Complete");
		}
		else {		
			// Audio is requested only in the single view with output enabled. While paused, the
			// monitor is left stopped and the view shows paused.
			mDeviceMonitor.setDevice(mDevice);
			mDeviceMonitor.mAudio = ( (mScreenView.getLayout() == MonitorScreenLayout.Full) && (mIsAudioOutputOn));
			mScreenView.setSpeed(gSpeed);
			
			// set basic channel index
			if (gChannelMask < 1 || gChannelMask > 0xFFFF) gChannelMask = 1;
			
			if(!gPaused) {
				mScreenView.setPaused(false);
				mDeviceMonitor.start(gChannelMask);
			}
			else {
				mScreenView.setPaused(true);
			}
		}			
	}
	
	/**
	 * Stops whichever monitors the current device uses and clears the screen, then mirrors gPaused
	 * onto the view. For a single device, the screen is cleared only when its monitor was running.
	 */
	private void stopDeviceMonitor() {
		
		if (mDevice.mVirtualDevice) {
			for(int i=0;i<16;i++) {
				
				if (mVirtualDeviceMonitorList[i] != null && mVirtualDeviceMonitorList[i].isRunning()) {
					mVirtualDeviceMonitorList[i].stop();
					
					if (mVirtualDeviceElementList[i] != null) {
						
						Device device = getVirtualDevice(mVirtualDeviceElementList[i].mRefDeviceID);
						if (device.mDevid >= 0) {
							Log.e("NDKIM","Stop Virtual handle " + device);
						}
					}
				}
			}
			mScreenView.clear();
		}
		else {
			if (mDeviceMonitor.isRunning()) {
				mDeviceMonitor.stop();
				Log.e("NDKIM","Stop mDeviceMonitor handle ");
				mScreenView.clear();
			}
		}
		
		if (gPaused) {
			mScreenView.setPaused(true);
		}
		else {
			mScreenView.setPaused(false);
		}		
	}
	
	private void restartAudioStreamer() {
		if (mAudioStreamer.isRunning()) {
			mAudioStreamer.stop();
		}
		mAudioStreamer.start();
	}
	
	private void stopAudioStreamer() {
		if (mAudioStreamer.isRunning()) {
			mAudioStreamer.stop();
		}
	}
	
	/**
	 * Serials starting with 'I' get I1KLive and all others get Live, with begin time 0. The
	 * real-device monitor is also resumed if paused, and its speed and gSpeed are reset to 1. Slot
	 * monitors get speed 0 and keep their previous mode when their device has an empty serial. The
	 * view leaves playback, pause and PTZ.
	 */
	private void setLiveMode() {
		if (!mDevice.mVirtualDevice) {
			if (mDeviceMonitor.isPaused()) {
				mDeviceMonitor.resume();
			}
			
			if (mDevice.mSerial.length() > 0) {
				if (mDevice.mSerial.charAt(0) == 'I') {
					mDeviceMonitor.mMode = DeviceMonitor.MonitorMode.I1KLive;
				}
				else {
					mDeviceMonitor.mMode = DeviceMonitor.MonitorMode.Live;
				}					
			}
			else {
				mDeviceMonitor.mMode = DeviceMonitor.MonitorMode.Live;				
			}
			mDeviceMonitor.mBeginTime = 0;
			mDeviceMonitor.mSpeed = gSpeed = 1;
		}
		else {
			for(int i=0;i<16;i++) {
				if (mVirtualDeviceMonitorList[i] != null) { 
					mVirtualDeviceMonitorList[i].mBeginTime = 0;
					mVirtualDeviceMonitorList[i].mSpeed = 0;
					if (mVirtualDeviceList[i] != null && mVirtualDeviceMonitorList[i] != null && mVirtualDeviceList[i].mSerial.length() > 0) {					
						if (mVirtualDeviceList[i].mSerial.charAt(0) == 'I') {
							mVirtualDeviceMonitorList[i].mMode = DeviceMonitor.MonitorMode.I1KLive;
						}
						else {
							mVirtualDeviceMonitorList[i].mMode = DeviceMonitor.MonitorMode.Live;
						}
					}
				}
			}			
		}
		mScreenView.setPlayback(false);
		mScreenView.setPaused(false);
		mScreenView.setPtz(false);
		setTitle("Live");
		gPaused = false;
	} 
	
	/**
	 * Configures only the single monitor, from the given time in whole seconds; resetMonitorMode
	 * never sends virtual devices here. The view's pause state follows gPaused.
	 */
	private void setPlaybackMode(Date beginTime) {
		mDeviceMonitor.mMode = DeviceMonitor.MonitorMode.Playback;
		mDeviceMonitor.mBeginTime = (int)(beginTime.getTime() / 1000);
		setTitle("Playback");
		mScreenView.setPlayback(true);
		if (gPaused) {
			mScreenView.setPaused(true);
		}
		else {
			mScreenView.setPaused(false);	
		}	
		mScreenView.setPtz(false);
	}
	
	/**
	 * Last action from the PTZ pad. The delayed runnables read it when they fire, not when they
	 * are posted.
	 */
	PtzControlView.PtzAction mPTZAction;
	
	/**
	 * Sends one move command on a worker thread with its own DevicePtz session, opened and closed
	 * per command, so the request does not block the UI thread. Actions outside the listed cases
	 * send nothing.
	 */
	private void startPtzAction(PtzControlView.PtzAction action) {
		class StartPtzThread extends Thread {
			public void run() {
				DevicePtz devicePtz = new DevicePtz();
				// The default PTZ speed is 3, or 5 for serials beginning with 'Y'.
				int speed = 3;
				
				if (mDevice.mSerial.length() > 0 && mDevice.mSerial.charAt(0) == 'Y') {
					speed = 5;
				}
				devicePtz.initialize();
				devicePtz.setDevice(mDevice);
				switch(action)
				{
				case Left:
					devicePtz.requestCommand(gTargetChannel, "Left", speed);
					break;
				case Right:
					devicePtz.requestCommand(gTargetChannel, "Right", speed);
					break;
				case Up:
					devicePtz.requestCommand(gTargetChannel, "Up", speed);
					break;
				case Down:
					devicePtz.requestCommand(gTargetChannel, "Down", speed);
					break;
				case LeftUp:
					devicePtz.requestCommand(gTargetChannel, "LeftUp", speed);
					break;
				case LeftDown:
					devicePtz.requestCommand(gTargetChannel, "LeftDown", speed);
					break;
				case RightUp:
					devicePtz.requestCommand(gTargetChannel, "RightUp", speed);
					break;
				case RightDown:
					devicePtz.requestCommand(gTargetChannel, "RightDown", speed);
					break;
				case ZoomIn:
					devicePtz.requestCommand(gTargetChannel, "ZoomIn", speed);
					break;
				case ZoomOut:
					devicePtz.requestCommand(gTargetChannel, "ZoomOut", speed);
					break;
				default:
					break;
				}
				devicePtz.terminate();
			}
		}
		
		new StartPtzThread().start();		
	}
	
	/**
	 * Sends the matching Stop command with speed 0, again on its own thread and session.
	 */
	private void stopPtzAction(PtzControlView.PtzAction action) {
		class StopPtzThread extends Thread {			
			public void run() {
				DevicePtz devicePtz = new DevicePtz();
				devicePtz.initialize();
				devicePtz.setDevice(mDevice);
				switch(action)
				{
				case Left:
					devicePtz.requestCommand(gTargetChannel, "LeftStop", 0);
					break;
				case Right:
					devicePtz.requestCommand(gTargetChannel, "RightStop", 0);
					break;
				case Up:
					devicePtz.requestCommand(gTargetChannel, "UpStop", 0);
					break;
				case Down:
					devicePtz.requestCommand(gTargetChannel, "DownStop", 0);
					break;
				case LeftUp:
					devicePtz.requestCommand(gTargetChannel, "LeftUpStop", 0);
					break;
				case LeftDown:
					devicePtz.requestCommand(gTargetChannel, "LeftDownStop", 0);
					break;
				case RightUp:
					devicePtz.requestCommand(gTargetChannel, "RightUpStop", 0);
					break;
				case RightDown:
					devicePtz.requestCommand(gTargetChannel, "RightDownStop", 0);
					break;
				case ZoomIn:
					devicePtz.requestCommand(gTargetChannel, "ZoomInStop", 0);
					break;
				case ZoomOut:
					devicePtz.requestCommand(gTargetChannel, "ZoomOutStop", 0);
					break;				
				default:
					break;
				}
				devicePtz.terminate();
			}
		}
		
		new StopPtzThread().start();		
	}
	
	/**
	 * Rebuilds the thumbnails in device-list order and selects, by device-list index, the entry
	 * whose id matches the current device.
	 */
	private void reloadThumbnailList() {
		
		mThumbnailsView.reset();
		for (int i = 0; i < mDeviceList.count(); i++) {
			Device device = mDeviceList.deviceAtIndex(i);
			if (device != null) {
				mThumbnailsView.addThumbnail(device);
				if (device.mDevid == mDevice.mDevid) {
					mThumbnailsView.setSelectedIndex(i);
				}
			}
		}
	}
	
	/**
	 * Grabs the picture stamped with gBeginTime, plays the shutter sound, and saves it under the
	 * app name plus the current date-time with a .jpg suffix. It then offers the image to a share
	 * chooser. The player releases itself when the sound ends. If saving fails, only a toast is
	 * shown.
	 */
	private void captureScreen() {
		Bitmap bitmap = mScreenView.capture(new Date(gBeginTime * 1000L));
		Date now = new Date();
		
	    String filename = MobileCMSLib.gAppName + " " + SimpleDateFormat.getDateTimeInstance().format(now) + ".jpg";
	    final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.shutter);
	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	public void onCompletion(MediaPlayer player) {
	    		player.release();
	    	}
	    });
	    mp.start();
		String fullpath = ImageManager.saveImage(this, bitmap, filename);	
		
		if (fullpath == null) {
			Toast.makeText(getApplicationContext(),"Failed to capture the image.", Toast.LENGTH_SHORT).show();
		} else {
			String notiString = "DVR Capture/"+filename;
			Toast.makeText(getApplicationContext(),notiString, Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/jpg");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Captured Imaged");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "check the captured image");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(fullpath));
			// onActivityResult restarts the monitor when the chooser returns, whatever the result.
			startActivityForResult(Intent.createChooser(intent, "share capture image  or return"), ShareCaptureCode);
		}
	}
	
	private void toggleScreenOsd() {
		mScreenView.setOsd(!mScreenView.osd());
	}
	
	private void toggleScreenPtz() {
		mScreenView.setPtz(!mScreenView.ptz());
	}
	
	/**
	 * Moves gTargetChannel by one page of the toolbar's layout (direction -1, 0 or 1), then sets
	 * base channel, mask and view layout and restarts the monitor. The step applies only when the
	 * view already shows that layout, so a layout switch keeps the target. Wrapping: the sum is
	 * taken modulo 16, a negative result gets the channel count added, and a result at or past the
	 * count becomes 0.
	 */
	private void changeScreenPage(int direction) {
		int baseChannel = 0;
		
		// The unset marker and any other negative value become channel 0.
		if (gTargetChannel <= 0) {
			gTargetChannel = 0;
		}
		
		try {
			switch (mLayoutTool.getLayout()) {
			case Full:				
				if (mScreenView.getLayout() == MonitorScreenLayout.Full) {	
					gTargetChannel = ((gTargetChannel + direction * 1) % 16);
					
					if (gTargetChannel < 0) {
						gTargetChannel += mDevice.mChannelCount;
					}
					if (gTargetChannel >= mDevice.mChannelCount) { gTargetChannel = 0; }
					
				}
				// Single view: the mask holds only the target bit. Example: target 5 gives 0x20.
				baseChannel = (gTargetChannel / 1) * 1;
				gChannelMask = (1 << baseChannel);
				mScreenView.setBaseChannel(baseChannel);
				mScreenView.setLayout(MonitorScreenLayout.Full);
				break;
	
			case TwoByTwo:
				
				if (mScreenView.getLayout() == MonitorScreenLayout.TwoByTwo) {						
					// Example with 8 channels: target 4 stepping forward gives 8, which wraps to
					// 0, so base 0 and mask 0xF. Stepping back from 0 gives -4, plus 8 is 4, so
					// base 4 and mask 0xF0.
					gTargetChannel = ((gTargetChannel + direction * 4) % 16);
					
					if (gTargetChannel < 0) {
						gTargetChannel += mDevice.mChannelCount;
					}
					if (gTargetChannel >= mDevice.mChannelCount) { gTargetChannel = 0; }
				}
				baseChannel = (gTargetChannel / 4) * 4;
				gChannelMask = (0xF << baseChannel);
				mScreenView.setBaseChannel(baseChannel);
				mScreenView.setLayout(MonitorScreenLayout.TwoByTwo);
				break;
				
			case ThreeByThree:
				
				if (mScreenView.getLayout() == MonitorScreenLayout.ThreeByThree) {		
					gTargetChannel = ((gTargetChannel + direction * 9) % 16);
					
					if (gTargetChannel < 0) {
						gTargetChannel += mDevice.mChannelCount;
					}
					if (gTargetChannel >= mDevice.mChannelCount) { gTargetChannel = 0; }
				}
				// 3x3 has two pages. Targets above 8 use base 7, shifting the nine-bit mask to
				// channels 7..15 (0xFF80); all others use base 0 (0x1FF).
				if (gTargetChannel > 8) {
					baseChannel = 7;
				}
				else {
					baseChannel = 0;
				}
				
				gChannelMask = (0x1FF << baseChannel);
				mScreenView.setBaseChannel(baseChannel);
				mScreenView.setLayout(MonitorScreenLayout.ThreeByThree);
				break;				
			case FourByFour:
				
				if (mScreenView.getLayout() == MonitorScreenLayout.FourByFour) {		
					// For targets 0..15, stepping by 16 modulo 16 returns the same target and the
					// base is always 0, so the mask stays 0xFFFF.
					gTargetChannel = ((gTargetChannel + direction * 16) % 16);
					
					if (gTargetChannel < 0) {
						gTargetChannel += mDevice.mChannelCount;
					}
					if (gTargetChannel >= mDevice.mChannelCount) { gTargetChannel = 0; }
				}
				baseChannel = (gTargetChannel / 16) * 16;
				gChannelMask = (0xFFFF << baseChannel);
				mScreenView.setBaseChannel(baseChannel);
				mScreenView.setLayout(MonitorScreenLayout.FourByFour);
				break;
			default:
				break;
			}
			
			// The layout is saved in the intent so resetMonitorChannel can restore it. Any
			// exception in this method is caught and ignored.
			mIntent.putExtra("ScreenLayout", mLayoutTool.getLayout().ordinal());
			restartDeviceMonitor();
		}
		catch(Exception e ) {}		
		
	}
		
	/**
	 * Opens the calendar for the same device index, starting at the current time in seconds. The
	 * chosen date comes back in onActivityResult.
	 */
	private void presentSearchCalendarActivity() {
		Intent intent = new Intent(this, SearchCalendarActivity.class);
		int deviceIndex = mIntent.getIntExtra("DeviceIndex", 0);
		int targetDate = (int)(new Date().getTime() / 1000);
		
		intent.putExtra("DeviceIndex", deviceIndex);
		intent.putExtra("TargetDate", targetDate);
		
		startActivityForResult(intent, SearchCalendarCode);
	}
	
	private void presentDeviceControlActivity() {
		Intent intent = new Intent(this, DeviceControlActivity.class);
		int deviceIndex = mIntent.getIntExtra("DeviceIndex", 0);
		intent.putExtra("DeviceIndex", deviceIndex);
		startActivity(intent);
	}
	
	/**
	 * Entering hides the bars and the device strip and sets the window fullscreen flag; a tap in
	 * onMonitorScreenGestureTap brings them back. Both branches reset the zoom.
	 */
	private void switchToFullScreen(Boolean fgFull) {
		if (fgFull) {
			mLayoutTool.setVisibility(View.GONE);
			mActionBar.setVisibility(View.GONE);
			mDeviceListScrollView.setVisibility(View.GONE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mIsFullScreen = true;
		}
		else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mIsFullScreen = false;
		}
		mScaleFactor = SCALE_FACTOR_MIN;
		onMonitorScreenScale(false);
	}
	
	/**
	 * Starting first closes any current talk thread. A new one starts when support is unknown or
	 * confirmed and a recorder exists; the toast tells the user which case applies. Stopping
	 * closes the thread, and the 100 ms sleep gives its loop time to see the flag and stop the
	 * recorder before the field is cleared.
	 */
	private void twoWayAudio(Boolean fgStartOrStop) {
		if (fgStartOrStop) {
			
			if (mTwoWayAudio != null) {
				mTwoWayAudio.close();
				try {
					Thread.sleep(100);
				} catch (Exception e) {	}
				mTwoWayAudio = null;
			}
			
			if (mTwoWayAudioCheck == null || mTwoWayAudioCheck.mIsSupport) {
			
				if (mAudioIn != null) {
					Toast.makeText(getApplicationContext(), "Talk" , Toast.LENGTH_SHORT).show();
					mTwoWayAudio = new TwoWayAudio() ;
					mTwoWayAudio.start();
				}
				else {
					Toast.makeText(getApplicationContext(), "Cannot control your device mic. it can be fixed by rebooting", Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			if (mAudioIn != null && mTwoWayAudio != null) {
				mTwoWayAudio.close();
				
				try {
					Thread.sleep(100);
				} catch (Exception e) {	}
				mTwoWayAudio = null;
				
				// The Stop toast appears only where talk could have been started.
				if (mTwoWayAudioCheck == null || mTwoWayAudioCheck.mIsSupport) {
					Toast.makeText(getApplicationContext(), "Stop" , Toast.LENGTH_SHORT).show();
				}				
			}
		}
	}
    
	@Override
	public void monitorConnected(DeviceMonitor monitor) {
		Log.e("NDKIM","-------------monitorConnected " + monitor);
	}

	@Override
	public void monitorClosed(DeviceMonitor monitor) {
		Log.e("NDKIM","-------------monitorClosed " + monitor);
	}
	
	/**
	 * Handles each decoded frame from any monitor. For slot monitors, the device channel is first
	 * replaced by the slot's layout channel.
	 */
	@Override
	public void monitorPictureDone(DeviceMonitor monitor, FrameInfo frameInfo, VideoFrame videoFrame) {	
		
		if (monitor.mVirtualMode) {

			if (frameInfo.mChannel >= 0 && frameInfo.mChannel < 16) {
				frameInfo.mChannel = monitor.mVirtualLayoutChannel[frameInfo.mChannel];
			}					
		}
		
		// Frames outside channels 0..15 are dropped before drawing and before the time update.
		// This includes virtual frames whose device channel has no layout slot and so mapped to
		// -1.
		if (frameInfo.mChannel < 0 || frameInfo.mChannel > 15) return;

		// per-channel timing is disabled; channel 0 slot is used for all frames
		boolean fgC = false;

		// Nothing is drawn while the screen is locked or paused, except the single frame a step
		// action is waiting for.
		if (mLockScreen == false) {
			if (!mScreenView.paused()  || mWaitOneStep) {
				
				if ( mScreenView.playback() ) {
					
					long interval;
					
					if (fgC) {
						long playInterval = Math.abs(frameInfo.mPts - mLastPts[frameInfo.mChannel]) / 10000;
						Date timeCurrent = new Date();
						
						if (mLastPtsTime[frameInfo.mChannel] != null) {
							interval = playInterval - Math.abs(timeCurrent.getTime() - mLastPtsTime[frameInfo.mChannel].getTime());
						}
						else {
							interval = playInterval - Math.abs(timeCurrent.getTime());
						}
					}
					else {
						// Pacing: waits for the timestamp gap divided by 10000, minus the wall
						// time passed since the last frame, but only when that result is between 1
						// and 999. Example: timestamps 400000 apart give 40; if 15 ms have passed,
						// the frame sleeps 25 ms.
						long playInterval = (frameInfo.mPts - mLastPts[0]) / 10000;
						Date timeCurrent = new Date();
						
						if (mLastPtsTime[0] != null) {
							interval = playInterval - ( timeCurrent.getTime() - mLastPtsTime[0].getTime());
						}
						else {
							// With no earlier arrival time recorded, the frame is not delayed.
							interval = 0;
						}						
					}
					
					if (interval > 0 && interval < 1000) {
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {}
					}
					
					frameInfo.mPlayback = true;
					Log.e("NDKIM", "Type FrameType" + frameInfo.mType);
				}
	
				// Live frames are always drawn. In playback, reverse speed draws only frames of
				// type 0, and speed 0 draws nothing.
				if (!mScreenView.playback() || mDeviceMonitor.mSpeed > 0 || (mDeviceMonitor.mSpeed < 0 && frameInfo.mType == 0)) {
					
					mScreenView.drawSurface(frameInfo, videoFrame);
				}
			}
		}
			
		// update new time information
		Date timeNew = frameInfo.getTime();
		// Every accepted frame moves the begin time forward, drawn or not, so later restarts and
		// captures use the latest position.
		mDeviceMonitor.mBeginTime = (int)(timeNew.getTime() / 1000);
		gBeginTime = mDeviceMonitor.mBeginTime;
		
		if (fgC) {
			mLastPts[frameInfo.mChannel] = frameInfo.mPts;
			mLastPtsTime[frameInfo.mChannel] = new Date();
		}
		else {
			mLastPts[0] = frameInfo.mPts;
			mLastPtsTime[0] = new Date();
		}
		
		frameInfo.is24Time = gIs24Time;
		// After the one stepped frame, the monitor is paused again.
		if (mWaitOneStep) {
			mWaitOneStep = false;
			mDeviceMonitor.pause();
		}
	}

	@Override
	public void monitorAudioSamples(DeviceMonitor monitor, int channel, short[] samples) {
		// Samples are not filtered by channel here; only the layout and the output setting decide.
		if ((mScreenView.getLayout() == MonitorScreenLayout.Full) && (mIsAudioOutputOn)) {			
			mAudioStreamer.feedPackets(samples);
		}
	}
	
	@Override
	public void monitorErrorOccured(DeviceMonitor monitor, int error) {
		Log.e("NDKIM","--------------monitorErrorOccured " + monitor);
	}

	/**
	 * Resets the zoom, then advances a page. The view still shows the old layout at this point, so
	 * changeScreenPage does not step and the target channel is kept.
	 */
	@Override
	public void onMonitorLayoutChange(MonitorScreenLayout layout) {
		mScaleFactor = SCALE_FACTOR_MIN;
		onMonitorScreenScale(false);
		
		changeScreenPage(1);
	}
	
	@Override
	public void onMonitorFullScreen(boolean fgFull) {
	}

	@Override
	public void onMonitorActionDispatch(MonitorActionBar.MonitorAction action) {
		switch (action) {
		case Search:
			presentSearchCalendarActivity();
			break;
		case Capture:
			captureScreen();
			break;
		case Ptz:			
			// PTZ can be toggled only in the single view, where commands go to the one target
			// channel.
			if (mScreenView.getLayout() == MonitorScreenLayout.Full) {
				toggleScreenPtz();
			}
			break;
		case Osd:
			toggleScreenOsd();
			break;
		case Control:
			presentDeviceControlActivity();
			break;
		case FullScreen:
			switchToFullScreen(true);
			break;
		case TwowayAudio_Start:
			twoWayAudio(true);
			break;
		case TwowayAudio_Stop:
			twoWayAudio(false);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Any tap in fullscreen restores the bars. A double tap in another layout opens the tapped
	 * channel alone and remembers that layout; a double tap in the single view returns to the
	 * remembered layout. changeScreenPage(0) then derives the mask without paging.
	 */
	@Override
	public void onMonitorScreenGestureTap(int tapCount, int tappedChannel) {
		if (mIsFullScreen) {
			mLayoutTool.setVisibility(View.VISIBLE);
			mActionBar.setVisibility(View.VISIBLE);
			mDeviceListScrollView.setVisibility(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mIsFullScreen = false;
		}
		else if (tapCount == 1) {

		}
		else if (tapCount == 2) {
			
			gTargetChannel = tappedChannel;
			// Taps outside 0..15 fall back to channel 0, keeping the shift within the 16-bit mask.
			if( gTargetChannel < 0 || gTargetChannel >= 16 ) gTargetChannel = 0;
			gChannelMask = (1 << gTargetChannel);
			
			if (mLayoutTool.getLayout() != MonitorScreenLayout.Full) {
				mLastLayout = mLayoutTool.getLayout();
				mScreenView.setBaseChannel(gTargetChannel);
				mScreenView.setLayout(MonitorScreenLayout.Full);
				mLayoutTool.setLayout(MonitorScreenLayout.Full);
			}
			else {
				mLayoutTool.setLayout(mLastLayout);
			}
			changeScreenPage(0);
		}
	}
	
	@Override
	public void onMonitorScreenGestureSwipe(boolean fgLeft) {
		// Swipes page only while PTZ is off. A left swipe goes back one page.
		if (mScreenView.ptz()) return;
		
		changeScreenPage(fgLeft?-1:1);
	}

	/**
	 * Runs the command 100 ms later on the handler of the calling thread. The action is kept in a
	 * shared field, so another press within that delay replaces it.
	 */
	@Override
	public void onPtzActionStart(PtzControlView.PtzAction action) {
		mPTZAction = action;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startPtzAction(mPTZAction);
			}
		}, 100);		
	}

	/**
	 * Sends the stop twice, at 100 ms and at 300 ms. Both runnables read the shared field when
	 * they fire.
	 */
	@Override
	public void onPtzActionStop(PtzControlView.PtzAction action) {
		mPTZAction = action;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopPtzAction(mPTZAction);
			}
		}, 100);
		
		Handler handlerTwinForStop = new Handler();
		handlerTwinForStop.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopPtzAction(mPTZAction);
			}
		}, 300);
	}

	/**
	 * Play and Pause set the same state on the view, the monitor and gPaused. Forward and Rewind
	 * only resume when paused; otherwise the monitor changes speed and both monitor and audio
	 * restart at that speed from the last frame's time. Steps resume for one frame through
	 * mWaitOneStep. gSpeed is refreshed afterwards, and the 500 ms sleep holds the calling thread.
	 */
	@Override
	public void onPlaybackActionDispatch(
			PlaybackControlView.PlaybackAction action) {
		switch (action)
		{
		case Play:
			mScreenView.setPaused(false);
			mDeviceMonitor.resume();
			gPaused = false;
			break;

		case Pause:
			mScreenView.setPaused(true);
			mDeviceMonitor.pause();
			gPaused = true;
			break;

		case Forward:

			if (gPaused) {
				mScreenView.setPaused(false);
				mDeviceMonitor.resume();							
			}
			else {
				mDeviceMonitor.forward();
				gSpeed = mDeviceMonitor.mSpeed;
				restartDeviceMonitor();
				restartAudioStreamer();
			}
			gPaused = false;
			break;
			
		case Rewind:
		
			if (gPaused) {
				mScreenView.setPaused(false);
				mDeviceMonitor.resume();
			}
			else {
			
				mDeviceMonitor.rewind();
				gSpeed = mDeviceMonitor.mSpeed;
				restartDeviceMonitor();	
				restartAudioStreamer();
			}
			gPaused = false;
			
			break;

		case ForwardStep:
			mWaitOneStep = true;//하나의 FRAME만 복원
			mDeviceMonitor.resume();
			gPaused = false;
			break;

		case RewindStep:
			mWaitOneStep = true;
			mDeviceMonitor.resume();
			gPaused = false;
			break;

		default:
			break;
		}
		
		gSpeed = mDeviceMonitor.mSpeed;
		
		try {
			Thread.sleep(500);
		} catch (Exception e) {	}
		
	}	
	
	/**
	 * Returns to live at the current channels. The layout is not re-derived.
	 */
	@Override
	public void onPlaybackActionClose() {
		mLiveMode = true;
		resetMonitorMode();
		restartDeviceMonitor();
		restartAudioStreamer();
		mIntent.putExtra("LiveMode", true);
	}

	/**
	 * Switching device resets shared playback state to live at speed 1 with no target channel,
	 * then runs the full restart. The index is saved in the intent so the search and control
	 * screens open the new device.
	 */
	@Override
	public void onThumbnailListChangeSelect() {
		int selectedIndex = mThumbnailsView.getSelectedIndex();
		Device device = mDeviceList.deviceAtIndex(selectedIndex);
		
		mLiveMode = true;

		gBeginTime = 0;
		gSpeed = 1;
		gPaused = false;
		gTargetChannel = INITIAL_CHANNEL;
		
		setDevice(device);
		
		resetMonitorMode();
		resetMonitorChannel();
		restartDeviceMonitor();		
		restartAudioStreamer();
		mIntent.putExtra("DeviceIndex", selectedIndex);
		mIntent.putExtra("LiveMode", true);		
	}

	/**
	 * A dated result from the calendar resets the state to playback at that second. The monitor is
	 * stopped before the modes change and is then restarted. A cancelled search changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SearchCalendarCode) {
			// Any result other than RetCodeCancel (0) carries a chosen date. Playback is applied
			// from these globals, here, since onStart has already run.
			if (resultCode != MobileCMSLib.RetCodeCancel) {
				mLiveMode = false;
				int targetDate = data.getIntExtra("TargetDate", 0);
 
    			gBeginTime = targetDate;
    	        gSpeed = 1;
    	        gTargetChannel = INITIAL_CHANNEL;
    	        gPaused = false;
				mTargetDate = new Date(targetDate * 1000L);
				mIntent.putExtra("LiveMode", false);
				Log.e("NDKIM", "Playback:" + mTargetDate.toGMTString() + Integer.toString(gBeginTime));
				stopDeviceMonitor();
				resetMonitorMode();
				resetMonitorChannel();
				restartDeviceMonitor();
			}
		} else if (ShareCaptureCode == requestCode) {
			restartDeviceMonitor();	
			
		}
	}

	/**
	 * Each start re-applies mode and layout and restarts video and audio, which onPause stopped.
	 */
	@Override
	public void onStart() {
		resetMonitorMode();
		resetMonitorChannel();
		restartDeviceMonitor();
		restartAudioStreamer();
		super.onStart();
	}
	
	/**
	 * Video and audio stop on every pause. Only when the last key was Back is everything released
	 * as well.
	 */
	@Override
	public void onPause() {
		stopDeviceMonitor();
		stopAudioStreamer();
		
		if(fgBackButtonClicked) {
			deInitDeviceMonitor();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onDestroy() {
		deInitDeviceMonitor();
		Log.e("NDKIM","DeviceMonitorActive Terminated");
		super.onDestroy();
		
		// restore resource
		System.gc();		
    }
	
	/**
	 * Records whether this key was Back, for onPause. dispatchKeyEvent calls finish first, but
	 * this still runs through super, so the flag is set before the pause.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		fgBackButtonClicked = true;
    	}
    	else {
    		fgBackButtonClicked = false;
    	} 	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Releases in order: query client, single monitor, view references, support check, slot
	 * monitors, audio streamer, talk thread, recorder and push channel. Each field is nulled after
	 * release.
	 */
	public void deInitDeviceMonitor() {
		if (mDeviceClient!=null) {
			mDeviceClient.terminate();
			mDeviceClient = null;
		}
		
		if (mDeviceMonitor != null) {
			if (mDeviceMonitor.isRunning()) {
				mDeviceMonitor.stop();
			}
			mDeviceMonitor.terminate();
			mDeviceMonitor = null;
		}
		
		mScreenView = null;
		mActionBar = null;
		mPlaybackControl = null;
		
		if (mTwoWayAudioCheck != null) {
			mTwoWayAudioCheck.close();
			mTwoWayAudioCheck = null;
		}
		
		deinitVirtualDevice();
		mAudioStreamer.release();
		
		// The talk thread is closed before the recorder it reads from is released.
		twoWayAudio(false);
		
		if (mAudioIn != null) {
			mAudioIn.release();
			mAudioIn = null;
		}
		
		if (m2WayAudio != null) {
			m2WayAudio.terminate();
			m2WayAudio = null;
		}
		System.gc();		
	}
	
	/**
	 * Created on the UI thread, so it applies a successful query there. It copies the channel
	 * count, serial, model, privileges and support flags, marks the info level as complete,
	 * inserts the device when it has no id yet and otherwise updates it, and refreshes both bars.
	 * Non-zero results branch on the status code but change nothing.
	 */
	Handler mQueryDeviceInfoHandler = new Handler() {
		public void handleMessage(Message msg) {			
			
			switch (msg.what) {
			case QueryResult: {
				DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
				
				if(msg.arg1 == 0)	{					
						
					mDevice.mChannelCount = deviceInfo.mChannelCount;
					mDevice.mSerial = deviceInfo.mSerial;
					mDevice.mModel = deviceInfo.mModel;
					mDevice.mPrivilege.fgMenu = deviceInfo.fgPrivilegeMenu;
					mDevice.mPrivilege.fgPB = deviceInfo.fgPrivilegePB;
					mDevice.mPrivilege.fgBackup = deviceInfo.fgPrivilegeBackup;
					mDevice.mPrivilege.fgPTZ = deviceInfo.fgPrivilegePTZ;
					mDevice.mPrivilege.fgRecordStop = deviceInfo.fgPrivilegeRecordStop;
					mDevice.mPrivilege.fgAlarmStop = deviceInfo.fgPrivilegeAlarmStop;
					mDevice.mPrivilege.fgScheduleStop = deviceInfo.fgPrivilegeScheduleStop;
					mDevice.mPrivilege.fgSystem = deviceInfo.fgPrivilegeSystem;
					mDevice.mPrivilege.fgPushNoti = deviceInfo.fgPrivilegePushNoti;
					mDevice.mSupport.fgPeerSDK = deviceInfo.fgDeviceSupportPeerSDK;
					mDevice.mSupport.fgPushNoti = deviceInfo.fgDeviceSupportPushNoti;
					
					mDevice.mLevelOfDeviceInformation = Device.CONFIG_DEVICE_INFO_LEVEL;

					if (mDevice.mDevid < 0) {
						mDeviceList.insertDevice(mDevice);
					}
					else {
						mDeviceList.updateDevice(mDevice);						
					}
										
					mLayoutTool.setDevice(mDevice);
					mActionBar.setDevice(mDevice);
					setResult(MobileCMSLib.RetCodeOk);
				} else {
					switch (mDeviceClient.getStatusCode()) {
					case 401:
						break;
					case 403:
						break;
					case 503:
						break;
					default:
						break;
					}
				}			

			}
				break;
			default:
				
				break;
			}
		}
	};
	
	/**
	 * Queries the device off the UI thread and posts the result code and info to the handler. A
	 * reply whose model equals "FRONTEND-HTTP", ignoring case, is not posted.
	 */
	class QueryDeviceInfoThread extends Thread {
		public void run() {
			DeviceInfo deviceInfo = new DeviceInfo();
			Message msg = new Message();
			
			mDeviceClient.setDevice(mDevice);
			int nRslt = mDeviceClient.queryInfo(deviceInfo);

			if (!deviceInfo.mModel.equalsIgnoreCase("FRONTEND-HTTP")) {
				msg.what = QueryResult;
				msg.arg1 = nRslt;
				msg.obj = deviceInfo;
				mQueryDeviceInfoHandler.sendMessage(msg);	
			}
		}
	}
	
	// Two wayAudio
	private int ____________2WayAudio_Function_____________________;
	
	/**
	 * Talk thread: reads 1024-sample blocks from the microphone and pushes each one to the device
	 * with its byte count, two bytes per 16-bit sample, until close sets the flag. In finally,
	 * pushing and recording are stopped even after an error.
	 */
	private class TwoWayAudio extends Thread {
        private short[] mAudioInBuffer;
        /**
         * volatile, so the flag that close sets from another thread is seen by the loop.
         */
        private volatile boolean stopped = false;
        
        private TwoWayAudio() {
        	Log.e("NDKIM", "2WayAudio Start");
        	mAudioInBuffer = new short[160000];        	
        }
                
        public void run()        
        {
        	
        	// Exits at once when the check found no support or no recorder exists.
        	if (mTwoWayAudioCheck != null && !mTwoWayAudioCheck.mIsSupport) {
        		Log.e("NDKIM", "TwoWayAudio End");
        		return;
        	}

        	if (mAudioIn == null) {
        		Log.e("NDKIM", "TwoWayAudio End");
        		return;
        	}
        	
        	try
        	{	
        		int countData;
        		
        		mAudioIn.startRecording();
        		m2WayAudio.startPush();
        		
        		while(!stopped) {
        			
        			countData = mAudioIn.read(mAudioInBuffer, 0, 1024);        	
        			m2WayAudio.pushAudio(mAudioInBuffer, countData * 2, countData);		
        		}
        	}
        	catch (Throwable error) {
        		Log.e("NDKIM", "2WayAudio Error" + error);
        	}
        	finally {
        		try {
					m2WayAudio.stopPush();
					mAudioIn.stop();
				} catch (Exception e) {
					Log.e("NDKIM", "Audio InAudio Stop Error " + e);
				}
        	}
        	
        	Log.e("NDKIM", "TwoWay  Stop");		
        }
        
		private void close() {
			stopped = true;
		}
	}

	// Device 2WayAudio
	private class TwoWayAudioCheck extends Thread {
        public boolean mIsSupport = true;
        public boolean mIsStop;
        
        private TwoWayAudioCheck() {
        	if (m2WayAudio != null) {
        		m2WayAudio.setDevice(mDevice);
        	}
        }
        
        public void run()
        {
        	mIsStop = false;
        	try
        	{
    			    Thread.sleep(1000);
    		}
    		catch(Exception e) {}
    		
    		Log.e("NDKIM","AuioCheckThread Start");
    		
        	if (m2WayAudio != null && !mIsStop) {        	
        		if (!m2WayAudio.check2WaySupport()) {
        			mIsSupport = false;
        		}
        		else {
        			mIsSupport = true;
        		}	
        	}
        	
        	// The posted runnable checks mActionBar again because deInitDeviceMonitor can clear it
        	// before the runnable runs.
        	if (mActionBar != null && ! mIsStop) {
        		 runOnUiThread ( new Runnable() {
                     public void run() {
                         // Update user interface here.
                    	 if (mActionBar != null) {
                    		 mActionBar.set2WayAudioEnable(mIsSupport);
                    	 }
                     }
                });
        	}
        	
        	Log.e("NDKIM","AuioCheckThread End");
        }
        
		/**
		 * Stops any push in progress, then polls every 100 ms until the thread ends. The caller is
		 * blocked for the rest of the initial delay and any support query in progress.
		 */
		private void close() {
			mIsStop = true;
			
			m2WayAudio.stopPush();	
						
			while (isAlive()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {	}
			}
					
			Log.e("NDKIM","AuioCheckThread Canceled");
		}
    }

	@Override
	public void onShareCapturePopupActionClose() {
	}
	
	/**
	 * Back finishes the activity on any Back key event before normal dispatch. Search is consumed
	 * and goes no further.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	finish();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
	int mTouchOldX = 0;
	int mTouchOldY = 0;
    
	/**
	 * While zoomed, each move passes the change since the previous move event, positive meaning
	 * right or down, to onMonitorScreenScaleMove.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	if (mScaleFactor > SCALE_FACTOR_MIN && event.getAction() == MotionEvent.ACTION_MOVE) {
    		int newX = (int)event.getX();
			int newY = (int)event.getY();
				
			int deltaX = mTouchOldX - newX;
			int deltaY = mTouchOldY - newY;
				
			onMonitorScreenScaleMove(-deltaX, -deltaY);	
				
			mTouchOldX = newX;
			mTouchOldY = newY;
    	}
		return super.onTouchEvent(event);
	}
	
}
