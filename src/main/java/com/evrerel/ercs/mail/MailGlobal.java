/*
 * Holds the mail module's static state: the config being edited, the reload and page flags, and
 * the unread map. Init and logout reset that state, start or stop the refresh service, and release
 * the send handler. The other helpers deal with accounts, the unread badge and HTML. The badge
 * count is summed from the provider and sent to the main tab as a broadcast. The HTML helpers
 * escape plain text and build reply or forward bodies with the original mail's header block.
 */
package com.evrerel.ercs.mail;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.mail.handler.SendHandler;
import com.evrerel.ercs.util.FileUtility;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

/**
 * 邮件模块的全局状态和公共方法
 */
public class MailGlobal {

	private static MyLogger logger = MyLogger.getLogger(MailGlobal.class.getName());

	/** 正在配置的邮箱 */
	public static MailConfigDO mailConfig = new MailConfigDO();
	/** 邮箱被删除后，邮件列表需要重新加载 */
	public static boolean bNeedQuit = false;
	public static boolean GO_TO_RECEIVE_PAGE = false;
	/** 未读新邮件：remoteId -> 发件人 */
	public static LinkedHashMap<String, String> listNoRead = null;

	/**
	 * 登录邮箱：0成功，1认证失败，2无网络，3其他错误
	 */
	public static int mailLogin(MailConfigDO config) {
		// Delegates to the ReceiveHandler for the config's uuid, whose connect returns the status
		// code.
		return ReceiveHandler.getInstance(config.getUuid(), null).connect(config);
	}

	public static boolean isPortOpen(String host, int port) {
		Socket socket = new Socket();
		try {
			// Waits at most 3000 ms. Any failure, including an unresolved host or a timeout,
			// counts as closed.
			socket.connect(new InetSocketAddress(host, port), 3000);
			return true;
		} catch (Exception e) {
			logger.d(host + ":" + port + " closed");
			return false;
		} finally {
			// The probe socket is closed on both paths, so a successful check does not leave a
			// connection open.
			try {
				socket.close();
			} catch (Exception e) {
				logger.e("", e);
			}
		}
	}

	public static void startService() {
		Context context = RCSApp.getInstance().getApplicationContext();
		context.startService(new Intent(context, RefreshService.class));
	}

	/**
	 * 登录成功后初始化邮件模块
	 */
	public static void InitMail() {
		MailSetting.getInstance().Init();
		// Cached configs are cleared before the refresh service is started. The service starts
		// only when getAllInstance returns an array.
		MailConfigDO.clean();
		mailConfig = new MailConfigDO();
		if (MailConfigDO.getAllInstance() != null) {
			startService();
		}
		// A null uuid makes the badge count unread mail across every account.
		notifyMainTabCounter(null);
	}

	/**
	 * 注销时清除邮件模块的状态
	 */
	public static void cleanSomeFlag() {
		Context context = RCSApp.getInstance().getApplicationContext();
		context.stopService(new Intent(context, RefreshService.class));
		MailConfigDO.clean();
		mailConfig = new MailConfigDO();
		bNeedQuit = false;
		GO_TO_RECEIVE_PAGE = false;
		listNoRead = null;
		// Runs after the service is stopped and the state is reset, so the send handler is the
		// last thing released.
		SendHandler.release();
	}

	/**
	 * 通知主界面邮件tab的未读数，uuid为空时统计所有邮箱
	 */
	public static void notifyMainTabCounter(String uuid) {
		Context context = RCSApp.getInstance().getApplicationContext();
		MailProviderManager manager = MailProviderManager.getInstance(context);
		int count = 0;
		// Example: two accounts with 3 and 4 unread broadcast 7. If getAllInstance returns null,
		// the broadcast carries 0.
		if (TextUtils.isEmpty(uuid)) {
			MailConfigDO[] configs = MailConfigDO.getAllInstance();
			if (configs != null) {
				for (MailConfigDO config : configs) {
					count += manager.getUnReadCount(config.getUuid());
				}
			}
		} else {
			count = manager.getUnReadCount(uuid);
		}
		Intent intent = new Intent("com.evrerel.ercs.notify.action");
		intent.putExtra(MainTabActivity.NOTIFY_TYPE, MainTabActivity.NOTIFY_TYPE_MAIL);
		intent.putExtra(MainTabActivity.NOTIFY_AMOUNT_COUNT, count);
		context.sendBroadcast(intent);
	}

	/**
	 * 自己的地址显示为"我"，否则显示名称，没有名称时显示地址
	 */
	public static String getMyName(MailConfigDO config, String address, String name) {
		if (config != null && address != null && address.trim().equalsIgnoreCase(config.getMailAddress())) {
			return "我";
		}
		if (name != null && !name.trim().equals("")) {
			return name.trim();
		}
		return address;
	}

	public static String convertToHtml(String text) {
		if (text == null) {
			return "";
		}
		// & is escaped first, so the entities added afterwards are not escaped twice. \r\n is
		// folded to \n before newlines become <br>, so a Windows line end yields one <br>, not
		// two.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * 摘要：空白合并为一个空格
	 */
	public static String replaceBodySummary(String body) {
		if (body == null) {
			return "";
		}
		return body.replace("&nbsp;", " ").replaceAll("[\\s\u3000\u00a0]+", " ").trim();
	}

	public static String getWebString(String html) {
		// Text containing "<html" in any case is returned unchanged. Anything else is wrapped in a
		// page with a UTF-8 and viewport head.
		if (html == null || html.toLowerCase().contains("<html")) {
			return html;
		}
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head><body>"
				+ html + "</body></html>";
	}

	/**
	 * 回复、转发时原邮件的信息头
	 */
	public static String getOldMailInfo(MailEntity mail) {
		StringBuilder sb = new StringBuilder("<br><br><div style=\"font-size:12px;background:#efefef;padding:8px;\">");
		sb.append("------------------ 原始邮件 ------------------<br>");
		sb.append("<b>发件人:</b> ").append(convertToHtml(mail.getFrom())).append("<br>");
		sb.append("<b>发送时间:</b> ")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mail.getTime())).append("<br>");
		sb.append("<b>收件人:</b> ").append(convertToHtml(mail.getTo())).append("<br>");
		// The Cc line appears only when set, and each field taken from the mail is HTML-escaped.
		if (!TextUtils.isEmpty(mail.getCc())) {
			sb.append("<b>抄送:</b> ").append(convertToHtml(mail.getCc())).append("<br>");
		}
		sb.append("<b>主题:</b> ").append(convertToHtml(mail.getSubject())).append("</div><br>");
		return sb.toString();
	}

	/**
	 * 把新内容（文本或html）放到原html的前面
	 */
	public static String getNewAppendHtml(String oldHtml, String newText) {
		String add = newText == null ? "" : newText;
		// Text that does not start with "<" after trimming is treated as plain and escaped. For
		// example, "hi\n" becomes "hi<br>" and is placed before the old html.
		if (!add.trim().startsWith("<")) {
			add = convertToHtml(add);
		}
		return add + (oldHtml == null ? "" : oldHtml);
	}

	public static void deleteMailAccount(String uuid) {
		MailProviderManager manager = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext());
		// Deletes the account row first, then all of its mails, then the stored config.
		manager.deleteMailAccount(uuid);
		manager.deleteAll(uuid);
		MailConfigDO.deleteConfig(uuid);
	}

	public static void deleteMailCache() {
		FileUtility.deleteDir(new File(RCSApp.MTC_DATA_EMAIL_PATH + "/.temp"));
	}
}
