/*
 * Collects the fixed English strings shown to users for connection progress and failures, empty
 * input fields, capture, database and control errors, and lite-edition limits.
 * SearchCalendarActivity shows TryToAccess while its search runs and AccessFailed when the search
 * reports an error.
 */
package com.branotro.MobileCMSLib;

public class MobileCMSMessage {
	public final static String TryToAccess = "Try to access the DVR...";
	public final static String AccessFailed = "Failed to access the DVR.";
	public final static String AuthenticationFailed = "Invalid username or password.";
	/**
	 * The embedded newline splits the alert into a reason line and an instruction line; the other
	 * two-line messages below follow the same pattern.
	 */
	public final static String Forbidden = "The administrator password is required.\nPlease login as administrator then try again.";
	public final static String NetworkNotRechable = "Network is not reachable.\nPlease check your network settings and try to start again.";
	public final static String NotSupported = "It is not supported in lite version.";

	public final static String ExceedDeviceLimit = "Exceeded maximum device number.";

	public final static String EmptyDeviceName = "Please fill in the name of the DVR.";
	public final static String EmptyHost = "Please fill in the host address.";
	public final static String EmptyUsername = "Please fill in your username.";
	public final static String EmptyPassword = "Please fill in your password.";

	public final static String CaptureFailed = "Failed to capture the image.";
	public final static String CellularNetworkNotAllowed = "Cellular network is not allowed.\nYou can allow cellular network at Application Settings.";

	public final static String DatabaseError = "Failed to operate the database.";

	public final static String TimeOver = "Connection Time Over.";   
	public final static String ExceedConnectionLimit = "Connection exceeds limits.\nTry again later.";

    public final static String ControlFailed = "Failed to control the DVR." ;    
    /**
     * NotSupport is a separate string from NotSupported: this one names an unsupported control,
     * the other a lite-edition restriction.
     */
    public final static String NotSupport = "Not Supported Control.";
}
