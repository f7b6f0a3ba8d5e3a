/*
 * Plays 16-bit mono PCM at 8000 Hz through a streaming AudioTrack on the music stream. The
 * constructor creates the track, start begins playback, feedPackets writes samples, stop pauses
 * and release frees it. Any exception during creation, play or write is logged and leaves no
 * track, after which the other methods do nothing and isRunning reports false.
 */
package com.branotro.MobileCMSLib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioStreamer 
{
	private AudioTrack mTrack;
	private boolean mIsRunning;
	
	public AudioStreamer()
	{
		mTrack = null;
		mIsRunning = false;
		
		try
		{
			// The second 8000 is the buffer size in bytes: 8000 bytes at 2 bytes per sample is
			// 4000 samples, which is half a second at 8000 Hz.
			mTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 
									 8000, 
									 AudioFormat.CHANNEL_OUT_MONO, 
									 AudioFormat.ENCODING_PCM_16BIT, 
									 8000, 
									 AudioTrack.MODE_STREAM );
		}
		catch( Exception e )
		{
			Log.e( "NDKIM", "AUDIO TRACK CREATE ERROR" );
			mTrack = null;
		}
	}
	
	public void start()
	{
		if( mTrack != null )
		{
			try
			{
				mTrack.play();
				mIsRunning = true;
			}
			catch( Exception e )
			{
				Log.e( "NDKIM", "AUDIO TRACK PLAYBACK ERROR" );
				release();
			}
		}
	}
	
	public void stop()
	{
		if( mTrack != null )
		{
			mTrack.stop();
			mIsRunning = false;
		}
	}
	
	/**
	 * Frees the track for good; later calls do nothing.
	 */
	public void release()
	{
		if( mTrack != null )
		{
			mTrack.release();
			mTrack = null;
			mIsRunning = false;
		}
	}
	
	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	public void feedPackets( short[] packet )
	{
		if( mTrack != null )
		{
			try
			{
				// The whole array is written. A null packet also throws inside this try, so it too
				// releases the track.
				mTrack.write( packet, 0, packet.length );
			}
			catch( Exception e )
			{
				Log.e( "NDKIM", "AUDIO TRACK write ERROR" );
				release();
			}
		}
	}
}
