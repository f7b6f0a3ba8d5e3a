/*
 * Opens a private preference file when constructed and reads the audio switch from it; a key that
 * was never written reads as on.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Application settings kept in the shared preferences; audio output is on unless turned off.
 */
public class UserSettings {
	private SharedPreferences mPreferences;

	public UserSettings(Context context) {
		mPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
	}

	public boolean isAudioOutputOn() {
		return mPreferences.getBoolean("AudioOutput", true);
	}
}
