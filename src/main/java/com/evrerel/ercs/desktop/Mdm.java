package com.evrerel.ercs.desktop;

import cm.android.mdmrcs.MdmSdk;
import cm.android.mdmrcs.RcsInfo;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;

public class Mdm {

	private static MyLogger logger = MyLogger.getLogger("mdm");
	public static void Init() {
	}
	
	public static void InitFromShare() {
	}

	// 初始化管理接口，name为公司名，uid为用户名，groupCode为组id
	private static void Init(String name, String uid, String groupCode) {
		logger.e("name = " + name);
		logger.e("uid = " + uid);
		logger.e("groupCode = " + groupCode);

		// Catches Error as well as Exception, so any throwable from building or initialising the
		// SDK is only logged.
		try {
			RcsInfo info = new RcsInfo(name, uid, groupCode);

			// Uses the application context, so the SDK holds no activity.
			mdmSdk = new MdmSdk(RCSApp.getInstance().getApplicationContext());

			logger.e("===========begin init");
			mdmSdk.init(info);
		} catch (Exception e) {
			MyLogger.getLogger(Mdm.class.getName()).e("", e);
		} catch (Error e) {
			MyLogger.getLogger(Mdm.class.getName()).e("", e);
		}
	}

	private static cm.android.mdmrcs.MdmSdk mdmSdk = null;

	// 解除管理接口
	public static void Release() {
	}

	// 擦除管理接口，packagename为被管软件包名
	public static void Erase(String packagename) {
	}
}
