/*
 * Requests a public account's earlier messages. getHistoryMessage builds a POST whose body is the
 * XML from PublicAccountRequest and sends it to the app root URL. The inner task turns the reply
 * into an android Message posted to the DispatchController handler. Success carries the parsed
 * message list and failure carries a numeric code, both under the same tag, so listeners tell them
 * apart by arg2.
 */
package com.bellarix.PublicAccount.sdk.data.AccountHistoryMessage;

import android.os.Message;

import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.PublicAccountRequest;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.parser.HistoryMsgResp;
import com.bellarix.PublicAccount.sdk.network.HttpPostTask;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

import java.util.HashMap;
import java.util.LinkedList;

public class GetHistoryMessageImple implements IGetHistoryMessage {

	@Override
	public void getHistoryMessage(String uuid, String timestamp,
			int order, int number) {
		GetPreMsgTask historyMsgTask = new GetPreMsgTask();
		historyMsgTask.setTaskName("GetHistoryMsgTask");
		HashMap<String, String> headers = URLHandler.initBaseHeader();
		// The base headers gain a msgname entry naming this operation; the menu request sets its
		// own value the same way.
		headers.put("msgname", "getpremessage");
		historyMsgTask.setHeaders(headers);
		historyMsgTask.addBodyEntry(PublicAccountRequest
				.createXML_Getpremessage(uuid, timestamp, order,
						number));

		historyMsgTask.execute(URLHandler.APP_ROOT_URL);

	}

	private class GetPreMsgTask extends HttpPostTask {
		@Override
		protected void dispatchFailed(boolean serverError) {
			// When the server reported an error, the code comes from the response body, which must
			// be all digits or parseLong throws NumberFormatException out of this method before
			// any message is sent; otherwise the task's response code is used.
			long code;
			if (serverError) {
				code = Long.parseLong(this.getResponseResult());
			} else {
				code = this.getResponseCode();
			}

			HashMap<Integer, Long> data = new HashMap<Integer, Long>();
			data.put(PublicAccountCallback.TAG_GET_PRE_MESSAGE, code);

			Message msg = new Message();
			msg.arg1 = PublicAccountCallback.TAG_GET_PRE_MESSAGE;
			msg.arg2 = PublicAccountCallback.CODE_FAILED;
			msg.obj = data;
			DispatchController.getInstance().getHandler().sendMessage(msg);

		}

		/**
		 * arg2 is 100. Key 1008 holds the message list, and key 1009 holds the account entity only
		 * when it is present. If parsing fails, a failure message is sent instead.
		 */
		@Override
		protected void dispatchSuccess(String response) {
			try {
				HistoryMsgResp historyMessage = new HistoryMsgResp(response);
				LinkedList<MsgContentEntity> entities = historyMessage
						.getMessages();

				HashMap<Integer, Object> data = new HashMap<Integer, Object>();
				data.put(PublicAccountCallback.TAG_GET_PRE_MESSAGE, entities);
				if (historyMessage.getAccountEntity() != null) {
				data.put(PublicAccountCallback.TAG_GET_PRE_MESSAGE_ACCOUNT, historyMessage.getAccountEntity());
				}

				Message msg = new Message();
				msg.arg1 = PublicAccountCallback.TAG_GET_PRE_MESSAGE;
				msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
				msg.obj = data;
				DispatchController.getInstance().getHandler()
						.sendMessage(msg);

			} catch (Exception e) {
				// Any parse error, runtime ones included, is reported as a non-server failure, so
				// the listener gets the task's response code rather than a code from the server.
				e.printStackTrace();
				dispatchFailed(false);
			}
		}

	}

}
