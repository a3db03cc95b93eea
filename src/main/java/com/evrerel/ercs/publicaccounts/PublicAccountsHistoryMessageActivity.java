/*
 * Lists a public account's earlier messages, including voice messages that can be downloaded and
 * played. The account comes from the Parcelable detailItem extra. Each onStart registers for the
 * pre-message tag and requests the history, and loadDataCompleted converts the reply into
 * mMessageList, the list that backs ChatAdapter. FilePool download callbacks update the adapter's
 * audio state and post to mHandler, which refreshes the list and reports failures with a toast.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.publicaccounts.data.CommonPMessage;
import com.evrerel.ercs.util.FilePool;
import com.evrerel.ercs.util.IMTalkVoiceManager;
import com.evrerel.ercs.util.MyLogger;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PublicAccountsHistoryMessageActivity extends Activity implements PublicAccountCallback, View.OnClickListener {

    private PublicAccountsDetailEntity mDetailItem;
    /**
     * Belongs to this instance and is created in onCreate.
     */
    private ChatAdapter mAdapter;
    private View mBackView;
    private ListView mListView;
    private IMTalkVoiceManager mIMTalkVoiceManager;
    private FilePool mFilePool;

    private View mNoHisMsgView;
    /**
     * Holds the raw server reply before conversion.
     */
    private LinkedList<MsgContentEntity> mDataList = null;
    /**
     * The adapter is built over this same instance, so it is changed in place and
     * notifyDataSetChanged is called after each change.
     */
    private LinkedList<CommonPMessage> mMessageList = new LinkedList<CommonPMessage>();
    private IPublicAccountAPI mApi = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String mPaId;
    /**
     * These are the what codes of messages posted to mHandler.
     */
    private final int SUCCESS = 0;
    private final int PROGRESS = 1;
    private final int FAILED = 2;
    private VoiceRecorder voiceRecorder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mApi = PublicAccountAPIFactory.getInstance().getAPI();
        Intent intent = getIntent();
        // getExtras is dereferenced directly, so the intent must carry detailItem, as the details
        // screen supplies it.
        mDetailItem = (PublicAccountsDetailEntity) intent.getExtras().getParcelable("detailItem");
        mPaId = mDetailItem.getPa_uuid();
        setContentView(R.layout.activity_public_accounts_history);
        mBackView = findViewById(R.id.tv_history_back);
        mBackView.setOnClickListener(this);
        mNoHisMsgView = findViewById(R.id.public_accounts_no_history_msg_tv);
        mFilePool = new FilePool(this);
        // Each callback updates the adapter state first, then posts a message so mHandler redraws
        // the list.
        mFilePool.setListener(new FilePool.FileLoadListener() {

            @Override
            public void onFileLoaded(String localPathVoice, String localPath) {
                // The playable state and local path are set before the redraw, so the refreshed
                // row can play the downloaded file.
                mAdapter.setAudioFileState(PublicAccountsChatActivity.AudioFileState.Toplay);
                mAdapter.setAudioPath(localPath);
                Message msg = new Message();
                msg.what = SUCCESS;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFileLoadProgress(long size, long maxSize) {
            }

            @Override
            public void onFileLoadFailed(String localFile) {
                // A failed download puts the row back in the Downloaded state before the failure
                // toast.
                mAdapter.setAudioFileState(PublicAccountsChatActivity.AudioFileState.Downloaded);
                Message msg = new Message();
                msg.what = FAILED;
                mHandler.sendMessage(msg);
            }

        });
        voiceRecorder = new VoiceRecorder(this,null);
        // The adapter shares this screen's FilePool and VoiceRecorder.
        mAdapter = new ChatAdapter(this, mDetailItem, mMessageList, mFilePool,voiceRecorder);
        mListView = (ListView) findViewById(R.id.public_accounts_history_msg_lv);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering and requesting on every start means that returning to this screen fetches
        // the history again.
        DispatchController.getInstance().register(TAG_GET_PRE_MESSAGE, this);
        getHistoryMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback state is static on VoiceRecorder, so any voice that is playing is stopped when
        // this screen leaves the foreground.
        if (VoiceRecorder.isPlaying && VoiceRecorder.currentPlayListener != null) {
            VoiceRecorder.currentPlayListener.stopPlayVoice();
        }
        UEProbAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        DispatchController.getInstance().unregister(TAG_GET_PRE_MESSAGE, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void getHistoryMessage() {
        int order = 1;
        int number = 10;
        // The reply arrives as TAG_GET_PRE_MESSAGE in loadDataCompleted.
        mApi.getPreMessage(mPaId, "", order, number);
    }

    @Override
    public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
    	MyLogger.getLogger(PublicAccountsHistoryMessageActivity.class.getName()).d("PaHistoryMsg resCode:"+resCode);
        // As on the details screen, key ends as the last key iterated, or 0 for an empty map.
        int key = 0;
        Iterator<Map.Entry<Integer, Object>> ite = map.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<Integer, Object> entry = ite.next();
            Object obj = entry.getKey();
            key = Integer.parseInt(String.valueOf(obj));
        }
        if (resCode == CODE_SUCCESS) {
            switch (key) {
                case TAG_GET_PRE_MESSAGE:
                case TAG_GET_PRE_MESSAGE_ACCOUNT: {
                    Object obj = map.get(TAG_GET_PRE_MESSAGE);
                    if (obj != null) {

                        mDataList = (LinkedList<MsgContentEntity>) obj;
                        // The list is cleared only when the reply has messages. An empty reply
                        // keeps whatever is already shown, and a non-empty one is cleared before
                        // the conversion refills it.
                        if (mDataList != null && mDataList.size() > 0) {
                        	 mMessageList.clear();
                        }
                        PublicAccountsUtils.getInstance(this).convertPMsgList2CMsgList(mMessageList, mDataList);

                        // The list shows when there are messages; otherwise the no-history text
                        // replaces it.
                        if (mMessageList != null && mMessageList.size() > 0) {
                            mListView.setVisibility(View.VISIBLE);
                            mNoHisMsgView.setVisibility(View.GONE);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mListView.setVisibility(View.GONE);
                            mNoHisMsgView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            }
        } else {

            // On failure only TAG_GET_PRE_MESSAGE switches to the no-history text, with no toast;
            // other keys are ignored.
            switch (key) {
                case TAG_GET_PRE_MESSAGE:
                    mListView.setVisibility(View.GONE);
                    mNoHisMsgView.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.tv_history_back:
                onBackPressed();
                break;
        }

    }

    /**
     * Built with the no-arg Handler constructor when the activity is created, so it handles
     * messages on that thread's looper. Every message refreshes the adapter, and only FAILED also
     * shows a toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();

            }
            switch (msg.what) {
                case SUCCESS:
                    break;
                case FAILED:
                    Toast.makeText(PublicAccountsHistoryMessageActivity.this, R.string.str_fail_to_download_file, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
