package com.branotro.MobileCMSLib;

public class ShareCapturePopup {
	public interface OnShareCapturePopupActionListener {
		public void onShareCapturePopupActionClose();
	}
}
