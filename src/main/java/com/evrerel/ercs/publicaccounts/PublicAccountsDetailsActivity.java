/*
 * Shows one public account's profile and lets the user follow or unfollow it, switch message
 * notifications, and open its history, chat or complaint screens. onCreate shows a cached detail
 * from the DAO at once if there is one, otherwise a progress bar, and in both cases asks the
 * server for a fresh detail. Server replies come back through loadDataCompleted, which is
 * registered with the dispatcher for four tags between onStart and onStop. Following chains two
 * requests: the addSubscribe reply stores the subscription and asks for menu info, and the
 * menu-info reply flips the screen to the followed state and builds the settings popup.
 * mDetailItem and mIsFollowed are the state these steps share.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PublicAccountsDetailsActivity extends Activity implements PublicAccountCallback, View.OnClickListener {
    private Context mContext;
    private TextView mNameView;
    private TextView mDescriptionView;
    private Button mFollowBtn;
    /**
     * Decides what the follow button does and which result the back paths set. It is set from
     * subscribestatus in initView and from the subscribe and cancel replies.
     */
    private boolean mIsFollowed = false;
    private View mContentArea;
    private ProgressBar mProgressBar;
    private View mBackBtn;

    private String mPaUuid;
    /**
     * The entity on screen. It comes from the DAO cache first and is replaced by each server
     * detail reply. It stays null until one of those arrives, and the subscribe and cancel replies
     * dereference it.
     */
    private PublicAccountsDetailEntity mDetailItem;
    private ImageView mIconView;
    private View mLookoverMsg, mAcceptMsg;
    private View mLookoverHistoryMsg;
    private IPublicAccountAPI mApi;
    /**
     * Produces the current-time timestamp passed with the detail and menu-info requests.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    private Switch mSwitch;
    private PublicAccountsDAO dao;

    private PopupWindow mSetMenu;
    private static final int IS_SUBSCRIBE = 1;//已订阅
    private static final int NOT_SUBSCRIBE = 0;//未订阅
    private MenuInfoEntity mMenuInfoEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = PublicAccountAPIFactory.getInstance().getAPI();
        dao = DaoFactory.getPublicAccountsDAO(this);

        mContext = this.getApplicationContext();

        // This is the same extra name the screen uses when it opens the chat activity.
        mPaUuid = getIntent().getStringExtra("pa_uuid");

        setContentView(R.layout.activity_public_accounts_details);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_download);
        mContentArea = findViewById(R.id.sv_content_area);
        mBackBtn = findViewById(R.id.tv_detail_back);
        mBackBtn.setOnClickListener(this);
        // A cached entity lets the profile show before the network replies.
        mDetailItem = dao.getPContactDetail(mPaUuid);
        if (mDetailItem != null) {
            mProgressBar.setVisibility(View.GONE);
            mContentArea.setVisibility(View.VISIBLE);
            initView(mDetailItem);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mContentArea.setVisibility(View.GONE);
        }
        // The request is sent even when a cached entity was shown, so the cached view is refreshed
        // by the reply.
        getPContactsDetailFromServer(mPaUuid);

    }

    /**
     * Binds the entity to the views and attaches every listener. It can run twice, once for the
     * cached entity and once for the server reply, and each run looks up the views and replaces
     * the listeners again. A status other than 0 or 1 leaves mIsFollowed as it was.
     */
    private void initView(final PublicAccountsDetailEntity detailItem) {

        int status = detailItem.getSubscribestatus();
        if (status == NOT_SUBSCRIBE) { // 未关注
            mIsFollowed = false;
        } else if (status == IS_SUBSCRIBE) { // 已关注
            mIsFollowed = true;
        }

        mIconView = (ImageView) findViewById(R.id.public_accounts_details_icon_iv);
        mNameView = (TextView) findViewById(R.id.public_accounts_details_name_tv);
        mDescriptionView = (TextView) findViewById(R.id.public_accounts_details_description_tv);
        mFollowBtn = (Button) findViewById(R.id.public_accounts_details_attention_btn);
        mFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsFollowed) {
                    // The unfollow path sends the cancel request and deletes the local detail
                    // without waiting for the reply. It then returns to the contact list, clearing
                    // the screens above it, and finishes.
                    unfollowPubAccount(detailItem.getPa_uuid());
                    dao.deletePContactDetail(detailItem.getPa_uuid());
                    Intent intent = new Intent();
                    intent.setClass(mContext, PublicAccountsContactListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Checking the switch fires its listener and writes notify 1 to the DAO before
                    // the follow request goes out. The button and rows change only when the later
                    // menu-info reply arrives.
                    mSwitch.setChecked(true);
                    followPubAccount(detailItem.getPa_uuid());
                }
            }
        });
        mLookoverMsg = findViewById(R.id.public_accounts_look_over_msg_rl);

        mAcceptMsg = findViewById(R.id.public_accounts_accept_msg_rl);
        mLookoverHistoryMsg = findViewById(R.id.public_accounts_look_over_history_msg_rl);

        ImageManager.from(mContext).displayImage(mIconView, detailItem.getLogo(), -1);
        mSwitch = (Switch) findViewById(R.id.switch_new_msg_notify_receive);

        // The notify flag is read from the mDetailItem field, which both callers set to the same
        // entity as detailItem, and any nonzero value counts as on. On a second run the listener
        // from the first run is still attached, so a state change here also writes to the DAO.
        if (mDetailItem.getNotify() != 0) {
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
        }

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the local DAO row keyed by mPaUuid is updated; no server request is made
                // here.
                if (isChecked) {
                    dao.updateNotify(mPaUuid, 1);
                } else {
                    dao.updateNotify(mPaUuid, 0);
                }
            }
        });

        mNameView.setText(detailItem.getName());
        mDescriptionView.setText(detailItem.getIntro());

        // The message rows are only reachable while followed, and the button then offers to
        // cancel.
        if (mIsFollowed) {
            mLookoverMsg.setVisibility(View.VISIBLE);
            mAcceptMsg.setVisibility(View.VISIBLE);
            mFollowBtn.setText(R.string.public_accounts_disable_focus);
            mFollowBtn.setBackgroundResource(R.drawable.btn_red);
        } else {
            mLookoverMsg.setVisibility(View.GONE);
            mAcceptMsg.setVisibility(View.GONE);
            mFollowBtn.setText(R.string.public_accounts_focus);
            mFollowBtn.setBackgroundResource(R.drawable.btn_blue);
        }


        mLookoverHistoryMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PublicAccountsHistoryMessageActivity.class);
                // The whole entity travels as an extra; the history screen reads it back as a
                // Parcelable and depends on it being present.
                intent.putExtra("detailItem", detailItem);
                startActivity(intent);
            }
        });

        mLookoverMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PublicAccountsChatActivity.class);
                intent.putExtra("pa_uuid", detailItem.getPa_uuid());
                // The chat screen is opened with CLEAR_TOP and this screen finishes, so back from
                // chat does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void getPContactsDetailFromServer(String uuid) {
        Date date = new Date();
        sdf.format(date);
        // The reply arrives later in loadDataCompleted under TAG_GET_PUBLIC_DETAIL.
        String updateTime = sdf.format(date);

        mApi.getPublicDetail(uuid, updateTime);
    }


    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // request types answered in loadDataCompleted
        DispatchController.getInstance().register(TAG_ADD_SUBSCRIBE, this);
        DispatchController.getInstance().register(TAG_CANCEL_SUBSCRIBE, this);
        DispatchController.getInstance().register(TAG_GET_PUBLIC_DETAIL, this);
        DispatchController.getInstance().register(TAG_GET_PUBLIC_MENU_INFO, this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // These calls mirror the registrations in onStart, so no dispatcher callbacks reach a
        // stopped screen.
        DispatchController.getInstance().unregister(TAG_ADD_SUBSCRIBE, this);
        DispatchController.getInstance().unregister(TAG_CANCEL_SUBSCRIBE, this);
        DispatchController.getInstance().unregister(TAG_GET_PUBLIC_DETAIL, this);
        DispatchController.getInstance().unregister(TAG_GET_PUBLIC_MENU_INFO, this);
    }


    /**
     * Builds the settings dropdown and gives the settings button its click listener. It runs on
     * every menu-info reply, and each run replaces mSetMenu with a new popup.
     */
    private void initPopupWindow(final String uuid) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // 引入窗口配置文件
        final View popupwindow = inflater.inflate(R.layout.public_accounts_set_menu_layout, null, false);
        getWindowManager().getDefaultDisplay().getHeight();
        // The width is a third of the display plus 50 px; a 1080 px wide display gives 360 + 50 =
        // 410.
        int w = getWindowManager().getDefaultDisplay().getWidth();
        // 创建PopupWindow对象
        mSetMenu = new PopupWindow(this);
        mSetMenu.setContentView(popupwindow);
        // 设置弹窗的宽度和高度
        mSetMenu.setWidth(w / 3 + 50);
        mSetMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹窗可以点击
        mSetMenu.setFocusable(true);
        // 必须设置空的背景图片，点击外边可消失
        ColorDrawable dw = new ColorDrawable(0x00);
        mSetMenu.setBackgroundDrawable(dw);
        // 为弹窗的部分View添加点击事件
        popupwindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lifted above the content view's top edge dismisses the popup. Returning
                // true makes the content consume every touch, including touches that do not
                // dismiss.
                int height = popupwindow.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        // 销毁弹出框
                        mSetMenu.dismiss();
                    }
                }
                return true;
            }
        });

        // the set button opens the menu; nothing else showed it
        findViewById(R.id.public_accounts_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetMenu.showAsDropDown(v);
            }
        });

        TextView complain_tv = (TextView) popupwindow.findViewById(R.id.set_complain_tv);

        complain_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the complaint screen opens with the account uuid,
                // and this screen finishes.
                mSetMenu.dismiss();
                Intent intent = new Intent();
                intent.setClass(PublicAccountsDetailsActivity.this, PublicAccountsComplainActivity.class);
                intent.putExtra("uuid", uuid);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Wraps the single uuid in a one-element request list. The reply comes back as
     * TAG_ADD_SUBSCRIBE in loadDataCompleted.
     */
    void followPubAccount(String uuid) {
        LinkedList<PublicAccountReqEntity> list = new LinkedList<PublicAccountReqEntity>();
        PublicAccountReqEntity entity = new PublicAccountReqEntity();
        entity.setPa_uuid(uuid);
        list.add(entity);

        mApi.addSubscribe(1, list);
    }

    /**
     * Uses the same one-element list shape as followPubAccount. The reply comes back as
     * TAG_CANCEL_SUBSCRIBE.
     */
    void unfollowPubAccount(String uuid) {
        LinkedList<PublicAccountReqEntity> list = new LinkedList<PublicAccountReqEntity>();
        PublicAccountReqEntity entity = new PublicAccountReqEntity();
        entity.setPa_uuid(uuid);
        list.add(entity);

        mApi.cancelSubscribe(1, list);
    }

    /**
     * The reply is handled under the menu-info tags, which finish the follow flow.
     */
    private void getMenuInfo(String uuid) {
        Date date = new Date();
        sdf.format(date);
        String menutimestamp = sdf.format(date);
        mApi.getPublicMenuInfo(uuid, menutimestamp);
    }

    /**
     * Dispatcher callback for every registered tag. The loop leaves key as the last key iterated,
     * which for a one-entry map is its tag; for an empty map key stays 0.
     */
    @Override
    public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
        int key = 0;

        Iterator<Map.Entry<Integer, Object>> ite = map.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<Integer, Object> entry = ite.next();
            Object obj = entry.getKey();
            key = Integer.parseInt(String.valueOf(obj));
        }

        if (resCode == CODE_SUCCESS) {
            switch (key) {
                case TAG_GET_PUBLIC_DETAIL: {
                    Object item = map.get(TAG_GET_PUBLIC_DETAIL);
                    if (item != null) {
                        // Keeps the user's local notify choice across server refreshes. For
                        // example, a cached notify of 0 stays 0 after the reply; with no cached
                        // entity it defaults to 1.
                        int i = mDetailItem != null ? mDetailItem.getNotify() : 1;
                        mDetailItem = (PublicAccountsDetailEntity) item;
                        mDetailItem.setNotify(i);
                        mProgressBar.setVisibility(View.GONE);
                        mContentArea.setVisibility(View.VISIBLE);
                        initView(mDetailItem);
                        // Only subscribed accounts are written to the DAO cache; an unfollowed
                        // account's detail is shown but not stored.
                        if (mDetailItem.getSubscribestatus() == IS_SUBSCRIBE) {
                            dao.updateOrInsertPContactDetail(mDetailItem);
                        }

                    }
                }
                break;
                case TAG_ADD_SUBSCRIBE:
                case TAG_ADD_SUBSCRIBE_ACCOUNT: {
                    // The subscription is marked locally with notify on, then menu info is
                    // requested. The screen's followed state waits for that second reply.
                    mDetailItem.setSubscribestatus(IS_SUBSCRIBE);
                    mDetailItem.setNotify(1);
                    dao.updatePContactDetail(mDetailItem);
                    getMenuInfo(mDetailItem.getPa_uuid());
                }
                break;
                case TAG_CANCEL_SUBSCRIBE:
                case TAG_CANCEL_SUBSCRIBE_ACCOUNT:
                    // Resets the screen to the unfollowed state and removes the local detail for
                    // this uuid.
                    mLookoverMsg.setVisibility(View.GONE);
                    mAcceptMsg.setVisibility(View.GONE);
                    mFollowBtn.setText(R.string.public_accounts_focus);
                    mFollowBtn.setBackgroundResource(R.drawable.btn_green);
                    mIsFollowed = false;
                    dao.deletePContactDetail(mDetailItem.getPa_uuid());
                    break;
                case TAG_GET_PUBLIC_MENU_INFO:
                case TAG_GET_PUBLIC_MENU_STRING:
                case TAG_GET_PUBLIC_MENU_ACCOUNT: {
                    // Completes the follow flow by showing the message rows and the cancel button,
                    // building the settings popup, and storing the menu entity under the account
                    // uuid.
                    mLookoverMsg.setVisibility(View.VISIBLE);
                    mAcceptMsg.setVisibility(View.VISIBLE);
                    mFollowBtn.setText(R.string.public_accounts_disable_focus);
                    mFollowBtn.setBackgroundResource(R.drawable.btn_red);
                    mIsFollowed = true;
                    initPopupWindow(mDetailItem.getPa_uuid());

                    Object item = map.get(TAG_GET_PUBLIC_MENU_INFO);
                    mMenuInfoEntity = (MenuInfoEntity) item;

                    dao.updateOrInsertPMenuEntity(mDetailItem.getPa_uuid(), mMenuInfoEntity);

                }
                break;
            }
        } else {
            // Any non-success code, whatever the tag, ends here with the same generic toast.
            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_detail_back:
                if (mIsFollowed == false) {
                    // result code telling the caller the account is not followed
                    setResult(PublicAccountsChatActivity.PUBLIC_ACCOUNT_CANCEL_SUCCESS);
                }
                // onBackPressed applies the same result rule and then finishes through the
                // framework.
                onBackPressed();
                break;
        }
    }

    /**
     * Both the back arrow and the system back key end here, so the not-followed result is set on
     * either path.
     */
    @Override
    public void onBackPressed() {
        if (mIsFollowed == false) {
            setResult(PublicAccountsChatActivity.PUBLIC_ACCOUNT_CANCEL_SUCCESS);
        }
        super.onBackPressed();
    }
}
