/*
 * Plain data holder; pixel (x, y) sits at mPixbuf[y * mWidth + x].
 */
package com.branotro.MobileCMSLib;

/**
 * One decoded picture: mPixbuf holds mWidth x mHeight ARGB pixels, row stride mWidth. The native
 * stream library fills it before each monitorPictureDone call.
 */
public class VideoFrame {
	public int mWidth;
	public int mHeight;
	public int[] mPixbuf;
}
