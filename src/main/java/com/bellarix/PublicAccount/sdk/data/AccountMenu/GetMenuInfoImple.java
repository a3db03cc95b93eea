/*
 * Fetches the menu of a public account. getMenuInfo posts the XML built from the account uuid and
 * menu timestamp to the app root URL, with a getpublicmenu msgname header. The inner task reports
 * back through the DispatchController handler. On success the listener receives the parsed menu
 * together with the unparsed reply; on failure it receives a numeric code under the menu-info tag.
 */
package com.bellarix.PublicAccount.sdk.data.AccountMenu;

import android.os.Message;

import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.PublicAccountRequest;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountsMenuResp;
import com.bellarix.PublicAccount.sdk.network.HttpPostTask;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

import java.util.HashMap;

public class GetMenuInfoImple  implements IGetMenuInfo{
	
	@Override
	public void getMenuInfo(String uuid, String menutimestamp) {
		GetMenuTask menuTask = new GetMenuTask();
		
		menuTask.setTaskName("getPublicMenuTask");
		HashMap<String, String> headers = URLHandler.initBaseHeader();
		headers.put("msgname", "getpublicmenu");
		menuTask.addBodyEntry(PublicAccountRequest.createXML_Getpublicmenu(uuid, menutimestamp));
		// 添加HTTP头
		menuTask.setHeaders(headers);
		menuTask.execute(URLHandler.APP_ROOT_URL);
	}
	private class GetMenuTask extends HttpPostTask {
		@Override
		protected void dispatchFailed(boolean serverError) {
			long code;
			if (serverError) {
				// A server error is expected to carry a numeric code as the response text; a
				// non-numeric one makes parseLong throw out of this method before anything is
				// dispatched.
				code = Long.parseLong(this.getResponseResult());
			} else {
				code = this.getResponseCode();
			}

			HashMap<Integer, Long> data = new HashMap<Integer, Long>();
			data.put(PublicAccountCallback.TAG_GET_PUBLIC_MENU_INFO, code);

			Message msg = new Message();
			msg.arg1 = PublicAccountCallback.TAG_GET_PUBLIC_MENU_INFO;
			msg.arg2 = PublicAccountCallback.CODE_FAILED;
			msg.obj = data;
			DispatchController.getInstance().getHandler().sendMessage(msg);

		}

		/**
		 * arg2 is 100. Key 1012 holds the menu entity, 1013 the raw response XML, and 1014 the
		 * account entity only when present. If parsing fails, a failure message is sent instead.
		 */
		@Override
		protected void dispatchSuccess(String response) {
			try {
				PublicAccountsMenuResp menuinfoMessage = new PublicAccountsMenuResp(response);

				HashMap<Integer, Object> data = new HashMap<Integer, Object>();
				data.put(PublicAccountCallback.TAG_GET_PUBLIC_MENU_INFO, menuinfoMessage.getEntity());
				data.put(PublicAccountCallback.TAG_GET_PUBLIC_MENU_STRING, response);
				if (menuinfoMessage.getAccountEntity() != null) {
					data.put(PublicAccountCallback.TAG_GET_PUBLIC_MENU_ACCOUNT, menuinfoMessage.getAccountEntity());
				}

				Message msg = new Message();
				msg.arg1 = PublicAccountCallback.TAG_GET_PUBLIC_MENU_INFO;
				msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
				msg.obj = data;
				DispatchController.getInstance().getHandler()
						.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure falls back to the non-server path, so the code sent is the
				// task's response code even though a reply did arrive.
				dispatchFailed(false);
			}
		}

	}

}
