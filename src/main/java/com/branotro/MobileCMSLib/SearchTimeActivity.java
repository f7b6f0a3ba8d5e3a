package com.branotro.MobileCMSLib;

import android.app.Activity;

public class SearchTimeActivity extends Activity {
}
