/*
 * Shows a login screen and, as soon as it is created, posts an authentication request that carries
 * the client id from the launching intent. The outcome goes back to the caller through setResult:
 * RESULT_OK with a token and server address, or RESULT_CANCELED. While a request runs, the splash
 * view covers the screen, the input fields are hidden and back is ignored. The login button checks
 * the input and saves it to shared preferences before it sends, because the base task reads those
 * saved values when it answers a 401 challenge.
 */
package com.cmcc.eas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.smackx.XMPPLoginConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnActivity extends Activity {
	private View mSplashView = null;
	private RelativeLayout mMainLayout = null;
	
	private TextView versionTV = null;
	private EditText mPasswordEditText = null;
	private EditText mAccountEditText = null;
	/**
	 * Holds the intent extra "clientId", which is null when the extra is absent. It is sent as the
	 * appkey field only when it is non-empty, and on launch it is also sent as the clientId field.
	 */
	private String mClientString = "";
	
	private MyLogger myLogger = MyLogger.getLogger("AuthnActivity");
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authn_login);
        Intent sourceIntent = getIntent();
        mClientString = sourceIntent.getStringExtra("clientId");
        myLogger.d("onCreate ........ mClientString = " + mClientString);
        
        // The splash view is inflated once and layered over the login layout. Changing its
        // visibility is how the screen shows that a request is running.
        mSplashView = getLayoutInflater().inflate(R.layout.view_splash, null);
        versionTV = (TextView) mSplashView.findViewById(R.id.version);
        versionTV.setText(String.format(getResources().getString(R.string.app_version), RCSApp.getInstance().getVersionName()));
        mMainLayout = (RelativeLayout) this.findViewById(R.id.layout_authn_login);
        mMainLayout.addView(mSplashView);
        mPasswordEditText = (EditText) findViewById(R.id.et_authn_password);
        mAccountEditText = (EditText) findViewById(R.id.et_authn_username);
        // Prefills the account with the last saved value, or "+86" when nothing is saved, and the
        // password with the saved value or an empty string.
        mAccountEditText.setText(RCSSharedPreferences.getString("account", "+86"));
        mPasswordEditText.setText(RCSSharedPreferences.getString("password", ""));
        mSplashView.setVisibility(View.GONE);
        findViewById(R.id.bt_authn_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String account = mAccountEditText.getText().toString();
				String password = mPasswordEditText.getText().toString();
				
				if (checkInputAccountPassword(account, password)) {
					
					// Saved before sending, because handle401Unauthorized builds its digest from
					// these preference values and not from the text fields.
					RCSSharedPreferences.putString("account", account);
					RCSSharedPreferences.putString("password", password);
					
					mSplashView.setVisibility(View.VISIBLE);
			        mPasswordEditText.setVisibility(View.GONE);
			        mAccountEditText.setVisibility(View.GONE);

			        // A new task is created on each click because an AsyncTask instance can run
			        // only once. This request gets appkey from the constructor but no separate
			        // clientId field.
			        HttpAuthnTask mAuthnTask = new HttpAuthnTask(mClientString);
			        mAuthnTask.execute(new String[]{URLHandler.getRequest("login")});
				}
			}
		});
        
        // The splash view is shown again here, so the screen starts in the busy state for the
        // automatic login that follows.
        mSplashView.setVisibility(View.VISIBLE);
        mPasswordEditText.setVisibility(View.GONE);
        mAccountEditText.setVisibility(View.GONE);
        HttpAuthnTask mAuthnTask = new HttpAuthnTask(mClientString);
        mAuthnTask.addNameValuePair("clientId", mClientString);
        mAuthnTask.execute(new String[]{URLHandler.getRequest("login")});
    }
    
    @Override
    public void onBackPressed() {  
    	// While a request is in flight, back does nothing, so the caller cannot get a result
    	// before the task finishes.
    	if (mSplashView.getVisibility() == View.VISIBLE) {
    		return ;
    	}
    	Intent intent = new Intent();
    	this.setResult(RESULT_CANCELED, intent);
    	myLogger.d("AuthnActivity .......press back key");
		finish();
    }
    
    /**
     * Checks run in this order: empty account, phone format through CommonUtil.validatePhoneNum,
     * then empty password. The first failure shows a toast and returns false, and nothing is saved
     * or sent.
     */
    boolean checkInputAccountPassword(String account, String password)
	{
		boolean isValid = false;
		if (TextUtils.isEmpty(account))
		{
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_input_error), getString(R.string.username)), Toast.LENGTH_SHORT).show();
		}
		else if (!CommonUtil.validatePhoneNum(account))
		{
			// 请填写正确的11位手机号
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_username), "13812345678"), Toast.LENGTH_SHORT).show();
		}
		else if (TextUtils.isEmpty(password))
		{
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_input_error), getString(R.string.password)), Toast.LENGTH_SHORT).show();
		}
		else
		{
			isValid = true;
		}
		return isValid;
	}
    
    class HttpAuthnTask extends HttpAuthnBaseTask
	{
    	
		public HttpAuthnTask(String appKey)
		{
			super(appKey);
		}

		/**
		 * Runs on the UI thread. A null result, which is what no network or a non-200 status
		 * returns, makes the JSON parse throw, so it ends up in the cancel path below.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			
			try{
				JSONObject jb_res = new JSONObject(result);
				String status = jb_res.getString("status");
				// A response with no "uinfo" object throws JSONException and is treated as a
				// failure.
				JSONObject jb_result = jb_res.getJSONObject("uinfo");
				String tokenId = CommonUtil.getJsonStringValue("tokenid", "", jb_result);
				Intent intent = new Intent();
				intent.putExtra("tokenId", tokenId);
				intent.putExtra("server_address", XMPPLoginConfig.getInstance().getEasAddress());
				myLogger.d("AuthnActivity ........ onPostExecute !!!");
				// Success needs all three conditions. For example,
				// {"status":"1","uinfo":{"tokenid":"abc"}} returns RESULT_OK with tokenId "abc". A
				// status of "0", or an empty tokenid, falls through to cancel.
				if ("1".equals(status) && tokenId != null && !"".equals(tokenId)) {
					myLogger.d("AuthnActivity ............... success");
					setResult(RESULT_OK, intent);
					finish();
					return ;
				}
			} catch (JSONException e) {
				MyLogger.getLogger("all").e("", e);
			} catch (Exception e){
				MyLogger.getLogger("all").e("", e);
			}
			// Every non-success outcome, including parse errors, returns RESULT_CANCELED and
			// finishes. The fields are restored after finish() is called.
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			mSplashView.setVisibility(View.GONE);
	        mPasswordEditText.setVisibility(View.VISIBLE);
	        mAccountEditText.setVisibility(View.VISIBLE);
			
		}
	}
}
