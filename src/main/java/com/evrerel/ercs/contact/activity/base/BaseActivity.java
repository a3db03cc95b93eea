/*
 * Base activity that gives each screen a shared status overlay (a loading spinner or a retry
 * prompt) and a blocking progress dialog, and keeps itself registered as a contact observer for
 * its whole lifetime. A subclass sets a layout that contains base_view, calls initViews, and then
 * drives the screen through setViewType. setViewType moves to the UI thread and sends BASE types
 * to the overlay and OPERATE_RESULT types to the dialog. onCreate attaches to the message manager,
 * and onDestroy dismisses any dialog and detaches again. The retry button calls retry, which
 * subclasses can override.
 */
package com.evrerel.ercs.contact.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.core.messagemgr.MessageID;
import com.evrerel.ercs.core.messagemgr.MessageManager;
import com.evrerel.ercs.core.observers.IContactObserver;
import com.evrerel.ercs.util.MyLogger;

/**
 * 功能的基类
 */
public abstract class BaseActivity extends Activity implements IContactObserver, View.OnClickListener {

    private static final MyLogger logger = MyLogger.getLogger(BaseActivity.class.getSimpleName());
    protected Context mContext;

    protected TextView mRetryText;

    protected View mBaseView;
    protected View mLoadingLayout;
    protected ProgressBar progressBar;
    private Animation ani;

    protected View mRetryLayout;
    protected ImageButton mRetryBtn;

    private ProgressDialog progressDialog;

    /**
     * Written by setViewType on the calling thread before the UI work is posted; nothing in this
     * class reads it back.
     */
    private BaseView.ViewType currViewType;

    protected View mTitleBar;

    protected ContactsUtil contactsUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Paired with the detach in onDestroy, so the activity receives contact notifications from
        // creation until destruction.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_CONTACT, this);
    }

    /**
     * Must be called after setContentView with a layout containing base_view, because every later
     * lookup is made inside that view; a missing id fails here with a null pointer.
     */
    protected void initViews() {

        mBaseView = findViewById(R.id.base_view);
        // Setting a listener makes the overlay clickable, so while it is shown it takes touches
        // meant for views beneath it; the base onClick ignores them.
        mBaseView.setOnClickListener(this);

        mLoadingLayout = mBaseView.findViewById(R.id.loading_layout);
        progressBar = (ProgressBar) mBaseView
                .findViewById(R.id.loading_pb);
        ani  = AnimationUtils.loadAnimation(mContext, R.anim.loading_ani);

        // The loading animation starts here and again when setBaseView receives LOADING; it is
        // cleared only when setBaseView receives NONE.
        progressBar.startAnimation(ani);

        mRetryLayout = mBaseView.findViewById(R.id.retry_layout);

        mRetryBtn = (ImageButton) mBaseView.findViewById(R.id.retry_btn);
        mRetryBtn.setOnClickListener(retryListener);

        mRetryText = (TextView) mBaseView.findViewById(R.id.retry_text);

    }

    public void onBack(View v){
        finish();
    }

    /**
     * 函数功能说明 : 设置显示哪一种类型的View
     * 参数说明 @param flag ViewFlag值
     * 参数说明 @param type ViewType值
     *
     * @return void
     */
    protected void setViewType(final BaseView.ViewFlag flag, final BaseView.ViewType type) {
        // The type is recorded at once on the caller's thread while the view change is posted to
        // the UI thread, so this method may be called from background work.
        currViewType = type;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LOAD_MORE matches neither branch and changes nothing on screen.
                if (type == BaseView.ViewType.BASE) {
                    setBaseView(flag);
                } else if (type == BaseView.ViewType.OPERATE_RESULT) {
                    setOperateView(flag);
                }
            }
        });
    }

    /**
     * 函数功能说明 : 根据 flag设置主体View状态
     */
    private void setBaseView(BaseView.ViewFlag flag) {
        if (flag == BaseView.ViewFlag.LOADING) {//显示loading状态
            progressBar.startAnimation(ani);
            mBaseView.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            mRetryLayout.setVisibility(View.GONE);
        } else if (flag == BaseView.ViewFlag.TRY) {//显示重试状态
            mBaseView.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            mRetryLayout.setVisibility(View.VISIBLE);
        } else if (flag == BaseView.ViewFlag.NONE) {
            // NONE hides the whole overlay but leaves the inner layouts as they were, which is why
            // LOADING and TRY each set both inner layouts explicitly.
            progressBar.clearAnimation();
            mBaseView.setVisibility(View.GONE);
        }
    }

    /**
     * 函数功能说明 : 按钮重试
     */
    public void retry() {
        // Only sets the retry message text; nothing is reloaded here.
        mRetryText.setText("暂无数据，请单击重试");
    }

    private void setOperateView(BaseView.ViewFlag flag) {
        if (flag == BaseView.ViewFlag.LOADING) {
            // Any earlier dialog is dismissed first, so repeated LOADING calls keep a single
            // dialog on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(mContext, null, "正在处理请求");
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        progressDialog.dismiss();
                    }
                    // Returning true for every key marks it handled, so back dismisses the dialog
                    // and all other keys are swallowed.
                    return true;
                }
            });
        } else if (flag == BaseView.ViewFlag.TRY) {
            // TRY and NONE both only dismiss; the field keeps the dismissed dialog until the next
            // LOADING replaces it.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else if (flag == BaseView.ViewFlag.NONE) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * 函数功能说明 : 按钮重试
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retry();
        }
    };


    @Override
    protected void onDestroy() {
        // Dismissed before the activity is torn down so the dialog does not outlive its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_CONTACT, this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * 函数功能说明 : 绑定各种监听事件
     *
     * @return void
     */
    protected void bindListener(){

    }

    /**
     * 函数功能说明 : 初始化联系人工具
     *
     * @return void
     */
    protected void bindData() {
        contactsUtil = ContactsUtil.getInstance(this);
    }

}
