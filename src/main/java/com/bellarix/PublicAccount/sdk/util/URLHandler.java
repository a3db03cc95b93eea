/*
 * Chooses the server root URL, TEST_URL by default, and builds the header map each request starts
 * from.
 */
package com.bellarix.PublicAccount.sdk.util;

import android.text.TextUtils;

import java.util.HashMap;

public class URLHandler {
	
	public static final String OFFICIAL_URL = "http://203.0.113.1:81/interface/index.php";
	public static final String TEST_URL = "http://203.0.113.2/padata/eclient/msg";

	public static String APP_ROOT_URL = TEST_URL;
	
	public static HashMap<String, String> initBaseHeader(){
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip");
		headers.put("Content-Type", "text/xml");
		headers.put("version", "1.0.0");
		// Null when LibUtility.setUserID was never called; HashMap stores the null value.
		headers.put("userid", LibUtility.getUserID());
		return headers;
	}
	
	public static void setAppRootUrl(String url){
		
		// A null or empty URL keeps the current root.
		if(!TextUtils.isEmpty(url)){
			APP_ROOT_URL = url;
		}
	}

}
