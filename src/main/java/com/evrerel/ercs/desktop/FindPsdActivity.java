/*
 * Lets a user ask the server to reset a forgotten password by phone number. The field is prefilled
 * from the launching intent's account extra, then on a button press the number is checked locally,
 * stripped of a +86 prefix and posted as uid to the findpsd request URL through FindPsdTask. A
 * loading dialog covers the request; onPostExecute hides it, shows the server's message or a
 * fallback text, and closes the screen only when the JSON status is "1".
 */
package com.evrerel.ercs.desktop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.ViewUtil;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class FindPsdActivity extends Activity {

    private MyLogger logger = MyLogger.getLogger("FindPsdActivity");//日志
    private EditText mPhoneNumET;
    private Button mFindPsdBtn;
    private Dialog mProgressDialog;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psd);

        findViewById(R.id.title_name).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FindPsdActivity.this.finish();
			}
		});
        mPhoneNumET=(EditText) findViewById(R.id.et_phone_num);
        mFindPsdBtn=(Button) findViewById(R.id.btn_find_psd);
        
        Intent intent = getIntent();
        if(null != intent){
        	String account = intent.getStringExtra("account");
        	if(!TextUtils.isEmpty(account)){
        		// The +86 country prefix is dropped so the field shows only the local digits;
        		// "+86" followed by eleven digits leaves just those eleven digits.
        		if(account.startsWith("+86"))
        			account = account.substring("+86".length());
        		mPhoneNumET.setText(account);
        		ViewUtil.setCursorToEnd(mPhoneNumET);
        	}
        }
        mFindPsdBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNum = mPhoneNumET.getText().toString();
                // Validation runs on the raw text, before the prefix is removed, so what is sent
                // is the checked number minus any leading +86.
                if (checkPhoneNum(phoneNum)) {
                	if(phoneNum.startsWith("+86"))
            			phoneNum = phoneNum.substring("+86".length());
                    showProgressDialog();
                    FindPsdTask task = new FindPsdTask();
                    task.setTaskName("FIND PASSWORD");
                    task.addNameValuePair("uid", phoneNum);
                    task.execute(URLHandler.getRequest("findpsd"));
                }
			}
		});
    }

    /**
     * Returns true only for non-empty text that CommonUtil.validatePhoneNum accepts; an empty
     * field and a rejected number each get their own toast, formatted with a sample number.
     */
    private boolean checkPhoneNum(String phoneNum) {
        boolean validationResult = false;
        if (TextUtils.isEmpty(phoneNum)) {
        	Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_username), "13800000000"), Toast.LENGTH_SHORT).show();
        }else if(!CommonUtil.validatePhoneNum(phoneNum)){
        	Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_phone_num_error), "13800000000"), Toast.LENGTH_SHORT).show();
        }else{
        	validationResult=true;
        } 
        return validationResult;
    }

    /**
     * Creates the loading dialog on first use and reuses it afterwards; calling this while the
     * dialog is already showing does nothing.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_send_request), true, null);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Dropping the reference after dismiss means the next showProgressDialog builds a new dialog;
     * a dialog that exists but is not showing is kept.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        SdkLogger.Log("LoginActivity", "----- LoginActivity Destory -----");
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving the destroyed
        // activity's window.
        hideProgressDialog();
    }
    
    private class FindPsdTask extends HttpPostTask {
        /**
         * Runs once the HTTP post finishes. On HTTP 200 the body is parsed as JSON: a status of
         * "1" shows success and closes the screen. Any other status shows the msg text, or the
         * default error if msg is empty. Every non-200 or failed parse falls through to the shared
         * error path below.
         */
        protected void onPostExecute(String result) {
            hideProgressDialog();
            String errMsg = "";
            if (mResponseCode == HttpStatus.SC_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws if msg or status is missing, and a body that is not JSON
                    // throws in the constructor; both land in the catch below.
                    errMsg = jsonObject.getString("msg");
                    if("1".equals(jsonObject.getString("status"))){
                		Toast.makeText(getApplicationContext(), R.string.str_find_psd_success, Toast.LENGTH_SHORT).show();
                		FindPsdActivity.this.finish();
                		return;
                    }else{
                    	if(TextUtils.isEmpty(errMsg)){
                    		Toast.makeText(getApplicationContext(), R.string.str_find_psd_error, Toast.LENGTH_LONG).show();
                    		return;
                    	}else{
                    		Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                    		return;
                    	}
                    }
                } catch (Exception e) {
                	MyLogger.getLogger(FindPsdActivity.class.getName()).e("", e);
                    // Forcing a non-200 code sends a parse failure into the shared error path,
                    // which asks CommonUtil for the message for code 2.
                    mResponseCode = 2;
                }
            }
            // For example, a 500 response skips parsing and shows CommonUtil.getErrorMessage(500),
            // or the default error text if that message is empty.
            if (mResponseCode != HttpStatus.SC_OK) {
                errMsg = CommonUtil.getErrorMessage(mResponseCode);
            }
            if (TextUtils.isEmpty(errMsg)) {
            	Toast.makeText(getApplicationContext(), R.string.str_find_psd_error, Toast.LENGTH_LONG).show();
            } else {
            	Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
