/*
 * Asks the server for one public account's details and reports the outcome as an Android Message
 * on the shared DispatchController handler. getPublicAccountDetail builds a GetDetailTask, gives
 * it headers and an XML body made from the corporation id and update time, and executes it against
 * the application root URL. GetDetailTask then sends either the parsed PublicAccountsDetailEntity
 * or a numeric error code. Both outcomes use the same arg1 tag, so a receiver tells them apart by
 * arg2 and reads the payload from a map keyed by that same tag.
 */
package com.bellarix.PublicAccount.sdk.data.AccountsDetail;

import android.os.Message;

import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.PublicAccountRequest;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountsDetailResp;
import com.bellarix.PublicAccount.sdk.network.HttpPostTask;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

import java.util.HashMap;

public class GetPublicAccountDetailImple implements IGetPublicAccountDetail {

    @Override
    public void getPublicAccountDetail(String Corporation_Id,String updatetime) {
        GetDetailTask task = new GetDetailTask();
        task.setTaskName("GetAccountsDetail");
        // Every request in this package posts to the same root URL; only the msgname header value
        // and the XML body differ between them.
        HashMap<String, String> headers = URLHandler.initBaseHeader();
        headers.put("msgname", "getpublicdetail");
        task.setHeaders(headers);
        String xml = PublicAccountRequest.createXML_Getpublicdetail(
                Corporation_Id, updatetime);
        task.addBodyEntry(xml);
        task.execute(URLHandler.APP_ROOT_URL);
    }

    private class GetDetailTask extends HttpPostTask {
        @Override
        protected void dispatchFailed(boolean isServerErr) {
            // The -1 start value never reaches the message, because both branches below assign the
            // code.
            long errCode = -1;
            // A server error means the reply body holds the numeric code, so it is parsed as a
            // long; otherwise the HTTP response code is reported.
            if (isServerErr) {
                errCode = Long.parseLong(getResponseResult());
            } else {
                errCode = getResponseCode();
            }

            // The payload map is keyed by the same tag as arg1, with a Long error code as its
            // value.
            HashMap<Integer, Long> data = new HashMap<Integer, Long>();
            data.put(PublicAccountCallback.TAG_GET_PUBLIC_DETAIL, errCode);
            Message msg = new Message();
            // arg1: message id of the detail request, arg2: 101 = failed
            msg.arg1 = PublicAccountCallback.TAG_GET_PUBLIC_DETAIL;
            msg.arg2 = PublicAccountCallback.CODE_FAILED;
            msg.obj = data;
            DispatchController.getInstance().getHandler().sendMessage(msg);
        }

        @Override
        protected void dispatchSuccess(String result) {
            // If the response cannot be parsed, the exception is printed and a failure message is
            // sent.
            try {
                // The entity goes into the map even if getEntity returns null; only a thrown
                // exception turns this reply into a failure.
                PublicAccountsDetailResp resp = new PublicAccountsDetailResp(result);
                PublicAccountsDetailEntity entity = resp.getEntity();
                HashMap<Integer, PublicAccountsDetailEntity> data = new HashMap<Integer, PublicAccountsDetailEntity>();
                data.put(PublicAccountCallback.TAG_GET_PUBLIC_DETAIL,
                        entity);

                Message msg = new Message();
                // arg2: 100 = success
                msg.arg1 = PublicAccountCallback.TAG_GET_PUBLIC_DETAIL;
                msg.arg2 = PublicAccountCallback.CODE_SUCCESS;
                msg.obj = data;
                DispatchController.getInstance().getHandler().sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Passing false makes the failure report the HTTP response code instead of parsing
                // the body, which here is the reply that could not be parsed.
                dispatchFailed(false);
            }
        }
    }
}
