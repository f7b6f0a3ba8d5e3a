/*
 * Wraps a PopupWindow built once in the constructor with the given content, size and focus;
 * showAtLocation only passes its arguments through to that window.
 */
package com.branotro.MobileCMSLib;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup window that shows the devices attached to a frontend.
 */
public class CarDeviceSelectPopup {
	private PopupWindow mWindow;

	public CarDeviceSelectPopup(View contentView, int width, int height, boolean focusable) {
		mWindow = new PopupWindow(contentView, width, height, focusable);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		mWindow.showAtLocation(parent, gravity, x, y);
	}
}
