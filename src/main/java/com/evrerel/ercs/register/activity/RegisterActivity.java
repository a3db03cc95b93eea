/*
 * Runs the registration screen, where the user enters a phone number, a password and an SMS
 * verification code. The shared TextWatcher recomputes which buttons are enabled after every edit.
 * The get-code button starts a 60-second TimeCount and sends the phone number to the "getVerify"
 * request. Next validates the fields locally, then posts phone, code and DES-encrypted password to
 * "verify". Depending on the response's status and data, it opens RegisterEnterpriseActivity or
 * RegisterLoginActivity. The timer and afterTextChanged share the isLoading flag, and both network
 * callbacks overwrite the same status and msg fields.
 */
package com.evrerel.ercs.register.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.more.AgreementActivity;
import com.evrerel.ercs.register.asynctask.GetVerificationCodeTask;
import com.evrerel.ercs.register.asynctask.VerifyTask;
import com.evrerel.ercs.register.callback.GetCodeCallback;
import com.evrerel.ercs.register.callback.VerifyCallback;
import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and as the TextWatcher for all three input
 * fields, so each handler switches on the view or reads every field.
 */
public class RegisterActivity extends Activity implements OnClickListener,TextWatcher {
    public static final int PASSWORD_ERROR = -1;
    /**
     * VERIFY_FAILED and VERIFY_SUCCESS are compared with the verify response's status;
     * INVITED_USER and NEW_USER are compared with that response's data field.
     */
    public static final int VERIFY_FAILED = 0;
    public static final int VERIFY_SUCCESS = 1;
    public static final int INVITED_USER = 2;
    /**
     * Shares the value 2 with INVITED_USER, but it is only compared with the get-code response's
     * status, so the two never meet in one switch.
     */
    public static final int ALREADY_REGIST = 2;
    public static final int NEW_USER = 4;
    /**
     * Compared with the get-code response's status in sendRequest; the values match VERIFY_FAILED
     * and VERIFY_SUCCESS but belong to a different request.
     */
    public static final int SEND_FAILED = 0;
    public static final int SEND_SUCCESS = 1;
    public static final int SET_EAS_PASSWORD_FAILED=-2;
    public static final int SET_IM_PASSWORD_FAILED=-3;
    private Button btnNext;
    private TextView btnGetCode;
    private EditText etPassword;
    private EditText etPhonenum;
    private EditText etVerifyCode;

    private ImageView ivClear,ivShowPassword;
    private View btnBack;
    /**
     * Status of whichever response was parsed last; verify and sendRequest both overwrite it.
     */
    private int status;

    private String phonenum;
    private String verifyCode;
    /**
     * Server message from the last response that parsed this far; the catch blocks log it, so a
     * parse failure can log an earlier response's message.
     */
    private String msg;
    private Context mContext;

    // 重新获取验证码的计时
    private TimeCount time;
    /**
     * True while the resend countdown is ticking (set in onTick, cleared in onFinish);
     * afterTextChanged reads it so typing cannot re-enable get-code mid-countdown.
     */
    private boolean isLoading = false;

    private Dialog mLoadingDialog;
    /**
     * Whether the password is currently shown as plain text; showPassword flips it.
     */
    private boolean isShow=false;
    private RelativeLayout layout;
    private CheckBox chkAgreement;
    private String password;

