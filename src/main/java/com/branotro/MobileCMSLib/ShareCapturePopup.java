/*
 * Declares only the listener type and has no state or methods of its own.
 */
package com.branotro.MobileCMSLib;

/**
 * Share choices for a captured picture; the monitor shares through the system chooser and only
 * takes the close notice of this listener.
 */
public class ShareCapturePopup {
	public interface OnShareCapturePopupActionListener {
		public void onShareCapturePopupActionClose();
	}
}
