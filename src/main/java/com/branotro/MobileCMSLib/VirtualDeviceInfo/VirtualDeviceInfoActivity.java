package com.branotro.MobileCMSLib.VirtualDeviceInfo;

import android.app.Activity;

public class VirtualDeviceInfoActivity extends Activity {
}
