/*
 * Wraps the MDM SDK in static methods around one shared MdmSdk field, which is null while the SDK
 * is not running. Init builds the SDK from the ProfileDO company name, uid and group code,
 * registers a receiver for the erase broadcast and initializes the SDK. An erase broadcast for
 * this package wipes data through the SDK, and Release unregisters the receiver and de-initializes
 * the SDK.
 */
package com.evrerel.ercs.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cm.android.mdmrcs.MdmSdk;
import cm.android.mdmrcs.RcsInfo;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.register.RegistLoginManager;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

public class Mdm {

	private static MyLogger logger = MyLogger.getLogger("mdm");
	public static void Init() {
		// A non-null field means setup already ran, so repeated calls return at once.
		if (mdmSdk != null) {
			return;
		}
		ProfileDO profile = ProfileDO.getInstance();
		Init(profile.companyName, profile.uid, profile.groupCode);
	}
	
	public static void InitFromShare() {
	}

	// 初始化管理接口，name为公司名，uid为用户名，groupCode为组id
	private static void Init(String name, String uid, String groupCode) {
		logger.e("name = " + name);
		logger.e("uid = " + uid);
		logger.e("groupCode = " + groupCode);

		try {
			RcsInfo info = new RcsInfo(name, uid, groupCode);

			// Uses the application context, so the SDK holds no activity; the MDM server is on the EAS host.
			mdmSdk = new MdmSdk(RCSApp.getInstance().getApplicationContext(),
					"http://" + XMPPLoginConfig.getInstance().getEasHost() + "/mdm-web/httpanalysis");

			logger.e("===========begin init");
			RegistLoginManager.registerLocalReceiver(RCSApp.getInstance(), eraseReceiver, new IntentFilter(ACTION_ERASE_DATA_RCS));
			mdmSdk.init(info);
		} catch (Exception e) {
			MyLogger.getLogger(Mdm.class.getName()).e("", e);
		} catch (Error e) {
			MyLogger.getLogger(Mdm.class.getName()).e("", e);
		}
	}

	private static cm.android.mdmrcs.MdmSdk mdmSdk = null;

	// the MDM SDK's OperateReceiver sends this when the server orders an erase
	static final String ACTION_ERASE_DATA_RCS = "cm.mdm.android.intent.action.ERASE_DATA_RCS";
	/**
	 * Passes the receiving app's own package name, so Erase's package check passes whenever the
	 * SDK is set.
	 */
	private static final BroadcastReceiver eraseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Erase(context.getPackageName());
		}
	};

	// 解除管理接口
	public static void Release() {
		if (mdmSdk != null) {
			RCSApp.getInstance().unregisterReceiver(eraseReceiver);
			mdmSdk.deInit();
			mdmSdk = null;
		}
	}

	// 擦除管理接口，packagename为被管软件包名
	public static void Erase(String packagename) {
		Context context = RCSApp.getInstance().getApplicationContext();
		logger.e("erase " + packagename);
		// Acts only for this app's package and only while the SDK is set; clearing the field
		// afterwards lets a later Init build a new SDK.
		if (mdmSdk != null && context.getPackageName().equals(packagename)) {
			RCSApp.getInstance().unregisterReceiver(eraseReceiver);
			mdmSdk.eraseData(context.getExternalCacheDir());
			mdmSdk = null;
		}
	}
}
