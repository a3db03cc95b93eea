package com.bellarix.PublicAccount.sdk.api;

import android.content.Context;

import com.bellarix.PublicAccount.sdk.util.LibUtility;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

/**
 * Gives out the shared API instance and sets up the SDK.
 */
public class PublicAccountAPIFactory {
	
	private static PublicAccountAPIFactory sInstance = null;
	private PublicAccountAPIImple mAPI =null;
	private PublicAccountAPIFactory(){
	}
	
	public static PublicAccountAPIFactory getInstance(){
		if(sInstance == null){
			sInstance = new PublicAccountAPIFactory();
		}
		return sInstance;
	}
	
	/**
	 * The implementation is created on first use and the same instance is returned afterwards.
	 */
	public IPublicAccountAPI getAPI(){
		if(mAPI == null){
			mAPI = new PublicAccountAPIImple();
		}
		return mAPI;
	}
	
	/**
	 * @param context
	 *            the application context the app should use
	 * @param userid
	 *            the user id of which kind of user we would like to login at,it is a unique
	 *            identifier for the user
	 * @param appUrl
	 *            the root url of the application which we all use for
	 * */
	public void initSDK(Context context,String userid,String appUrl){
		// Stores the context, user id and root URL in static holders shared by the SDK's helpers.
		LibUtility.setContext(context);
		LibUtility.setUserID(userid);
		URLHandler.setAppRootUrl(appUrl);
	}
}
