/*
 * Tracks the VoIP client's login state and current network type in static fields, and drives
 * login, automatic relogin with a growing delay, and listener notification. Login and refresh
 * results arrive as local broadcasts whose receivers, set up by initCallbacks, turn them into
 * setState calls. Each real state change goes to every registered Callback and then to
 * mtcStateChange, which starts or cancels relogin. Network changes come through
 * sConnectivityChangeReceiver and checkNet, which store the type in sNet and reset the native data
 * link and bitrate mode. sApplicationContext must be set before anything here reads preferences or
 * system services.
 */
package com.cyvabex.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;
import com.cyvabex.cloud.lemon.MtcApi;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcMdm;
import com.cyvabex.cloud.lemon.MtcSts;

import java.util.ArrayList;

import com.evrerel.ercs.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MtcDelegate {
	
	/**
	 * Listener for what this class reports; the notify methods call the registered listeners in
	 * the order they were added.
	 */
	public interface Callback {
		void mtcDelegateStateChanged(int state, int statCode);
		void mtcDelegateNetChanged(int net, int previousNet);
		void mtcDelegateConnectionChanged();
	}
	
	/**
	 * The add is posted to sHandler, so it happens when the handler runs the task rather than
	 * during the call, and sCallbacks is only changed on sHandler's thread.
	 */
	public static void registerCallback(final Callback c)
	{
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sCallbacks.add(c);
			}
		});
	}
	
	/**
	 * Removal is deferred the same way; removing a callback that was never added leaves the list
	 * unchanged.
	 */
	public static void unregisterCallback(final Callback c)
	{
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				sCallbacks.remove(c);
			}
		});
	}
	
	private static final String TAG = MtcDelegate.class.getName();
	private static final String DEVICE_ID = "device_id";
	private static final String LOGINED_USER = "auto_login";
	/**
	 * In-memory copy of the user stored under LOGINED_USER; only setLoginedUser assigns it, so it
	 * starts null even when preferences already hold a user.
	 */
	private static String sLoginedUser = null;
	
	/**
	 * -1 before any check, -2 after checkNet finds no connected network, otherwise the network
	 * type shifted left 8 bits (mobile 0 gives 0, Wi-Fi 1 gives 256).
	 */
	private static int sNet = -1;
	private static int sState = 0;

    static Context sApplicationContext;

	/**
	 * State of login.
	 */
	public static final int STATE_INIT			=  1;
	/**
	 * 正在登录
	 */
	public static final int STATE_LOGINING		=  2;
	/**
	 * 登录失败
	 */
	public static final int STATE_LOGINFAILED	=  3;
	/**
	 * 登录状态
	 */
	public static final int STATE_LOGINED		=  4;
	public static final int STATE_LOGOUTING		=  5;
	/**
	 * 登出状态
	 */
	public static final int STATE_LOGOUTED		=  6;

	public static final int STATE_LOGOUTED_SERVER		= 7;

	public static final int STATE_NONE			=  0;

	public static final int STATE_NOT_SUPPORTED	= -1;
	public static final int STATE_EXPIRED		= -2;
	public static final int STATE_STORAGE_REMOVED = -3;
	public static final int STATE_UNSATISFIED_LINK_ERROR = -4;
	

	public static String sApplicationName;
	public static String sApplicationLabel;

	private static final int MESSAGE_NET_CHANGED = 8;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * first loads this class; it carries the delayed network re-checks and the callback list
	 * changes.
	 */
	public static Handler sHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_NET_CHANGED:
				netChanged();
				break;
			}
		}
	};
	/**
	 * Any pending re-check is dropped first, so a burst of connectivity broadcasts leaves at most
	 * one netChanged queued.
	 */
	private static BroadcastReceiver sConnectivityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (sHandler.hasMessages(MESSAGE_NET_CHANGED))
				sHandler.removeMessages(MESSAGE_NET_CHANGED);
			ConnectivityManager cm = (ConnectivityManager)sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// With no connected network nothing is stored here; netChanged runs 3 s later, records
			// -2 through checkNet and notifies.
			if (ni == null || !ni.isConnected()) {
				sHandler.sendEmptyMessageDelayed(MESSAGE_NET_CHANGED, 3000/*ms*/);
				return;
			}
			int net = ni.getType() << 8;
			if (sNet != net) {
				int previousNet = sNet;
				sNet = net;
				// Cellular turns the data link on and takes the bitrate mode from MtcCallDelegate;
				// any other type turns it off and uses mode 3.
				if (netIsCellular()) {
					MtcSts.Mtc_StsSetDataLink(true);
					MtcMdm.Mtc_MdmAnSetBitrateMode(MtcCallDelegate.getBitrateMode());
				} else {
					MtcSts.Mtc_StsSetDataLink(false);
					MtcMdm.Mtc_MdmAnSetBitrateMode(3);
				}
				// A new network type resets the relogin back-off before listeners hear of the
				// change.
				cancelRelogin();
				notifyNetChanged(getNet(), previousNet);
				return;
			}
			// Same type as before: still re-check after 3 s, so netChanged can notify if the
			// client is not logged in.
			sHandler.sendEmptyMessageDelayed(MESSAGE_NET_CHANGED, 3000/*ms*/);
		}
	};

	public static String getLoginedUser()
	{
		return sLoginedUser;
	}
	
	/**
	 * A null user removes the stored key instead of storing null; commit writes before returning.
	 */
	public static void setLoginedUser(String user)
	{
		sLoginedUser = user;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(sApplicationContext);
		if (user == null) {
			sharedPreferences.edit().remove(LOGINED_USER).commit();
		} else {
			sharedPreferences.edit().putString(LOGINED_USER, user).commit();
		}
	}

	/**
	 * A missing or empty stored id is fetched from MtcCli and saved, so later calls return the
	 * saved value without asking MtcCli again.
	 */
	public static String getDeviceId()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(sApplicationContext);
		String deviceId = sharedPreferences.getString(DEVICE_ID, null);
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = MtcCli.Mtc_CliGetDevId();
			sharedPreferences.edit().putString(DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}
	
	/**
	 * Strips the app key from the profile's account and sends the VoIP server address as options;
	 * if building the JSON fails, an empty object is sent. The return code is only logged and the
	 * state is not changed here.
	 */
	public static void login() {
		String user = ProfileDO.getInstance().imacct;
		user = StringUtils.removeAppKey(user);
		JSONObject json = new JSONObject();
		try {
			json.put("key_server_address", XMPPLoginConfig.getInstance().getVoIPAddress());
		} catch (JSONException e1) {
			MyLogger.getLogger("all").e("", e1);
		}

		try {
			int loginRespond = MtcApi.login(user, json);
			if (loginRespond == 0){
				MyLogger.getLogger("MessageReceiveService").d("VoIpCallLoginok");
			}else{
				MyLogger.getLogger("MessageReceiveService").e("VoIpCallLoginFailed: code = " + loginRespond);
			}
		} catch (Error e) {
			MyLogger.getLogger("all").e("", e);
		}
	}

	public static int getState()
	{
		return sState;
	}
	
	/**
	 * Notifies only on a real change: two calls of setState(STATE_LOGINED, 1) notify once. This
	 * also ends the loginOk, mtcStateChange, loginOk loop on its second pass.
	 */
	public static void setState(int state, int statCode)
	{
		if (sState != state) {
			sState = state;
			notifyStateChanged(state, statCode);
		}
	}
	
	/**
	 * True for STATE_LOGINED and STATE_LOGOUTING (4 and 5); STATE_LOGOUTED_SERVER (7) and the
	 * negative states give false.
	 */
	public static boolean isLogined()
	{
		return getState() >= STATE_LOGINED && getState() < STATE_LOGOUTED;
	}

	public static int getNet()
	{
		return sNet;
	}
	
	public static String getIP()
	{
		return "0.0.0.0";
	}
	
	/**
	 * Updates sNet and the native data link only when the type changes and notifies no listener;
	 * returns false when no network is connected.
	 */
	public static boolean checkNet()
	{
		int net = -2;

		ConnectivityManager cm = (ConnectivityManager)sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			net = ni.getType() << 8;
		}
		if (sNet != net) {
			sNet = net;
			if (netIsCellular()) {
				MtcSts.Mtc_StsSetDataLink(true);
				MtcMdm.Mtc_MdmAnSetBitrateMode(MtcCallDelegate.getBitrateMode());
			} else {
				MtcSts.Mtc_StsSetDataLink(false);
				MtcMdm.Mtc_MdmAnSetBitrateMode(3);
			}
		}
		return net != -2;
	}
	
	public static boolean netIsCellular()
	{
		// Given the shift, only type 0 (0 to 255) counts as cellular; -1 and -2 are excluded by
		// the first test.
		return sNet >= 0 && sNet < ConnectivityManager.TYPE_WIFI << 8;
	}
	
	/**
	 * The switch falls through: failed or logged-out states first go to STATE_LOGINING and then
	 * log in, STATE_LOGINED only logs in again, and every other state does nothing.
	 */
	public static void refresh()
	{
		if (checkNet()) {
			switch (getState()) {
			case STATE_LOGINFAILED:
			case STATE_LOGOUTED:
				setState(STATE_LOGINING, 0);
				// no break here
			case STATE_LOGINED:
				MtcCli.Mtc_CliLogin(getNet(), getIP());
			}
		}
	}
	
	// Callbacks
	static BroadcastReceiver loginOkReceiver;
	static BroadcastReceiver loginDidFailReceiver;
	static BroadcastReceiver didLogoutReceiver;
	static BroadcastReceiver logoutedReceiver;
	static BroadcastReceiver cliRefreshOkReceiver;
	static BroadcastReceiver cliRefreshedOkReceiver;
	static BroadcastReceiver cliRefreshDidFailReceiver;
	static BroadcastReceiver cliRefreshFailedReceiver;
	
	/**
	 * Registers eight receivers on the local broadcast manager and keeps them in the fields above
	 * so unregisterAll can remove the same objects.
	 */
	public static void initCallbacks(Context c)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(c);
		
		loginOkReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				loginOk();
			}
		};
		broadcastManager.registerReceiver(
				loginOkReceiver, new IntentFilter("MtcLoginOkNotification"));
		
		loginDidFailReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Stays -1 when extra_info is missing or is not a JSON object with an integer
				// MtcCliStatusCodeKey; the catch only logs it.
				int dwStatusCode = -1;
				try {
					String info = intent.getStringExtra("extra_info");
					dwStatusCode = ((JSONObject)new JSONTokener(info).nextValue()).getInt("MtcCliStatusCodeKey");
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				loginFailed(dwStatusCode);
			}
		};
		broadcastManager.registerReceiver(
				loginDidFailReceiver, new IntentFilter("MtcLoginDidFailNotification"));
		
		didLogoutReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// This notification counts as an active logout: state goes to STATE_INIT and the
				// saved user is cleared.
				logouted(true, -1);
			}
		};
		broadcastManager.registerReceiver(
				didLogoutReceiver, new IntentFilter("MtcDidLogoutNotification"));
		
		logoutedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int dwStatusCode = -1;
				try {
					String info = intent.getStringExtra("extra_info");
					dwStatusCode = ((JSONObject)new JSONTokener(info).nextValue()).getInt("MtcCliStatusCodeKey");
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				logouted(false, dwStatusCode);
			}
		};
		broadcastManager.registerReceiver(
				logoutedReceiver, new IntentFilter("MtcLogoutedNotification"));
		
		cliRefreshOkReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Defaults to false, so a malformed payload is treated as no change and no
				// connection callback fires.
				boolean bChanged = false;
				try {
					String info = intent.getStringExtra("extra_info");
					bChanged = ((JSONObject)new JSONTokener(info).nextValue()).getBoolean("MtcCliChangedKey");
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				refreshOk(true, bChanged);
			}
		};
		broadcastManager.registerReceiver(
				cliRefreshOkReceiver, new IntentFilter("MtcCliRefreshOkNotification"));
		
		cliRefreshedOkReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				boolean bChanged = false;
				try {
					String info = intent.getStringExtra("extra_info");
					bChanged = ((JSONObject)new JSONTokener(info).nextValue()).getBoolean("MtcCliChangedKey");
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				refreshOk(false, bChanged);
			}
		};
		broadcastManager.registerReceiver(
				cliRefreshedOkReceiver, new IntentFilter("MtcCliRefreshedNotification"));
		
		cliRefreshDidFailReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A refresh failure with an unreadable payload falls back to status 57616 instead
				// of -1.
				int dwStatusCode = 57616;
				try {
					String info = intent.getStringExtra("extra_info");
					dwStatusCode = ((JSONObject)new JSONTokener(info).nextValue()).getInt("MtcCliStatusCodeKey");
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				refreshFailed(true, dwStatusCode);
			}
		};
		broadcastManager.registerReceiver(
				cliRefreshDidFailReceiver, new IntentFilter("MtcCliRefreshDidFailNotification"));
		
		cliRefreshFailedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int dwStatusCode = 57616;
				try {
					String info = intent.getStringExtra("extra_info");
					dwStatusCode = ((JSONObject)new JSONTokener(info).nextValue()).getInt("MtcCliStatusCodeKey");
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				refreshFailed(false, dwStatusCode);
			}
		};
		broadcastManager.registerReceiver(cliRefreshFailedReceiver,
				new IntentFilter("MtcCliRefreshFailedNotification"));
	}
	
	public static void unregisterAll(Context context)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		
		broadcastManager.unregisterReceiver(loginOkReceiver);
		broadcastManager.unregisterReceiver(loginDidFailReceiver);
		broadcastManager.unregisterReceiver(didLogoutReceiver);
		broadcastManager.unregisterReceiver(logoutedReceiver);
		broadcastManager.unregisterReceiver(cliRefreshOkReceiver);
		broadcastManager.unregisterReceiver(cliRefreshedOkReceiver);
		broadcastManager.unregisterReceiver(cliRefreshDidFailReceiver);
		broadcastManager.unregisterReceiver(cliRefreshFailedReceiver);
		
		loginOkReceiver = null;
		loginDidFailReceiver = null;
		didLogoutReceiver = null;
		logoutedReceiver = null;
		cliRefreshOkReceiver = null;
		cliRefreshedOkReceiver = null;
		cliRefreshDidFailReceiver = null;
		cliRefreshFailedReceiver = null;
	}
	
	/**
	 * Clears any scheduled relogin, so its back-off restarts at 2 s after the next failure.
	 */
	private static void loginOk()
	{
		cancelRelogin();
		setState(STATE_LOGINED, 1);
	}
	
	/**
	 * Status 57612 maps to STATE_LOGOUTED_SERVER, which mtcStateChange does not handle, so no
	 * relogin follows.
	 */
	private static void loginFailed(int statCode)
	{
		setState(statCode == 57612
				? STATE_LOGOUTED_SERVER : STATE_LOGINFAILED, statCode);
	}
	
	/**
	 * Only an active refresh moves STATE_LOGINING to STATE_LOGINED, with code 1 if the connection
	 * changed and 0 if not.
	 */
	private static void refreshOk(boolean active, boolean changed)
	{
		cancelRelogin();
		if (active && getState() == STATE_LOGINING) {
			setState(STATE_LOGINED, changed ? 1 : 0);
		}
		if (changed) {
			notifyConnectionChanged();
		}
	}
	
	/**
	 * Both active and passive failures lead to STATE_LOGOUTED, which may start a relogin through
	 * mtcStateChange.
	 */
	private static void refreshFailed(boolean active, int statCode)
	{
		setState(STATE_LOGOUTED, statCode);
	}
	
	private static void logouted(boolean active, int statCode)
	{
		if (active) {
			setState(STATE_INIT, 0);
			setLoginedUser(null);
		} else {
			setState(statCode == 57612
					? STATE_LOGOUTED_SERVER : STATE_LOGOUTED, statCode);
		}
	}
	
	private static boolean netChanging()
	{
		return sHandler.hasMessages(MESSAGE_NET_CHANGED);
	}
	
	/**
	 * Notifies when there is no network, when the type changed, or when the client is not logged
	 * in; a logged-in client on the same network hears nothing.
	 */
	private static void netChanged()
	{
		int previousNet = getNet();
		checkNet();
		if (sNet == -2 || sNet != previousNet || getState() != STATE_LOGINED) {
			cancelRelogin();
			notifyNetChanged(getNet(), previousNet);
		}
	}
	
	// Relogin
	private static BroadcastReceiver sReloginReceiver;
	private static String sReloginAction;
	private static long sReloginTrigger = 0;
	
	/**
	 * The receiver is created and registered once, on the application context rather than the
	 * local manager; each call then schedules the alarm with a longer delay than the last.
	 */
	public static void startRelogin()
	{
		if (sReloginReceiver == null) {
			sReloginReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// When the alarm fires, a queued network re-check or any state other than
					// failed or logged out cancels relogin instead of logging in.
					if (!netChanging()) {
						switch (getState()) {
						case STATE_LOGINFAILED:
						case STATE_LOGOUTED:
							setState(STATE_LOGINING, 0);
							login();
							return;
						default:
						}
					}
					// cancelRelogin resets sReloginTrigger to 0, so the next startRelogin starts
					// again at 2 s.
					cancelRelogin();
				}
			};
			sReloginAction = "com.ercs.relogin_action";
			sApplicationContext.registerReceiver(sReloginReceiver, new IntentFilter(sReloginAction));
		}
		
		AlarmManager am = (AlarmManager)sApplicationContext.getSystemService(Context.ALARM_SERVICE);
		
		// exponential back-off, doubling until it reaches 160 s
		if (sReloginTrigger == 0) {
			sReloginTrigger = 2000;
		} else if (sReloginTrigger < 160000) {
			// The delay goes 2, 4, 8, 16, 32, 64, 128 and 256 s, then stays at 256 s, because
			// 256000 is not below 160000.
			sReloginTrigger *= 2;
		}
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sReloginTrigger,
				reloginOperation(sApplicationContext));
	}
	
	/**
	 * Does nothing unless a relogin was scheduled; sReloginTrigger > 0 also means startRelogin has
	 * already set sReloginAction.
	 */
	public static void cancelRelogin()
	{
		if (sReloginTrigger > 0) {
			AlarmManager am = (AlarmManager)sApplicationContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(reloginOperation(sApplicationContext));
			
			sReloginTrigger = 0;
		}
	}
	
	/**
	 * Built from the same action and request code 0 each time, so the PendingIntent matches the
	 * one in the alarm and cancel can remove it.
	 */
	private static PendingIntent reloginOperation(Context context)
	{
		Intent intent = new Intent(sReloginAction);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
	
	// Tools
	private static ArrayList<Callback> sCallbacks = new ArrayList<Callback>();
	
	/**
	 * Listeners are called before mtcStateChange, so they see the new state before any relogin is
	 * scheduled or cancelled.
	 */
	private static void notifyStateChanged(int state, int statCode)
	{
		for (Callback c : sCallbacks) {
			c.mtcDelegateStateChanged(state, statCode);
		}
		mtcStateChange(state, statCode);
	}

	private static void notifyNetChanged(int net, int previousNet)
	{
		for (Callback c : sCallbacks) {
			c.mtcDelegateNetChanged(net, previousNet);
		}
	}

	private static void notifyConnectionChanged()
	{
		for (Callback c : sCallbacks) {
			c.mtcDelegateConnectionChanged();
		}
	}

	/**
	 * Reads getState(), already updated by setState, rather than state. Relogin is started only
	 * for a failed or logged-out state with a code other than 57612, and only while the app is in
	 * the foreground or in a phone call.
	 */
	private static void mtcStateChange(int state, int statCode)
	{
		switch (getState()) {
		case STATE_LOGINED:
			loginOk();
			break;
		case STATE_LOGINFAILED:
		case STATE_LOGOUTED:
			if (statCode != 57612
					&& (!MtcCallDelegate.sIsBackground || MtcCallDelegate.sIsInPhoneCall)) {
				startRelogin();
			}
			break;
		}
	}

	public static Context getsApplicationContext() {
		return sApplicationContext;
	}

	public static void setsApplicationContext(Context sApplicationContext) {
		MtcDelegate.sApplicationContext = sApplicationContext;
	}
}
