/*
 * Exposes methods to JavaScript running in a WebView through @JavascriptInterface. These methods
 * open the approver selection screen, write an approval decision to the content provider, and
 * forward calls to static helpers on two plugin center activities.
 */
package com.evrerel.ercs.approval;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.approval.activity.SelectApproverActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterHei;
import com.evrerel.ercs.plugincenterplat.activity.RegisterActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;

public class MyJsInterface {

    private Context mContext;

    public MyJsInterface(Context context) {
        this.mContext = context;
    }

    /**
     * Starts SelectApproverActivity with key_request_from set to 99. Android requires
     * FLAG_ACTIVITY_NEW_TASK if mContext is not an Activity.
     */
    @JavascriptInterface
    public void addApproval() {
        Intent intent = new Intent(mContext, SelectApproverActivity.class);
        intent.putExtra("key_request_from", 99);
        mContext.startActivity(intent);
    }

    /**
     * Writes the status and advice for the leave id. The _title column is also set to the status,
     * but only when the stored account, after getPhoneNum, equals the approver argument. It uses
     * the application's resolver rather than mContext.
     */
    @JavascriptInterface
    public void changeApproveStatus(String leaveid, String status, String advice, String approver) {
        MyLogger.getLogger("javaScript").i("changeApproveStatus");
        String account = RCSSharedPreferences.getString("account", "");
        account = CommonUtil.getPhoneNum(account);
        ContentResolver contentResolver = RCSApp.getInstance().getContentResolver();
        String where = "_leave_id=?";
        ContentValues values = new ContentValues();
        if (account.equals(approver)) {
            values.put("_title", status);
        }
        values.put("_approve_status", status);
        values.put("_approve_advice", advice);
        contentResolver.update(RcsContract.Approval.CONTENT_URI, values, where, new String[]{String.valueOf(leaveid)});
    }

    @JavascriptInterface
    public void closeThemeBody() {
        PluginCenterHei.setButton();
    }

    @JavascriptInterface
    public void getGeoLocation() {
        RegisterActivity.getLocation();
    }
}
