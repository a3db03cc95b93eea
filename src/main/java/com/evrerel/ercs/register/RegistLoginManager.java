/*
 * Starts the message service to log in and routes the service's login results back to a single
 * registered callback. login() starts MessageReceiveService with the account, password and the
 * START_FROM_REGIST flag. Two receivers turn "broadcast_sent" and "finish_login" broadcasts into
 * RegistCallback calls. The receivers and the callback are static fields, so every instance shares
 * them. Call setCallback and registBroadcast before login so that no result is missed, and call
 * unregistBroadcast with the same context afterwards. resetTimer and destroyTimer run a
 * three-minute loading timeout on a Handler.
 */
package com.evrerel.ercs.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.util.MyLogger;

import java.lang.ref.WeakReference;

public class RegistLoginManager {
	public static final String START_FROM_REGIST = "isFromRegisterActivity";
	private Context mContext;
	private static RegistLoginManager instance = null;
	private static BroadcastReceiver companyReceiver;
	private static BroadcastReceiver loginCompleteReceiver;
	private Handler loadingTimeOut;
	/**
	 * Held weakly so this static field does not keep the callback object reachable; once it is
	 * collected, getCallback returns null and broadcasts are silently dropped.
	 */
	private static WeakReference<RegistCallback> mCallback;
	public static RegistLoginManager getInstance() {
		if (instance == null) {
			instance = new RegistLoginManager();
		}
		return instance;
	}

	public BroadcastReceiver getCompanyReceiver() {
		return companyReceiver;
	}

	public static void setCompanyReceiver(BroadcastReceiver cr) {
		companyReceiver = cr;
	}

	public static BroadcastReceiver getLoginCompleteReceiver() {
		return loginCompleteReceiver;
	}

	public static void setLoginCompleteReceiver(BroadcastReceiver lr) {
		loginCompleteReceiver = lr;
	}
	/**
	 * Passing null clears the callback, so later results go nowhere.
	 */
	public static void setCallback(RegistCallback callback){
		mCallback = callback == null ? null
				: new WeakReference<RegistCallback>(callback);
	}
	public static RegistCallback getCallback(){
		return mCallback == null ? null : mCallback.get();
	}

	public void login(Context context, String account, String password) {
		// The application context is stored so the manager does not hold on to the caller.
		mContext = context.getApplicationContext();
		Intent intent = new Intent();
		intent.setClass(mContext, MessageReceiveService.class);
		intent.putExtra("account", account);
		intent.putExtra("password", password);
		intent.putExtra(START_FROM_REGIST, true);
		context.startService(intent);
	}


	public void registBroadcast(Context context) {
		// The static fields hold only the latest receivers, so call registBroadcast again only
		// after unregistBroadcast.
		companyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int loginState;
				// A broadcast without "login_state" is treated as LOGIN_FAILED and reaches
				// loginFailed. States that match no case are ignored.
				loginState = intent.getIntExtra("login_state", MessageReceiveService.LOGIN_FAILED);
				switch (loginState) {
				case MessageReceiveService.LOGIN_POST_COMPANY_INFO_OK:
					MyLogger.getLogger().v("RegistLoginActivity======================RegistLoginActivity LOGIN_POST_COMPANY_INFO_OK");
					RegistCallback cb = getCallback();
					if (cb != null) {
						cb.onLogin(intent);
					}
					break;
				case MessageReceiveService.LOGIN_CHECK_UPDATE_OK:
					RegistCallback cb2 = getCallback();
					if (cb2 != null) {
						cb2.onUpdate(intent);
					}
					break;
				case MessageReceiveService.LOGOUT_OK:
					RegistCallback cb3 = getCallback();
					if (cb3 != null) {
						cb3.onLogout(intent);
					}
					break;
				case MessageReceiveService.LOGIN_FAILED:
					RegistCallback cb1 = getCallback();
					if (cb1 != null) {
						cb1.loginFailed(intent);
					}
					break;
				default:
					break;
				}

			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast_sent");
		registerLocalReceiver(context, companyReceiver, intentFilter);

		loginCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RegistCallback cb = getCallback();
				if (cb != null) {
					cb.loginComplete();
				}
			}
		};
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1
				.addAction("finish_login");
		registerLocalReceiver(context, loginCompleteReceiver, intentFilter1);
	}

	public static void registerLocalReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and above, receivers are registered with RECEIVER_NOT_EXPORTED so other apps
		// cannot deliver these actions. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public void unregistBroadcast(Context context) {
		// unregisterReceiver throws for a receiver that is not registered with this context. If
		// the first call throws, the second receiver is not unregistered and both fields keep
		// their values.
		try {
			if (companyReceiver != null) {
				context.unregisterReceiver(companyReceiver);
				companyReceiver = null;
			}
			if (loginCompleteReceiver != null) {
				context.unregisterReceiver(loginCompleteReceiver);
				loginCompleteReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing the runnable before posting it again keeps a single pending run, 180000 ms (three
	 * minutes) after the latest call. The Handler is created on first use and binds to the calling
	 * thread's Looper.
	 */
	public void resetTimer(Runnable cancelLoading) {

		if (loadingTimeOut != null) {
			loadingTimeOut.removeCallbacks(cancelLoading);
			loadingTimeOut.postDelayed(cancelLoading,
					180000L);
		} else {
			loadingTimeOut = new Handler();
			loadingTimeOut.postDelayed(cancelLoading,
					180000L);
		}
	}

	/**
	 * Cancels the pending timeout and drops the Handler; the next resetTimer creates a new one.
	 */
	public void destroyTimer(Runnable cancelLoading) {

		if (loadingTimeOut != null) {
			loadingTimeOut.removeCallbacks(cancelLoading);
			loadingTimeOut = null;
		}

	}
	/**
	 * Each method is invoked from a receiver's onReceive after a matching broadcast.
	 */
	public interface RegistCallback{
		public void onLogout(Intent intent);
		public void onUpdate(Intent intent);
		public void loginFailed(Intent intent);
		public void onLogin(Intent intent);
		public void loginComplete();
	}
}