    /**
     * Views and listeners are wired first, then the timer is created; time must exist before a
     * get-code click reaches onGetCode.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initTimeCounter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog if the activity is destroyed while a verify request is
        // still pending, so no dialog outlives its window.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void initView() {
        setContentView(R.layout.activity_verification);
        mContext = this;

        etPhonenum = (EditText) findViewById(R.id.et_phone_num);
        etPassword = (EditText) findViewById(R.id.et_password);
        etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnBack = findViewById(R.id.verification_title_name);
        btnGetCode = (TextView) findViewById(R.id.btn_get_code);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        ivShowPassword = (ImageView) findViewById(R.id.iv_show_password);
        layout=(RelativeLayout) findViewById(R.id.et_verify_code_layout);
        // Get-code stays unclickable until afterTextChanged sees text in the phone field.
        btnGetCode.setClickable(false);

        // 下一步按钮默认是灰色且不可点击
        btnNext.setEnabled(false);
        btnNext.setBackgroundResource(R.drawable.btn_complete_lightblue);
        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        etPhonenum.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        etVerifyCode.addTextChangedListener(this);
        btnGetCode.setOnClickListener(this);

        //查看使用条款
        findViewById(R.id.txt_agreement).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
                startActivity(intent);
            }
        });
        chkAgreement = (CheckBox) findViewById(R.id.chk_agreement);
        // Tapping the label text toggles the checkbox, just as tapping the box does.
        findViewById(R.id.txt_agree).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chkAgreement.setChecked(!chkAgreement.isChecked());
            }
        });

        // The highlight goes on the surrounding layout, not the EditText, so the whole code row
        // changes background on focus.
        etVerifyCode.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    layout.setBackgroundResource(R.drawable.public_input_pre);
                } else {
                    layout.setBackgroundResource(R.drawable.public_input_nor);
                }
            }
        });

        ivClear.setOnClickListener(this);
        ivShowPassword.setOnClickListener(this);
        // Created once and reused: onComplete shows it and the verify callback hides it.
        mLoadingDialog = DialogFactory.getLoadingDialog(this, getResources().getString(R.string.hint_regist_enterprise), true, null);
    }

    private void initTimeCounter() {
        // 60000 ms total with a 1000 ms tick, so the button shows a seconds countdown for one
        // minute.
        time = new TimeCount(60000, 1000);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verification_title_name:
                onBackPressed();
                break;
            case R.id.iv_clear:
                clearText(v);
                break;
            case R.id.iv_show_password:
                showPassword();
                break;
            case R.id.btn_get_code:
                onGetCode();
                break;
            case R.id.btn_next:
                // With the agreement unchecked, a confirm dialog is shown; its confirm button runs
                // onComplete without checking the box, and cancel just closes it.
                if(!chkAgreement.isChecked()) {
                    Dialog dialog = DialogFactory.getConfirmDialog(this, "", "点击完成即表示你同意接受《使用条款和隐私政策》", "取消", "确定", null, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onComplete();
                        }
                    });
                    dialog.show();
                } else {
                    onComplete();
                }
                break;
        }
    }

    /**
     * Checks run in this order: network, empty phone, phone format, password length, Chinese
     * characters. The verify code is not checked here, because Next is only enabled once it is
     * non-empty.
     */
    private void onComplete() {
        phonenum = etPhonenum.getText().toString();
        password = etPassword.getText().toString();
        verifyCode = etVerifyCode.getText().toString();
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        }  else if (TextUtils.isEmpty(phonenum)) {
            Toast.makeText(mContext, R.string.phone_is_empty, Toast.LENGTH_SHORT).show();
        } else if (!Utility.checkPhoneNumber(phonenum)) {
            Toast.makeText(mContext, R.string.phone_is_illegal, Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            Toast.makeText(mContext, R.string.hint_password_too_short, Toast.LENGTH_SHORT).show();
        } else if(isContainChinese(password)) {
            Toast.makeText(mContext, R.string.chinese_is_not_allowed, Toast.LENGTH_SHORT).show();
        } else{
            verify(phonenum, verifyCode, password);
            mLoadingDialog.show();
        }
    }


    /**
     * Empty input needs no check of its own: an empty phone fails checkPhoneNumber, or get-code is
     * already unclickable.
     */
    private void onGetCode() {
        phonenum = etPhonenum.getText().toString();
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else if (!Utility.checkPhoneNumber(phonenum)) {
            Toast.makeText(mContext, R.string.phone_is_illegal, Toast.LENGTH_SHORT).show();
        } else {
            // 启动计时
            time.start();
            btnGetCode.setClickable(false);
            sendRequest();
        }
    }

    private void clearText(View v) {
        // Only the phone field is cleared; afterTextChanged then greys out both buttons.
        etPhonenum.setText("");
    }

    private void showPassword() {
        if(!isShow){
            // After each transformation change, the cursor is moved back to the end of the text.
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            isShow=true;
            etPassword.setSelection(etPassword.getText().length());
            ivShowPassword.setImageDrawable(getResources().getDrawable(R.drawable.eye_nm));
        }else{
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            isShow=false;
            etPassword.setSelection(etPassword.getText().length());
            ivShowPassword.setImageDrawable(getResources().getDrawable(R.drawable.eye_pre));
        }

    }

