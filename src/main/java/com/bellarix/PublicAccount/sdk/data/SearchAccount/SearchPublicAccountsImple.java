/*
 * Sends a paged public-account search as an HTTP POST and reports the outcome by posting an
 * android Message to the shared DispatchController handler. searchAccounts builds the headers and
 * XML body, and the inner task's callbacks turn the reply into either a parsed account list or an
 * error code. Both outcomes put TAG_GET_PUBLIC_LIST in arg1 and a map keyed by that same tag in
 * obj, and arg2 tells success from failure.
 */
package com.bellarix.PublicAccount.sdk.data.SearchAccount;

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

public class SearchPublicAccountsImple implements ISearchPublicAccounts {

	@Override
	public void searchAccounts(String corporationId,String keywords, int pagesize, int pagenum, int order) {
		SearchTask searchTask = new SearchTask();
		searchTask.setTaskName("searchAccount");
		HashMap<String, String> headers = URLHandler.initBaseHeader();
		// Adds msgname=getpubliclist to the base headers before they are handed to the task.
		headers.put("msgname", "getpubliclist");
		searchTask.setHeaders(headers);
		// The argument order changes here: this method receives (pagesize, pagenum, order), but
		// the builder takes (order, pagesize, pagenum).
		String bodyContent = PublicAccountRequest.createXML_Getpubliclist(corporationId ,keywords, order, pagesize, pagenum);
		searchTask.addBodyEntry(bodyContent);
		searchTask.execute(URLHandler.APP_ROOT_URL);
	}

	private class SearchTask extends HttpPostTask {

		@Override
		protected void dispatchFailed(boolean isServerErr) {
			long errorcode;
			// On a server error the response body itself is parsed as the numeric code; otherwise
			// the HTTP response code is used.
			if(isServerErr){
				errorcode = Long.parseLong(getResponseResult());
			}else{
				errorcode = getResponseCode();
			}
			
			// 1001: search account, 101: failure
			HashMap<Integer, Long> error = new HashMap<Integer, Long>();
			error.put(PublicAccountCallback.TAG_GET_PUBLIC_LIST, errorcode);
			Message msg = new Message();
			msg.arg1 = PublicAccountCallback.TAG_GET_PUBLIC_LIST;
			msg.arg2 = PublicAccountCallback.CODE_FAILED;
			msg.obj = error;
			DispatchController.getInstance().getHandler().sendMessage(msg);
		}

		@Override
		protected void dispatchSuccess(String responseResult) {
			PublicAccountListResp resp;
			try {
				resp = new PublicAccountListResp(responseResult);
				LinkedList<PublicAccountsEntity> list = resp.getAccountsList();
				// 1001: search account, 100: success
				HashMap<Integer, LinkedList<PublicAccountsEntity>> data = new HashMap<Integer, LinkedList<PublicAccountsEntity>>();
				data.put(PublicAccountCallback.TAG_GET_PUBLIC_LIST, list);
				Message msg = new Message();
				msg.arg1 = PublicAccountCallback.TAG_GET_PUBLIC_LIST;
				msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
				msg.obj = data;
				DispatchController.getInstance().getHandler().sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while parsing or dispatching takes the failure path with
				// isServerErr false, so listeners get the HTTP response code, not the body.
				dispatchFailed(false);
			}
		}
	}
}
