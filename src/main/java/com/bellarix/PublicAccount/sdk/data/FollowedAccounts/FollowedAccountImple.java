/*
 * Subscribes the user to public accounts and reports the result on the DispatchController handler.
 * followAccount turns the count and request rows into XML and posts it with msgname set to
 * addsubscribe. AddSubscribeTask reports success for any successful reply, even one it cannot
 * parse. It adds the first returned account under a second key only when parsing yields a
 * non-empty list. A failure carries a Long error code under the subscribe tag instead.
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

public class FollowedAccountImple implements IFollowedAccount {
    @Override
    public void followAccount(int Total, List<PublicAccountReqEntity> rows) {
        AddSubscribeTask task = new AddSubscribeTask();
        task.setTaskName("addFollowTask");
        HashMap<String, String> headers = URLHandler.initBaseHeader();
        headers.put("msgname", "addsubscribe");
        task.setHeaders(headers);
        String xml = PublicAccountRequest.createXML_Addsubscribe(Total,
                rows);
        task.addBodyEntry(xml);
        task.execute(URLHandler.APP_ROOT_URL);
    }

    private class AddSubscribeTask extends HttpPostTask {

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
            data.put(PublicAccountCallback.TAG_ADD_SUBSCRIBE, errcode);
            Message msg = new Message();
            // arg1: message id of the subscribe request, arg2: 101 = failed
            msg.arg1 = PublicAccountCallback.TAG_ADD_SUBSCRIBE;
            msg.arg2 = PublicAccountCallback.CODE_FAILED;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }

        @Override
        protected void dispatchSuccess(String result) {
            // The map is typed Object because it holds both an Integer status and, possibly, an
            // account entity.
            HashMap<Integer, Object> data = new HashMap<Integer, Object>();
            PublicAccountListResp resp = null;
            // The success status is stored before the try block, so a parse exception does not
            // remove it.
            data.put(PublicAccountCallback.TAG_ADD_SUBSCRIBE,
                    PublicAccountCallback.CODE_SUCCESS);
            // On a parse failure the exception is printed and success is reported without 1005.
            try {
                resp = new PublicAccountListResp(result);
                LinkedList<PublicAccountsEntity> accountsLst = resp
                        .getAccountsList();

                // 1005 carries the first returned account, if any
                if (accountsLst != null && !accountsLst.isEmpty()) {
                    // Later accounts in the list are dropped; only the head of the list is
                    // forwarded.
                    data.put(
                            PublicAccountCallback.TAG_ADD_SUBSCRIBE_ACCOUNT,
                            accountsLst.getFirst());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message goes out whether or not parsing succeeded, so a receiver must check for
            // the account key before reading it.
            Message msg = new Message();
            // arg2: 100 = success
            msg.arg1 = PublicAccountCallback.TAG_ADD_SUBSCRIBE;
            msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }
    }
}
