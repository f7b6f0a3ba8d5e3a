/*
 * Java side of a native streaming monitor: the static block loads the tccore library, the session
 * and playback controls are native, and the Java code steps the playback speed and reports events
 * through the Callback interface.
 */
package com.branotro.MobileCMSLib;

public class DeviceMonitor {
	static {
		// A load failure is only printed, so the class still loads and the first native call then
		// throws UnsatisfiedLinkError.
		try{
			System.loadLibrary("tccore");
		} catch(UnsatisfiedLinkError ule) {
			System.out.println("could not load lib tccore"+ule);
		}
	}
	
	public enum MonitorMode {
		Live,
		Playback,
		I1KLive,
	}
	
	private int		mHandle;
	private VideoFrame mVideoFrame = null;
    
	public int		mBeginTime;
	public int		mSpeed;
	public MonitorMode mMode;
	public boolean	mAudio;
	/**
	 * Sixteen layout slots, each -1 at start.
	 */
	public int []	mVirtualLayoutChannel = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	public boolean	mVirtualMode = false;
	
	public static final int NoError = 0;
	public static final int SessionOpenFailed = 1;
	public static final int RequestFailed = 2;
	public static final int SessionClosed = 3;
	
	private Callback mCallback;

	public interface Callback
	{
		void monitorErrorOccured(DeviceMonitor monitor, int reason);
		void monitorAudioSamples(DeviceMonitor monitor, int length, short []samples);
		void monitorPictureDone(DeviceMonitor monitor, FrameInfo info, VideoFrame frame);
		void monitorConnected(DeviceMonitor monitor);
		void monitorClosed(DeviceMonitor monitor);
	}
	
	public void setCallback(Callback c)
	{
		mCallback = c;
	}
	
	/**
	 * Doubles a forward speed up to 8 and wraps past it: 1, 2, 4, 8, then 16 becomes 1; a zero or
	 * reverse speed restarts at 1.
	 */
	public void forward()
	{
		// change speed
		mSpeed = (mSpeed > 0) ? (mSpeed * 2) : 1;
		mSpeed = (mSpeed <= 8) ? mSpeed : 1;
	}
	
	/**
	 * Mirror of forward: -1, -2, -4, -8, then -16 becomes -1; a zero or forward speed restarts at
	 * -1.
	 */
	public void rewind()
	{
		// change speed
		mSpeed = (mSpeed < 0) ? (mSpeed * 2) : -1;
		mSpeed = (mSpeed >= -8) ? mSpeed : -1;
	}
	
	public native void initialize();
	public native void terminate();
	
	public native void setDevice(Device dev);
	/**
	 * Start Streaming
	 * @param ch
	 */
	public native boolean start(int ch);
	public native void stop();
	public native void pause();
	public native void resume();
	public native boolean isPaused();
	public native boolean isRunning();
	public native int getStatusCode();
	
	public DeviceMonitor() {
		mVideoFrame = new VideoFrame();
	}
	
	private FrameInfo		mFrameInfo = new FrameInfo();
}
