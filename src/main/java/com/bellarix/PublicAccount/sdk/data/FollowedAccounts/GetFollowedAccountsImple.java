/*
 * Fetches a page of the user's followed public accounts and reports the result on the
 * DispatchController handler. getFollowedPublicAccounts posts XML built from the order, page size,
 * page number and corporation id, with msgname set to queryusersub. On success GetSubscribeTask
 * forwards the whole parsed list under the query tag. If parsing throws, it falls back to the
 * failure message, which carries a Long error code under the same tag.
 */
package com.bellarix.PublicAccount.sdk.data.FollowedAccounts;

import android.os.Message;

import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.PublicAccountRequest;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountListResp;
import com.bellarix.PublicAccount.sdk.network.HttpPostTask;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

import java.util.HashMap;
import java.util.LinkedList;

public class GetFollowedAccountsImple implements IGetFollowedAccounts {
	@Override
	public void getFollowedPublicAccounts(int order, int pagesize,
			int pagenum, String Corporation_id) {
		GetSubscribeTask task = new GetSubscribeTask();
		task.setTaskName("GetFollowedAccounts");
		HashMap<String, String> headers = URLHandler.initBaseHeader();
		headers.put("msgname", "queryusersub");
		task.setHeaders(headers);
		
		// The paging values go into the XML without range checks; a page size of 0, for example,
		// reaches the server as it is.
		String xml = PublicAccountRequest.createXML_Querysubscribe(order,
				pagesize, pagenum, Corporation_id);
		task.addBodyEntry(xml);
		task.execute(URLHandler.APP_ROOT_URL);
	}

	private class GetSubscribeTask extends HttpPostTask {

		@Override
		protected void dispatchFailed(boolean isServerErr) {
			long errcode = -1;
			// With a server error the reply body is parsed as the numeric code; otherwise the HTTP
			// response code is reported.
			if (isServerErr) {
				errcode = Long.parseLong(getResponseResult());
			} else {
				errcode = getResponseCode();
			}
			HashMap<Integer, Long> data = new HashMap<Integer, Long>();
			data.put(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST,
					errcode);
			Message msg = new Message();
			// arg1: message id of the followed-accounts query, arg2: 101 = failed
			msg.arg1 = PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST;
			msg.arg2 = PublicAccountCallback.CODE_FAILED;
			msg.obj = data;
			DispatchController.getInstance().getHandler().sendMessage(msg);
		}

		@Override
		protected void dispatchSuccess(String result) {
			// On a parse failure the exception is printed and a failure message is sent.
			try {
				PublicAccountListResp resp = new PublicAccountListResp(result);
				LinkedList<PublicAccountsEntity> accountsLst = resp
						.getAccountsList();

				// The whole list is forwarded as returned, even if it is null or empty, unlike the
				// subscribe tasks, which pass on only the first entry.
				HashMap<Integer, LinkedList<PublicAccountsEntity>> data = new HashMap<Integer, LinkedList<PublicAccountsEntity>>();
				data.put(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST,
						accountsLst);

				Message msg = new Message();
				// arg2: 100 = success
				msg.arg1 = PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST;
				msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
				msg.obj = data;
				DispatchController.getInstance().getHandler().sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Passing false reports the HTTP response code instead of re-parsing the body that
				// just failed.
				dispatchFailed(false);
			}
		}
	}
}
