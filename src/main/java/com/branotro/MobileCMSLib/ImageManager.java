/*
 * Writes a bitmap as a JPEG at quality 90 into a fixed folder under the shared pictures directory,
 * creating the folder on first use. The stream is closed on every path, and any failure is logged
 * and turned into a null result, so callers only need to check for null.
 */
package com.branotro.MobileCMSLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves captured pictures as JPEG files in the "DVR Capture" folder of the pictures directory.
 */
public class ImageManager {
	/**
	 * Returns the full path of the saved file, or null when it could not be written.
	 */
	public static String saveImage(Context context, Bitmap bitmap, String filename) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DVR Capture");
		File file = new File(folder, filename);
		// A missing bitmap, or a folder that neither exists nor can be created, gives null before
		// any file is opened.
		if (bitmap == null || (!folder.isDirectory() && !folder.mkdirs()))
			return null;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// compress reports failure by returning false rather than throwing, so that case
				// needs its own null return; the finally block still closes the stream.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
					return null;
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("NDKIM", "Capture Save Error " + e);
			return null;
		}
		return file.getAbsolutePath();
	}
}
