/*
 * Holds per-frame display data, with helpers that turn the channel number, status flags and
 * timestamp into on-screen text.
 */
package com.branotro.MobileCMSLib;

import java.util.Date;

public class FrameInfo {
	public long 	mPts;
	public int 		mTime;
	public String 	mTitle;
	public int 		mChannel;
	public int 		mType;
	public boolean 	mAudio;
	public boolean 	mAlarm;
	public boolean 	mMotion;
	public boolean 	mLoss;
	public boolean 	mRecord;
	public boolean 	mPlayback;
	
	public boolean	is24Time = true;
	
	public FrameInfo() {
		is24Time = true;
	}
	
	public void set24Time(boolean timeformat) {
		is24Time = timeformat;
	}
	
	public Date getTime()
	{
		// mTime is in seconds; widening it to long before multiplying keeps a value such as
		// 2,000,000,000 s from overflowing int when it is turned into milliseconds.
		return new Date((long)mTime * 1000);
	}
	
	public String getLabelText()
	{
		// Channels are shown one-based: mChannel 0 with title Door gives "1:Door", and with no
		// title just "1".
		int channel = mChannel + 1;
		if (mTitle == null || mTitle.length() == 0)
			return String.format("%d", channel);
		return String.format("%d:%s", channel, mTitle);
	}
	
	public String getChannelText()
	{
		int channel = mChannel + 1;
		return String.format("%d", channel);
	}
	
	public String getStatusText() 
	{
		// Flags are checked in a fixed priority, so a frame with both alarm and motion shows
		// ALARM; with no flag set it shows LIVE.
		if (mAlarm)
			return "ALARM";
		if (mMotion)
			return "MOTION";
		if (mLoss)
			return "LOSS";
		if (mRecord)
			return "REC";
		if (mPlayback)
			return "PB";
		
		return "LIVE";
	}
	
	public String getDateText()
	{
		int		h = 0, m = 0, s = 0;
		
		String	retString;
		Date	date = new Date((long)mTime * 1000);
		// toGMTString gives "d MMM yyyy HH:mm:ss GMT", so token 3 is the time of day in GMT.
		String timestring = date.toGMTString();
		String[] values = timestring.split(" ");
        if (values[3] != null) {
        	if (is24Time )		{
        		retString = values[3];
        	}
        	else {
				String	ampm = "AM";

        		String[] times = values[3].split(":");
    			if (times[0] != null)
    				h = Integer.parseInt(times[0]);
    			// 12-hour form: hour 13 becomes 1 PM, 12 stays 12 PM and 0 becomes 12 AM, so
    			// 00:30:05 gives "12:30:05AM".
    			if (h >= 12) {
    				if (h > 12)
    					h -= 12;
    				ampm = "PM";
    			}
    			else if (h == 0)
    				h = 12;
    			
    			if (times[1] != null)
    				m = Integer.parseInt(times[1]);
    			if (times[2] != null)
    				s = Integer.parseInt(times[2]);

    			retString = String.format("%02d:%02d:%02d%s", h, m, s, ampm);
        	}
        	
        } else {
        	retString = "-:-:-";
        }
		
	
		return retString;		
	}
}
