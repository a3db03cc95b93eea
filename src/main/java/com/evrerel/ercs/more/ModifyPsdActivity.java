/*
 * Lets the user change the login password. Tapping the submit button runs validateForm, and only
 * when every check passes is a loading dialog shown and a ModifyPsdTask posted to the updatepsd
 * request with the old, new and repeated passwords. The task's onPostExecute reads the JSON reply,
 * closes the dialog and, on success, broadcasts a logout response.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.ViewUtil;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import org.json.JSONObject;

public class ModifyPsdActivity extends Activity{
	
	private EditText mCurrentPsdEt;
	private EditText mNewPsdEt;
	private EditText mConfirmNewPsdEt;
	private Dialog mProgressDialog;
	
	private MyLogger logger=MyLogger.getLogger("ModifyPsdActivity");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_psd);
		findViewById(R.id.title_name).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            finish();
	        }
	    });
		mCurrentPsdEt=(EditText)findViewById(R.id.et_current_psd);
		mNewPsdEt=(EditText)findViewById(R.id.et_new_psd);
		mConfirmNewPsdEt=(EditText)findViewById(R.id.et_confirm_new_psd);
		findViewById(R.id.btn_modify_psd).setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	        	String currentPsd=mCurrentPsdEt.getText().toString();
	        	String newPsd=mNewPsdEt.getText().toString();
	        	String confirmNewPsd=mConfirmNewPsdEt.getText().toString();
	        	if(validateForm(currentPsd, newPsd, confirmNewPsd)){
	        		showProgressDialog();
	    			ModifyPsdTask modifyPsdTask=new ModifyPsdTask();
		    		modifyPsdTask.setTaskName("FIND PASSWORD");
		    		// Each field is encrypted separately with DESEncrypt before it is added to the
		    		// request.
		    		modifyPsdTask.addNameValuePair("oPsd", DESEncrypt.encrypt(currentPsd));
		    		modifyPsdTask.addNameValuePair("nPsd", DESEncrypt.encrypt(newPsd));
		    		modifyPsdTask.addNameValuePair("rPsd", DESEncrypt.encrypt(confirmNewPsd));
		    		modifyPsdTask.execute(URLHandler.getRequest("updatepsd"));
	        	}
	        }
	    });
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, each with its own toast: empty
	 * current, empty new, empty confirmation, new equal to current, new differing from the
	 * confirmation, then new shorter than 6 characters. Because the match check comes first, new
	 * "abc" with confirmation "abd" reports a mismatch, while "abc" twice reports the length
	 * error.
	 */
	private boolean validateForm(String currentPsd,String newPsd,String confirmNewPsd){
		if(TextUtils.isEmpty(currentPsd)){
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_input_error), getString(R.string.current_psd)), Toast.LENGTH_SHORT)
			.show();
			return false;
		}else if(TextUtils.isEmpty(newPsd)){
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_input_error), getString(R.string.new_psd)), Toast.LENGTH_SHORT)
			.show();
			return false;
		}else if(TextUtils.isEmpty(confirmNewPsd)){
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_input_error), getString(R.string.confirm_new_psd)), Toast.LENGTH_SHORT)
			.show();
			return false;
		}else if(currentPsd.equals(newPsd)){
			Toast.makeText(getApplicationContext(), R.string.hint_new_same_to_old, Toast.LENGTH_SHORT)
			.show();
			mNewPsdEt.setText("");
			mConfirmNewPsdEt.setText("");
			ViewUtil.setCursorToEnd(mNewPsdEt);
			return false;
		}else if(!newPsd.equals(confirmNewPsd)){
			Toast.makeText(getApplicationContext(), R.string.hint_new_psd_different, Toast.LENGTH_SHORT)
			.show();
			mNewPsdEt.setText("");
			mConfirmNewPsdEt.setText("");
			return false;
		}else if(newPsd.length()<6){
			Toast.makeText(getApplicationContext(), R.string.hint_psd_length_error, Toast.LENGTH_SHORT)
			.show();
			mNewPsdEt.requestFocus();
			ViewUtil.setCursorToEnd(mNewPsdEt);
			return false;
		}
		return true;
	}
	
	private class ModifyPsdTask extends HttpPostTask{
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject object=new JSONObject(result);
				logger.e("ModifyPsdTask msg=========="+object.toString());
				String msg=CommonUtil.getJsonStringValue("msg", null, object);
				if("1".equals(object.getString("status"))){
					if(TextUtils.isEmpty(msg)){
						msg=getResources().getString(R.string.hint_modify_psd_succ);
					}
					hideProgressDialog();
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		            // Success is followed by a broadcast that carries
		            // MessageReceiveService.RESPONSE_TO_LOGOUT under "login_response", asking the
		            // receiver to log out.
		            Intent intent = new Intent("broadcast_response");
		            intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
		            sendBroadcast(intent);
				}else {
					hideProgressDialog();
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				MyLogger.getLogger("all").e("",e);
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.hint_modify_psd_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Reuses one dialog while it exists. hideProgressDialog drops the dialog, so the next call
	 * builds a new one.
	 */
	private void showProgressDialog() {
	    if (mProgressDialog == null) {
	        mProgressDialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_commit), false, null);
	    }

	    if (!mProgressDialog.isShowing()) {
	        mProgressDialog.show();
	    }
	}
	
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
	    // Dismisses a dialog that is still showing when the activity is destroyed, for example
	    // while a request is pending.
	    hideProgressDialog();
	}
}
