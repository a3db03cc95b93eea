/*
 * Lets the user write a complaint of up to 280 characters about one public account and send it
 * through the public-account API. The account comes from the "uuid" intent extra. publishComplain
 * rejects blank text and uses mIsPublishing to stop repeat sends while a request is pending, then
 * shows the progress view and calls complainPublic. The reply arrives asynchronously in
 * loadDataCompleted, which is registered with DispatchController only between onStart and onStop.
 * On success the screen closes after a short delay; on failure the button is enabled again for a
 * retry.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PublicAccountsComplainActivity extends Activity implements PublicAccountCallback {

    private EditText mViewComment;

    private TextView mViewInputHint;

    /**
     * Upper bound on the comment length; afterTextChanged trims any longer input back to this many
     * characters.
     */
    private final int MAX_INPUT_LENGTH = 280;//max characters

    private Button mPublishButton;

    private View mProgressView;

    private Button mBackBtn;

    private IPublicAccountAPI mApi = null;

    private String mPaUuid;

    /**
     * Set when a request is sent and cleared only on a failed result, so extra taps cannot send
     * the complaint twice; on success the activity finishes instead.
     */
    private boolean mIsPublishing = false;//if publishing now

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = PublicAccountAPIFactory.getInstance().getAPI();
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // getExtras() is null when the intent carries no extras, so the caller must supply "uuid";
        // the value is passed unchanged to complainPublic.
        mPaUuid = b.getString("uuid");


        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_public_accounts_complain);
        mProgressView = findViewById(R.id.include_layout_loading);
        ((TextView) mProgressView.findViewById(R.id.hint_text)).setText("send to server!!!");

        mViewComment = (EditText) findViewById(R.id.et_comment);
        mViewInputHint = (TextView) findViewById(R.id.tv_input_hint);
        // The hint is formatted with the current character count, which is 0 for the empty field.
        mViewInputHint.setText(String.format(getString(R.string.topic_hint_how_many_more_you_can_input), 0));
        mViewComment.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard so it opens with focus already in the comment field.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        mViewComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on every edit, so the hint follows s.length(), for example 12 after
                // twelve characters are typed or pasted.
                String hint = String.format(getString(R.string.topic_hint_how_many_more_you_can_input), s.length());
                mViewInputHint.setText(hint);
                int inputMore = MAX_INPUT_LENGTH - s.length();
                // True only when the text exceeds MAX_INPUT_LENGTH: pasting 300 characters gives
                // inputMore -20 and deletes characters 280 to 299, while exactly 280 characters
                // leaves the text unchanged.
                if (inputMore <= 0 && inputMore != 0) {
                    s.delete(MAX_INPUT_LENGTH, s.length());
                    // Any re-entry into this watcher after the trim sees a length of 280 and skips
                    // this branch; the selection is then moved to the end of the trimmed text.
                    mViewComment.setText(s);
                    mViewComment.setSelection(mViewComment.getText().length());
                }
            }
        });

        mPublishButton = (Button) this.findViewById(R.id.btn_publish);
        mPublishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                publishComplain();
            }
        });


        mBackBtn = (Button) this.findViewById(R.id.public_accounts_back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so this callback is registered only while the activity
        // is started.
        DispatchController.getInstance().register(TAG_COMPLAIN_PUBLIC, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DispatchController.getInstance().unregister(TAG_COMPLAIN_PUBLIC, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void publishComplain() {
        // Whitespace-only input counts as empty; the same trimmed text is what complainPublic
        // receives.
        if (TextUtils.isEmpty(mViewComment.getEditableText().toString().trim())) {
            Toast.makeText(this, "can not be empty!!!!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mIsPublishing) {
            mIsPublishing = true;
            mPublishButton.setEnabled(false);
            //清除输入框的焦点
            mViewComment.clearFocus();

            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mViewComment.getWindowToken(), 0);

            mProgressView.setVisibility(View.VISIBLE);//show progress
            mApi.complainPublic(mPaUuid, mViewComment.getEditableText().toString().trim());
        }

    }


    /**
     * Receives the result of complainPublic; resCode picks the branch, and map holds the reply
     * under the request tag.
     */
    @Override
    public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {

        Iterator<Map.Entry<Integer, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Object> entry = it.next();
            Object key = entry.getKey();
            int action = Integer.parseInt(String.valueOf(key));
        }

        mProgressView.setVisibility(View.GONE);//hide progress

        // On success, the 800 ms delay posted on the progress view lets the toast appear before
        // finish(); publishing stays disabled until the activity closes.
        if (resCode == CODE_SUCCESS) {
            Toast.makeText(this, "complain success!!!", Toast.LENGTH_LONG).show();
            mProgressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 800);
        } else {
            Object object = map.get(TAG_COMPLAIN_PUBLIC);
            long temp = Long.valueOf(String.valueOf(object));
            mIsPublishing = false;
            // On failure, clearing the flag and re-enabling the button let the user retry with the
            // text still in the field.
            mPublishButton.setEnabled(true);
            Toast.makeText(this, "complain failed!!!", Toast.LENGTH_LONG).show();
        }
    }
}
