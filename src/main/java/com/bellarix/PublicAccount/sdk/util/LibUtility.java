/*
 * Keeps a context and a user ID in static fields shared by every caller, and turns Android
 * connectivity state into integer codes. setContext must run before getWifiStatus or isCmwap;
 * until then getWifiStatus reports INIT_ERROR. isCmwap builds on getWifiStatus and checks the
 * active network's extra info only when Wi-Fi is not connected.
 */
package com.bellarix.PublicAccount.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class LibUtility {
	
	private static Context mContext;
	/**
	 * Read by URLHandler.initBaseHeader for the userid header; stays null until setUserID is
	 * called.
	 */
	private static String mUserID;
	
	
	//WifiManager需要传一个application类型的context
	public static void setContext(Context context){
		mContext = context;
	}


	public static void setUserID(String userid){
		mUserID = userid;
	}
	
	public static String getUserID(){
		return mUserID;
	}

	public static final String SSID_CMCC = "CMCC";
	public static final String SSID_CMCC_EDU = "CMCC-EDU";

	public static final int WIFI_STATUS_CONNECT_CMCC = 2;
	public static final int WIFI_STATUS_CONNECT = 1;
	public static final int WIFI_STATUS_ENABLE = 0;
	public static final int WIFI_STATUS_DISABLE = -1;
	public static final int INIT_ERROR = -100;

	public static final int ERROR_CODE_NO_CONN = -1;

	public static final int ERROR_NETWORK_PROTOCOL_EXCEPTION = 1;
	public static final int ERROR_NETWORK_IO_EXCEPTION = 2;
	public static final int ERROR_NETWORK_PARSE_EXCEPTION = 3;
	public static final int ERROR_NETWORK_CONNECTION_TIMEOUT = 4;
	public static final int ERROR_NETWORK_SOCKET_TIMEOUT = 5;

	/**
	 * Returns INIT_ERROR until setContext is called; otherwise -1 when Wi-Fi is off, 0 when on but
	 * not connected, 1 when connected, 2 when the SSID equals one of the two CMCC names, bare or in
	 * the double quotes that Android 4.2 and later put around it.
	 */
	public static int getWifiStatus(){

		
		// Placeholder only; every branch below assigns the final code.
		int statusCode = -1;
		if (mContext == null) {
			statusCode = INIT_ERROR;
		} else {
		
		Context context = mContext.getApplicationContext();
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm.isWifiEnabled()) {
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wi-Fi can be enabled without being connected; any state other than CONNECTED, such
			// as CONNECTING, yields WIFI_STATUS_ENABLE.
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi == NetworkInfo.State.CONNECTED) {
				WifiInfo info = wm.getConnectionInfo();
				if (info != null && info.getSSID() != null && (info.getSSID().equals(SSID_CMCC) || info.getSSID().equals(SSID_CMCC_EDU) || info.getSSID().equals("\"" + SSID_CMCC + "\"") || info.getSSID().equals("\"" + SSID_CMCC_EDU + "\""))) {
					statusCode = WIFI_STATUS_CONNECT_CMCC;
				} else {
					statusCode = WIFI_STATUS_CONNECT;
				}

			} else {
				statusCode = WIFI_STATUS_ENABLE;
			}
		} else {
			statusCode = WIFI_STATUS_DISABLE;
		}
		}
		return statusCode;
	}


	/**
	 * 判断是否处于cmwap连接
	 */
	public static boolean isCmwap() {
		boolean isCmwap = false;
		int wifiStatus = LibUtility.getWifiStatus();
		// With no context set the status is INIT_ERROR (-100), so this branch is skipped and
		// mContext is never touched; a connected Wi-Fi (1 or 2) also gives false.
		if (wifiStatus == LibUtility.WIFI_STATUS_DISABLE || wifiStatus == LibUtility.WIFI_STATUS_ENABLE) {
			ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conManager.getActiveNetworkInfo();
			if (ni != null) {
				String apn = ni.getExtraInfo();
				// Compares the APN name ignoring case, so "CMWAP" also counts; a null extra info
				// gives false.
				if (apn != null && apn.equalsIgnoreCase("cmwap")) {
					isCmwap = true;
				}
			}
		}
		return isCmwap;
	}
	
	
	
}
