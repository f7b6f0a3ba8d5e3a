/*
 * Looks up a device's current network details on a background thread by sending its unique ID and
 * OEM to a fixed HTTP lookup service. The caller sets the handler, ID and OEM, may set
 * message.arg2, and then calls start(). run() parses the XML reply and, after the caught errors
 * too, sends the shared message to the handler if one is set. message.what is QueryResult. arg1 is
 * 1 only when a DEV_ID was read and no port failed to parse. obj holds an EasyData when the reply
 * had a Values element.
 */
package com.branotro.MobileCMSLib;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EasyConnectionWorker extends Thread 
{
	public static final int					QueryResult = 100;
	public DeviceInfo						deviceInfo = new DeviceInfo();
	/**
	 * One Message per worker, filled in by run(); fields the caller sets before start(), such as
	 * arg2, are passed back unchanged.
	 */
	Message									message = new Message();
	Handler									mHandler = null;
	
	public static final String UPNPServer = "https://upnp.cms-vendor.example:8080/GetUpnpInfo.jsp?";
	
	String mUniqueID = "";
	String mOem = "pinetron";
	int result = 0;
	/**
	 * Reply fields copied from the XML; a missing tag leaves its field null, or 0 for the ports.
	 */
	class EasyData {
		public String	mDeviID;
		public String	mExternalHost;
		public int		mExternalPort;
		public String	mInternalHost;
		public int		mInternalPort;
		public String	mUser;
		public String	mPassword;

		public String	myHost;
		public String 	myIP;
		public String 	extra;
	}
	
	@Override
	public void run()
	{
		EasyData   data = new EasyData(); 
		message.what = QueryResult;
		message.arg1 = 0;
		HttpURLConnection conn = null;
		
		try {
			// Only the ID is URL-encoded; the OEM string is appended as given.
			URL url = new URL(UPNPServer + "dev_id="+URLEncoder.encode(mUniqueID, "UTF-8") + "&oem="+mOem);
			conn = (HttpURLConnection) url.openConnection();
		
			conn.connect();		
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				/* Parse the response as a DOM document */
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are not expanded while the reply is parsed.
				dbf.setExpandEntityReferences(false);
				
				DocumentBuilder        db = dbf.newDocumentBuilder();
				Document               dom = null;
				// A malformed reply leaves dom null, so nothing is filled in and arg1 stays 0.
				try {
					dom = db.parse(is);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				if (dom != null) {
					Element rootElement = null;

					// Only the first Values element is read; within it, the first text child of
					// each tag is trimmed into the matching EasyData field.
					NodeList deviceinfolist = dom.getElementsByTagName("Values");
					int n = deviceinfolist.getLength();

					if (n != 0) {
						rootElement = (Element)deviceinfolist.item(0);
						if (rootElement != null) {
							//device id
							Element device_idElement = (Element)rootElement.getElementsByTagName("DEV_ID").item(0);
							if(device_idElement != null ) {
								Node firstChild = device_idElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
									{
										data.mDeviID = tag.trim();
										// Success is marked by DEV_ID alone; the other tags are
										// optional.
										message.arg1 = 1;
									}
								}
							}
							
							//External Host
							Element external_ipElement = (Element)rootElement.getElementsByTagName("EXTERNAL_IP").item(0);
							if(external_ipElement != null ) {
								Node firstChild = external_ipElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
										data.mExternalHost = tag.trim();
								}
							}
							
							//External Port
							Element external_portElement = (Element)rootElement.getElementsByTagName("EXTERNAL_PORT").item(0);
							// A non-numeric port throws NumberFormatException, caught below, which
							// resets arg1 to 0, skips the remaining tags and leaves obj unset.
							if(external_portElement != null ) {
								Node firstChild = external_portElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
										data.mExternalPort = Integer.parseInt(tag.trim());
								}
							}
							
							//Internal IP
							Element internal_ipElement = (Element)rootElement.getElementsByTagName("INTERNAL_IP").item(0);
							if(internal_ipElement != null ) {
								Node firstChild = internal_ipElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
										data.mInternalHost = tag.trim();
								}
							}
							//Internal Port
							Element internal_portElement = (Element)rootElement.getElementsByTagName("INTERNAL_PORT").item(0);
							if(internal_portElement != null ) {
								Node firstChild = internal_portElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
										data.mInternalPort = Integer.parseInt(tag.trim());
								}
							}
							//user_idElement
							Element user_idElement = (Element)rootElement.getElementsByTagName("ADMIN_ID").item(0);
							if(user_idElement != null ) {
								Node firstChild = user_idElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
										data.mUser = tag.trim();
								}
							}
							//Pass_Word Elemnet
							Element Pass_WordElement = (Element)rootElement.getElementsByTagName("ADMIN_PW").item(0);
							if(Pass_WordElement != null ) {
								Node firstChild = Pass_WordElement.getFirstChild();
								if(firstChild != null) {
									String tag = firstChild.getNodeValue();
									if(tag != null)
										data.mPassword = tag.trim();
								}
							}
						}
						// obj is set whenever a Values element exists, even with no DEV_ID, so the
						// activity's handler checks arg1 before casting it.
						message.obj = data;
					}
				}			
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			message.arg1 = 0;
		} finally {
			// The connection is closed on every path, whether the request succeeded or an error
			// was caught.
			if (conn != null)
				conn.disconnect();
		}

		/*Send result to caller through Handler*/
		if(mHandler != null)
			mHandler.sendMessage(message);
	}
	
	public EasyConnectionWorker()
	{
		
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setUniqueID(String uniqueid)
	{
		mUniqueID = uniqueid;
	}
	
	public void setOem(String oem)
	{
		mOem = oem;
	}
	
	
}
