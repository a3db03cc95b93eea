/*
 * Unsubscribes the user from public accounts and reports the result on the DispatchController
 * handler. unFollowAccount turns the count and request rows into XML and posts it with msgname set
 * to cancelsubscribe. CancelSubscribeTask treats any successful reply as success, even one it
 * cannot parse. It adds the first returned account under a second key only when parsing yields a
 * non-empty list. A failure carries a Long error code under the cancel tag instead.
 */
package com.bellarix.PublicAccount.sdk.data.FollowedAccounts;

import android.os.Message;

import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.PublicAccountRequest;
import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountListResp;
import com.bellarix.PublicAccount.sdk.network.HttpPostTask;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UnFollowedAccountImple implements IUnFollowedAccount {
    @Override
    public void unFollowAccount(int Total, List<PublicAccountReqEntity> rows) {
        CancelSubscribeTask task = new CancelSubscribeTask();
        task.setTaskName("cancelFollowTask");
        HashMap<String, String> headers = URLHandler.initBaseHeader();
        headers.put("msgname", "cancelsubscribe");
        task.setHeaders(headers);
        
        String xml = PublicAccountRequest.createXML_Cancelsubscribe(Total,
                rows);
        task.addBodyEntry(xml);
        task.execute(URLHandler.APP_ROOT_URL);
    }

    private class CancelSubscribeTask extends HttpPostTask {

        @Override
        protected void dispatchFailed(boolean isServerErr) {
            long errcode = -1;
            // With a server error the reply body is parsed as the numeric code; otherwise the HTTP
            // response code is used.
            if (isServerErr) {
                errcode = Long.parseLong(getResponseResult());
            } else {
                errcode = getResponseCode();
            }
            HashMap<Integer, Long> data = new HashMap<Integer, Long>();
            data.put(PublicAccountCallback.TAG_CANCEL_SUBSCRIBE,
                    errcode);
            Message msg = new Message();
            // arg1: message id of the unsubscribe request, arg2: 101 = failed
            msg.arg1 = PublicAccountCallback.TAG_CANCEL_SUBSCRIBE;
            msg.arg2 = PublicAccountCallback.CODE_FAILED;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }

        @Override
        protected void dispatchSuccess(String result) {
            // The success status is stored before parsing, so it stays in the map even if the try
            // block throws.
            HashMap<Integer, Object> data = new HashMap<Integer, Object>();
            data.put(PublicAccountCallback.TAG_CANCEL_SUBSCRIBE,
                    PublicAccountCallback.CODE_SUCCESS);
            // If parsing fails, the exception is printed and success is reported without 1007.
            try {
                PublicAccountListResp resp = new PublicAccountListResp(result);
                LinkedList<PublicAccountsEntity> accountsLst = resp
                        .getAccountsList();

                // 1007 carries the first returned account, if any
                if (accountsLst != null && !accountsLst.isEmpty()) {
                    // Only the head of the list is forwarded; any further accounts are dropped.
                    data.put(
                            PublicAccountCallback.TAG_CANCEL_SUBSCRIBE_ACCOUNT,
                            accountsLst.getFirst());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is sent whether or not parsing worked, so a receiver must check for the
            // account key before reading it.
            Message msg = new Message();
            // arg2: 100 = success
            msg.arg1 = PublicAccountCallback.TAG_CANCEL_SUBSCRIBE;
            msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }
    }
}
