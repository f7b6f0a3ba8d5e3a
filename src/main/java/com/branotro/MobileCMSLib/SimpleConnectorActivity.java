package com.branotro.MobileCMSLib;

import android.app.Activity;

public class SimpleConnectorActivity extends Activity {
}
