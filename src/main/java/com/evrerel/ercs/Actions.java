/*
 * Collects the action strings used to send and match broadcasts and intents within the app.
 * Senders and receivers compare these values as plain strings, so changing a constant's value
 * changes what every sender and receiver using it will match.
 */
package com.evrerel.ercs;

public class Actions {

	public static final String BROADCAST_EAS_OFFLINE = "eas.offline";
	public static final String INTENT_ACTION_DEACTED_LOGOUT = "action_deacted_logout";
	public static final String INTENT_ACTION_USER_CHANGE_QIYE = "action_user_change_qiye";
    public static final String INTENT_ACTION_NOTIFY = "com.evrerel.ercs.notify.action";
    public static final String BROADCAST_KICK_MEMBER = "kick_member";
    public static final String BROADCAST_RENAME_SUBJECT = "rename_subject";
	public static final String INTENT_ACTION_EXIT_APP = "action_exit_app";
	public static final String INTENT_ACTION_USER_LOGIN_OUT = "action_user_login_out";
	/**
	 * These two values equal the platform's standard package-added and package-removed actions. A
	 * receiver filtering on them gets system install and uninstall broadcasts, not app-defined
	 * ones.
	 */
	public static final String BROADCAST_INSTALL_ACTION = "android.intent.action.PACKAGE_ADDED";
	public static final String BROADCAST_UNINSTALL_ACTION = "android.intent.action.PACKAGE_REMOVED";
	public static final String BROADCAST_BUBBLE = "bubble";
	public static final String BROADCAST_REFRESHING_TASK = "refresh_task";
	public static final String BROADCAST_APPCENTER = "plugin_center";
	public static final String BROADCAST_START_WRITE_CONTACT_DB = "beging_write_contact_db";
	public static final String BROADCAST_START_LOADING_CONTACT = "login_ok_begin_loading_contact";
	//检查更新的过程
	public static final String BROADCAST_LOADING_BEGIN = "beging_check_update";
	public static final String BROADCAST_CHECK_UPDATE_OK = "check_update_ok_begin_login";
	public static final String BROADCAST_LOADING_FINISH = "finish_login";
	public static final String BROADCAST_LOGIN_STATE = "Login_state";
	public static final String BROADCAST_DEAL_OFFLINE_MESSAGE = "deal_offline_message";
	public static final String BROADCAST_LOGIN_CONFLICT = "user_conflict";
	public static final String BROADCAST_UPDATE_PLUGIN_LIST = "update.plugin.list";

}
