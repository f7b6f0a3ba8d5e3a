package com.branotro.MobileCMSLib.GCM;

import android.app.Activity;

public class GCMItemListActivity extends Activity {
}