    private void hideDialog(Dialog dialog){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Matches one character in the range U+4E00 to U+9FA5; find() succeeds on any single match, so
     * "abc中123" counts as containing Chinese.
     */
    private static String regEx = "[\u4e00-\u9fa5]";
    private static Pattern pat = Pattern.compile(regEx);
    private boolean isContainChinese(String str) {
        Matcher matcher = pat.matcher(str);
        boolean flg = false;
        if (matcher.find())
        	flg = true;
        return flg;
    }

    /**
     * Sends phone, code and encrypted password to the "verify" request; a null result only hides
     * the loading dialog and shows no message.
     */
    public void verify(String phone,String verifyCode,String password) {
        VerifyTask mTask=new VerifyTask(new VerifyCallback() {

            @Override
            public void onVerify(String result) {
                if(result==null){
                    hideDialog(mLoadingDialog);
                    return;
                }

                JSONObject jsobj;
                try {
                    jsobj = new JSONObject(result);

                    // getInt and getString throw if a key is missing, which lands in the catch
                    // below and shows verify_failed.
                    status =jsobj.getInt("status");
                    msg=jsobj.getString("msg");

                    hideDialog(mLoadingDialog);
                    switch (status) {
                        case VERIFY_FAILED:
                            Toast.makeText(mContext, R.string.verify_failed, Toast.LENGTH_SHORT).show();
                            break;

                        case VERIFY_SUCCESS:
                            // data is only read on success; any value other than NEW_USER or
                            // INVITED_USER leads nowhere, and the dialog is already hidden.
                            int data=jsobj.getInt("data");
                            if(data==RegisterActivity.NEW_USER){
                                //是新用户,跳转到填写具体信息界面,并且将手机号,密码传递过去
                                Intent intent = new Intent(mContext, RegisterEnterpriseActivity.class);
                                // Both screens receive the password parameter as typed, not the
                                // encrypted form sent to the server.
                                intent.putExtra("password", password);
                                intent.putExtra("account", phone);
                                mContext.startActivity(intent);
                            }else if(data==RegisterActivity.INVITED_USER){
                                Toast.makeText(mContext, R.string.verify_success, Toast.LENGTH_SHORT).show();
                                //将手机号,密码传递过去
                                Intent intent = new Intent(mContext, RegisterLoginActivity.class);
                                intent.putExtra("password", password);
                                intent.putExtra("account", phone);
                                mContext.startActivity(intent);
                            }
                            break;

                        default:
                            // Any status other than 0 or 1 shows the server's own message text.
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    hideDialog(mLoadingDialog);
                    Toast.makeText(mContext, R.string.verify_failed, Toast.LENGTH_SHORT).show();
                    MyLogger.getLogger("all").e("", e);
                    MyLogger.getLogger("all").e("error msg:"+msg);
                }

            }

        });
        // Data must be set before execute, because the task sends it once it runs.
        mTask.setData(phone, verifyCode,DESEncrypt.encrypt(password));
        mTask.execute(URLHandler.getRequest("verify"));
    }

    /**
     * Reads the phonenum field, which onGetCode assigns just before calling this.
     */
    public void sendRequest(){
        GetVerificationCodeTask mTask=new GetVerificationCodeTask(new GetCodeCallback() {

            @Override
            public void onGetCode(String result) {
                JSONObject jsobj;
                try {
                    // A null or empty result is reported as a network error and stops here, before
                    // JSON parsing.
                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(getApplicationContext(), R.string.hint_network_error, Toast.LENGTH_SHORT).show();
                        MyLogger.getLogger().d("registeractivityz中GetVerificationCodeTask的result为null");
                        return;
                    }
                    jsobj = new JSONObject(result);

                    status =jsobj.getInt("status");
                    msg=jsobj.getString("msg");
                    // Statuses other than 0, 1 and 2 produce no toast.
                    switch (status) {
                        case SEND_SUCCESS:
                            Toast.makeText(getApplicationContext(), R.string.tip_send_sms, Toast.LENGTH_SHORT).show();
                            break;
                        case SEND_FAILED:
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case ALREADY_REGIST:
                            Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    MyLogger.getLogger("all").e("error msg:" + msg);
                }
            }

        });

        mTask.setData(phonenum);
        mTask.execute(URLHandler.getRequest("getVerify"));
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (!TextUtils.isEmpty(etPhonenum.getText().toString())) {
            // 获取验证码按钮可以点击
            if (!isLoading) {
                btnGetCode.setClickable(true);
                btnGetCode.setTextColor(getResources().getColor(R.color.cor4));
            }

            // Next needs all three fields non-empty; the agreement checkbox is handled later, in
            // the btn_next click.
            if (!TextUtils.isEmpty(etPassword.getText().toString()) && !TextUtils.isEmpty(etVerifyCode.getText().toString())) {
                // 下一步按钮可以点击
                btnNext.setEnabled(true);
                btnNext.setBackgroundResource(R.drawable.btn_complete);
            } else {
                // 下一步按钮不可以点击
                btnNext.setEnabled(false);
                btnNext.setBackgroundResource(R.drawable.btn_complete_lightblue);
            }
        } else {
            // 获取验证码按钮是灰色，且不可以点击
            btnGetCode.setClickable(false);
            btnGetCode.setTextColor(getResources().getColor(R.color.cor5));

            // 下一步按钮是灰色，不可以点击
            btnNext.setEnabled(false);
            btnNext.setBackgroundResource(R.drawable.btn_complete_lightblue);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Inner class, so it can reach the activity's button and isLoading directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // When the countdown ends, get-code is re-enabled whatever text the phone field holds.
            btnGetCode.setText("重新发送");
            btnGetCode.setTextColor(getResources().getColor(R.color.cor4));
            btnGetCode.setClickable(true);
            isLoading = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示剩余秒数
            // Integer division drops the remainder, so 45500 ms left shows 45.
            btnGetCode.setText("重新发送（" + millisUntilFinished / 1000 + "）");
            btnGetCode.setTextColor(getResources().getColor(R.color.cor5));
            isLoading = true;
        }
    }

}
