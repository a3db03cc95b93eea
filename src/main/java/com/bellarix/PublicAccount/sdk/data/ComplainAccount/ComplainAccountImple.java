/*
 * Files a complaint against a public account and reports the result on the DispatchController
 * handler. complainPublicAccount posts XML built from the account id and complaint text, with
 * msgname set to complainpublic. ComplainTask treats any successful reply as success, even one it
 * cannot parse. The map then always carries CODE_SUCCESS under the complain tag, and adds an
 * account entry only when parsing yields a non-empty list. A failure instead carries a Long error
 * code under the complain tag.
 */
package com.bellarix.PublicAccount.sdk.data.ComplainAccount;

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

public class ComplainAccountImple implements IComplainAccount {

    @Override
    public void complainPublicAccount(String complain_account_id, String complain_detail) {
        // The body is added before the headers are set here, unlike the other requests; both are
        // in place before execute.
        ComplainTask task = new ComplainTask();
        task.setTaskName("ComplainAccountTask");
        HashMap<String, String> headers = URLHandler.initBaseHeader();
        headers.put("msgname", "complainpublic");
        String xml = PublicAccountRequest.createXML_Complainpublic(
                complain_account_id, complain_detail);
        task.addBodyEntry(xml);
        task.setHeaders(headers);
        task.execute(URLHandler.APP_ROOT_URL);
    }

    private class ComplainTask extends HttpPostTask {

        @Override
        protected void dispatchFailed(boolean isServerErr) {
            long errCode = -1;
            // With a server error the reply body is parsed as the numeric code; otherwise the HTTP
            // response code is sent.
            if (isServerErr) {
                errCode = Long.parseLong(getResponseResult());
            } else {
                errCode = getResponseCode();
            }
            HashMap<Integer, Long> data = new HashMap<Integer, Long>();
            data.put(PublicAccountCallback.TAG_COMPLAIN_PUBLIC, errCode);

            Message msg = new Message();
            // arg1: message id of the complain request, arg2: 101 = failed
            msg.arg1 = PublicAccountCallback.TAG_COMPLAIN_PUBLIC;
            msg.arg2 = PublicAccountCallback.CODE_FAILED;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }

        @Override
        protected void dispatchSuccess(String result) {
            // The map is typed Object because it mixes an Integer status with an account entity.
            HashMap<Integer, Object> data = new HashMap<Integer, Object>();
            // The success status is stored before parsing, so it stays in the map even when the
            // try block throws.
            data.put(PublicAccountCallback.TAG_COMPLAIN_PUBLIC, PublicAccountCallback.CODE_SUCCESS);
            // If parsing fails, the exception is printed and success is reported without 1011.
            try {
                PublicAccountListResp resp = new PublicAccountListResp(result);
                LinkedList<PublicAccountsEntity> accountsLst = resp.getAccountsList();
                // 1011 carries the first returned account, if any
                if (accountsLst != null && !accountsLst.isEmpty()) {
                    // Any further accounts in the list are not forwarded; a reply listing two
                    // accounts yields only the first.
                    data.put(PublicAccountCallback.TAG_COMPLAIN_PUBLIC_ACCOUNT, accountsLst.getFirst());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The message goes out whether or not parsing worked, so a receiver has to check for
            // the account key rather than assume it is present.
            Message msg = new Message();
            // arg2: 100 = success
            msg.arg1 = PublicAccountCallback.TAG_COMPLAIN_PUBLIC;
            msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }
    }
}
