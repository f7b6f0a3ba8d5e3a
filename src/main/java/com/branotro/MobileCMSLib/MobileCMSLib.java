/*
 * Holds app-wide static settings: the app's identity and version strings, the codes used as
 * activity results, and the lite and pro edition limits on devices and push registrations.
 */
package com.branotro.MobileCMSLib;

public class MobileCMSLib {
    // version info
    public static String gPackageName = "com.branotro..MobileCMSLib";
    public static String gAppName = "MobileCMS";
    public static int gLiteVersion = 2;
    public static String gVersionString = "4.0.9";
    public static String gOem = "pinetron";

    // used for return code
    public static final int RetCodeError = -1;
    public static final int RetCodeCancel = 0;
    public static final int RetCodeOk = 1;
    
    // used for limit
    public static final int LITE_VERSION = 1;
    public static final int PRO_VERSION = 2;
    
    public static final int LITE_VERSION_DEVICE_LIMIT = 5;
    public static final int PRO_VERSION_GCM_LIMIT = 10;
    public static final int LITE_VERSION_GCM_LIMIT = 1;
}
