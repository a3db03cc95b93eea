/*
 * Shows the screen of a running teleconference and passes the user's actions on to the
 * TeleConferenceManager singleton. The activity registers itself as the manager's listener in init
 * and unregisters in onRelease and onDestroy. Member and time updates are posted through a Handler
 * to the thread that created the activity. The add, kick and recall requests each set a flag that
 * blocks a repeat until the matching result callback clears it. onViewChange runs on every resume
 * and when the manager calls it, and it picks one of three outcomes: a waiting view with pulsing
 * waves and a looping tone, the normal member grid, or closing the screen.
 */
package com.evrerel.ercs.teleconference.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.android.internal.telephony.ITelephony;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.teleconference.ConferenceRequestStatus;
import com.evrerel.ercs.teleconference.ConferenceStatus;
import com.evrerel.ercs.teleconference.IConferenceListener;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.teleconference.adapter.ConferenceMemberAdapter;
import com.evrerel.ercs.teleconference.adapter.ICoferenceGridViewCallBack;
import com.evrerel.ercs.teleconference.bean.ParticipantInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.ExpandableHeightGridView;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click handler for the item panel and as the manager's IConferenceListener, so it
 * receives member, time, status and request-result callbacks.
 */
public class TeleConferenceActivity extends Activity implements View.OnClickListener, IConferenceListener {
    public static final String TAG = "TeleConferenceActivity";
    public static final String IS_SHOW_LOADING_VIEW = "is_show_loading_view";
    public static final String CONFERENCE_CONTACT_LIST = "conference_contact_list";

    private Context context;
    private ExpandableHeightGridView mGridView;
    private ConferenceMemberAdapter mGridViewAdapter;
    private LayoutInflater inflater;

    private RelativeLayout contentLayout;
    private TextView timeTextView;
    private TextView hostTextView;
    private RoundImageView myAvatar;

    private ImageView mute;
    private ImageView speak;

    private ContactInfo host;
    private List<ContactInfo> participantList;

    private MediaPlayer mMediaPlayer;
    private Vibrator vibrator;
    private AudioManager mAudioManager;

    private ImageView wave1, wave2, wave3;
    private RelativeLayout itemView;
    private RelativeLayout loadingView;

    /**
     * Created with the activity, so it runs on the main thread. What 0 reloads the member copy and
     * rebinds the grid. What 1 carries the elapsed-time string in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //群成员更新
                    loadData();
                    loadParticipantsView();
                    break;
                case 1:
                    String currentTime = (String) msg.obj;
                    timeTextView.setText(currentTime);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Cleared in onActivityResult once an add request has been sent, and set again in onAdd. Until
     * the result arrives, the add tile only shows a "please wait" toast.
     */
    private boolean isAddContactEnable = true;
    private ICoferenceGridViewCallBack gridViewCallback = new ICoferenceGridViewCallBack() {

        @Override
        public void onAddContact() {
            if (!isAddContactEnable) {
                Toast.makeText(context, "正在等待请求结果，请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                // Each current participant's tele number goes into the selected list, so the
                // picker can mark them as already chosen. The picker's answer comes back through
                // onActivityResult.
                Intent intent = new Intent(TeleConferenceActivity.this, SelectContactTreeActivity.class);
                intent.putExtra("key_request_from", SelectContactTreeActivity.REQ_FROM_CONFERENCE);
                ArrayList<String> list = new ArrayList<>();
                List<ContactInfo> contactList = TeleConferenceManager.getInstance().getParticipantList();
                for (ContactInfo contact : contactList) {
                    list.add(contact.tele);
                }
                intent.putStringArrayListExtra("key_selected_uid_list", list);
                startActivityForResult(intent, SelectContactTreeActivity.REQ_FROM_CONFERENCE);
            }
        }

        @Override
        public void onSelectContact(ContactInfo contact) {
            // Only the host gets the member panel; taps from anyone else do nothing.
            if (TeleConferenceManager.getInstance().isHost())
                showItemView(contact);
        }
    };
    private ImageView itemAvatar;
    private RelativeLayout itemBackBtn;
    private TextView itemNameTv;
    private ImageView reCallBtn;
    private TextView reCallText;
    private ImageView removeBtn;
    /**
     * isShowingItemView decides what the back key does. The two click flags stop duplicate kick or
     * recall requests until onKick or onReCall resets them. An empty currentItemUid means no
     * member is selected.
     */
    private boolean isShowingItemView = false;
    private boolean hasClickedRemoveBtn = false;
    private boolean hasClickedRecallBtn = false;
    private String currentItemUid = "";


    private AnimationSet aniSet, aniSet2, aniSet3;
    /**
     * The stagger, in milliseconds, between the wave rings. Each ring's cycle lasts 3 × 600 = 1800
     * ms, so rings started at 0, 600 and 1200 ms stay evenly spaced across one cycle.
     */
    private static final int ANIMATIONEACHOFFSET = 600;

    private boolean isShowingAnimation = false;

    /**
     * Receives the delayed messages sent by showWaveAnimation and starts the second and third
     * rings. The other two codes have no action.
     */
    private Handler aHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 546) {
                wave2.startAnimation(aniSet2);
            } else if (msg.what == 819) {
                wave3.startAnimation(aniSet3);
            } else if (msg.what == 1092) {


            } else if (msg.what == 1365) {
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout or init throws, the screen closes and shows a toast asking the
        // user to retry because memory is low.
        try {
            setContentView(R.layout.activity_tele_conference);
            init();
        } catch (Exception e) {
            finish();
            MyLogger.getLogger().e(e+"");
            Toast.makeText(this,"内存不足，请重试！",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
        // Re-checks the manager's status on every resume, so the screen catches up with any change
        // made while it was in the background.
        onViewChange();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tone and the vibration while the screen is not visible. The player object is
        // kept and only released in onDestroy or showContentView.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        unbindListener();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * The listener is bound before the first loadData snapshot. A member change that lands between
     * the two steps still posts a refresh and is not lost. loadParticipantsView needs the grid
     * from initView and the list from loadData.
     */
    private void init() {
        initData();
        initView();
        bindListener();
        loadData();
        loadHostView();
        loadParticipantsView();
    }

    private void bindListener() {
        TeleConferenceManager.getInstance().registerListener(this);
    }

    private void unbindListener() {
        TeleConferenceManager.getInstance().unRegisterListener(this);
    }

    private void initData() {
        // The activity keeps mAudioManager for the ringer-mode checks. onMute and onSpeaker fetch
        // their own AudioManager.
        mAudioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        context = this;
        inflater = LayoutInflater.from(this);
        participantList = new ArrayList<>();
    }

    private void initView() {
        // The layout holds overlays: the loading view, the member item panel and the main content.
        contentLayout = (RelativeLayout) findViewById(R.id.conference_content);
        contentLayout.setBackgroundResource(R.drawable.bg_group_chat);
        loadingView = (RelativeLayout) findViewById(R.id.conference_loading_view);
        itemView = (RelativeLayout) findViewById(R.id.conference_item_view);
        mGridView = (ExpandableHeightGridView) findViewById(R.id.conference_gridview);
        mGridView.setExpanded(true);
        timeTextView = (TextView) findViewById(R.id.conference_time);
        hostTextView = (TextView) findViewById(R.id.host_name);
        myAvatar = (RoundImageView) findViewById(R.id.my_avatar);
        itemBackBtn = (RelativeLayout) findViewById(R.id.item_back);
        itemNameTv = (TextView) findViewById(R.id.item_name);
        reCallBtn = (ImageView) findViewById(R.id.conference_btn_replay);
        reCallText = (TextView) findViewById(R.id.replay_text);
        removeBtn = (ImageView) findViewById(R.id.conference_btn_remove);
        itemAvatar = (RoundImageView) findViewById(R.id.item_avatar);
        // The selected state of these two icons is the only record of whether the microphone is
        // muted and whether the speaker is on.
        mute = (RoundImageView) findViewById(R.id.call_microphone_state);
        speak = (RoundImageView) findViewById(R.id.call_speaker_state);

        // Registering a click listener makes itemView and loadingView clickable, so taps on them
        // do not fall through to the views underneath. onClick has no case for their ids.
        itemBackBtn.setOnClickListener(this);
        reCallBtn.setOnClickListener(this);
        removeBtn.setOnClickListener(this);
        itemView.setOnClickListener(this);
        loadingView.setOnClickListener(this);

        wave1 = (ImageView) findViewById(R.id.wave1);
        wave2 = (ImageView) findViewById(R.id.wave2);
        wave3 = (ImageView) findViewById(R.id.wave3);

        // Each ring gets its own AnimationSet so its timing is independent of the others and it
        // can start at a different moment.
        aniSet = getNewAnimationSet();
        aniSet2 = getNewAnimationSet();
        aniSet3 = getNewAnimationSet();
    }

    private void loadData() {
        // a copy: the pushes change the manager's list on the connection's thread, the grid reads this one on the main thread
        participantList = new ArrayList<>(TeleConferenceManager.getInstance().getParticipantList());
        // The host can be null; loadHostView then shows the label without a name or avatar.
        host = TeleConferenceManager.getInstance().getHost();
    }

    private void loadHostView() {
        if (host != null) {
            host.showAvatar(myAvatar, this);
            hostTextView.setText(getResources().getString(R.string.conference_host_text) + ": " + host.name);
        } else {
            hostTextView.setText(getResources().getString(R.string.conference_host_text));
        }
    }

    /**
     * The adapter is built once, and the isHost flag is fixed at that moment. Later refreshes only
     * swap in the new list copy and notify the grid.
     */
    private void loadParticipantsView() {
        if (participantList != null) {
            if (mGridViewAdapter == null) {
                boolean isHost = TeleConferenceManager.getInstance().isHost();
                mGridViewAdapter = new ConferenceMemberAdapter(this, participantList, gridViewCallback, isHost);
                mGridView.setAdapter(mGridViewAdapter);
            } else {
                mGridViewAdapter.bindData(participantList);
                mGridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the same path as the manager's release callback: unregister, then finish.
     */
    public void onBack(View v) {
        onRelease();
    }

    /**
     * Uses reflection to get TelephonyManager's getITelephony and calls endCall on the result to
     * hang up the current phone call. Any exception along the way is logged and ignored. The
     * manager's incoming number is reset whether or not the hang-up worked.
     */
    public void onEnd(View v) {
        TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;

        Method mthEndCall = null;
        try {
            mthEndCall = c.getDeclaredMethod("getITelephony", (Class[]) null);
            mthEndCall.setAccessible(true);
            ITelephony iTel = (ITelephony) mthEndCall.invoke(telMag, (Object[]) null);
            iTel.getClass().getMethod("endCall").invoke(iTel);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        TeleConferenceManager.getInstance().resetIncomingNumber();
    }

    /**
     * A selected icon means the microphone is muted, so a tap flips both the icon and the
     * microphone. The music stream is set to its own current volume with flags 0, so no volume
     * panel is shown.
     */
    public void onMute(View v) {
        boolean isMute = mute.isSelected();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        if (isMute) {
            audioManager.setMicrophoneMute(false);
            mute.setSelected(false);
        } else {
            mute.setSelected(true);
            audioManager.setMicrophoneMute(true);
        }
    }

    /**
     * Toggles the speakerphone the same way onMute toggles the microphone, with the icon's
     * selected state as the record.
     */
    public void onSpeaker(View v) {
        boolean isSpeaker = speak.isSelected();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        if (isSpeaker) {
            speak.setSelected(false);
            audioManager.setSpeakerphoneOn(false);
        } else {
            speak.setSelected(true);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_back:
                hideItemView();
                break;
            case R.id.conference_btn_replay:
                // A recall goes out only when a member is selected and no earlier recall is still
                // waiting for onReCall.
                if (!TextUtils.isEmpty(currentItemUid) && !hasClickedRecallBtn) {
                    TeleConferenceManager.getInstance().reCall(currentItemUid);
                    hasClickedRecallBtn = true;
                }
                break;
            case R.id.conference_btn_remove:
                // A kick goes out only when a member is selected and no earlier kick is still
                // waiting for onKick.
                if (!TextUtils.isEmpty(currentItemUid) && !hasClickedRemoveBtn) {
                    TeleConferenceManager.getInstance().kickParticipant(currentItemUid);
                    hasClickedRemoveBtn = true;
                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEatEvent = false;
        // With the member panel open, back only closes the panel and the event is consumed.
        // Otherwise the screen returns RESULT_CANCELED and releases itself. Every other key
        // returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowingItemView) {
                hideItemView();
                isEatEvent = true;
            } else {
                setResult(RESULT_CANCELED);
                onRelease();
            }
        }
        return isEatEvent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on resultCode, not requestCode. An empty or missing selection sends
        // nothing and leaves the add tile enabled.
        switch (resultCode) {
            case SelectContactTreeActivity.RESULT_CODE_TO_CONFERENCE:
                ArrayList<ContactInfo> temp = data.getParcelableArrayListExtra("key_result_to_conference");
                if (temp != null && temp.size() > 0) {
                    TeleConferenceManager.getInstance().addParticipant(temp);
                    isAddContactEnable = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotify() {
        MyLogger.getLogger(TAG).i("Conference notify.");
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onRelease() {
        MyLogger.getLogger(TAG).i("Conference destroy.");
        unbindListener();
        finish();
    }

    @Override
    public void onAdd(ConferenceRequestStatus status) {
        MyLogger.getLogger(TAG).i("Conference onAdd.");
        // A status other than SUCCESS or FAILED shows no toast, but it still re-enables the add
        // tile.
        if (status == ConferenceRequestStatus.SUCCESS) {
            Toast.makeText(this, getString(R.string.add_participant_success), Toast.LENGTH_SHORT).show();
        } else if (status == ConferenceRequestStatus.FAILED) {
            Toast.makeText(this, getString(R.string.add_participant_failed), Toast.LENGTH_SHORT).show();
        }
        isAddContactEnable = true;
    }

    @Override
    public void onKick(ConferenceRequestStatus status) {
        MyLogger.getLogger(TAG).i("Conference onKick.");
        if (status == ConferenceRequestStatus.SUCCESS) {
            Toast.makeText(this, getString(R.string.kick_participant_success), Toast.LENGTH_SHORT).show();
        } else if (status == ConferenceRequestStatus.FAILED) {
            Toast.makeText(this, getString(R.string.kick_participant_failed), Toast.LENGTH_SHORT).show();
        }
        // Lets the host send another kick.
        hasClickedRemoveBtn = false;
    }

    @Override
    public void onReCall(ConferenceRequestStatus status) {
        MyLogger.getLogger(TAG).i("Conference onReCall.");
        if (status == ConferenceRequestStatus.SUCCESS) {
            Toast.makeText(this, getString(R.string.recall_success), Toast.LENGTH_SHORT).show();
        } else if (status == ConferenceRequestStatus.FAILED) {
            Toast.makeText(this, getString(R.string.recall_failed), Toast.LENGTH_SHORT).show();
        }
        // Lets the host send another recall.
        hasClickedRecallBtn = false;
    }

    @Override
    public void onTimeUpdate(String currentTime) {
        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = currentTime;
        handler.sendMessage(message);
    }

    @Override
    public void onViewChange() {
        MyLogger.getLogger(TAG).i("Conference onViewChange.");
        // WAITING shows the loading view with waves and the tone. CALLING shows the content view.
        // Any other status, including null, closes the screen.
        ConferenceStatus status = TeleConferenceManager.getInstance().getStatus();
        if (status == ConferenceStatus.WAITING) {
            // 显示loading界面
            showLoadingView();

        } else if (status == ConferenceStatus.CALLING) {
            // 显示正常界面；
            showContentView();
        } else {
            // 销毁界面
            onRelease();
        }
    }

    /**
     * The contact's tele is used as the member id. The panel opens only if the manager has
     * ParticipantInfo for that id. Participant status "0", "1" or "2" hides the recall button and
     * its label; any other status, for example "3", shows them.
     */
    private void showItemView(ContactInfo contact) {
        MyLogger.getLogger(TAG).i("Conference showItemView.");
        if (contact != null) {
            currentItemUid = contact.tele;
            ParticipantInfo info = TeleConferenceManager.getInstance().getParticipantInfoByUid(currentItemUid);
            if (info != null) {
                itemNameTv.setText(contact.name);
                contact.showAvatar(itemAvatar, this);
                itemView.setVisibility(View.VISIBLE);
                if (info.getStatus().equals("0") ||
                        info.getStatus().equals("1") ||
                        info.getStatus().equals("2")) {
                    reCallBtn.setVisibility(View.GONE);
                    reCallText.setVisibility(View.GONE);
                } else {
                    reCallBtn.setVisibility(View.VISIBLE);
                    reCallText.setVisibility(View.VISIBLE);
                }
                isShowingItemView = true;
            }

        }

    }

    /**
     * Clearing currentItemUid makes later recall or remove taps do nothing, because onClick checks
     * it for emptiness.
     */
    private void hideItemView() {
        MyLogger.getLogger(TAG).i("Conference hideItemView.");
        itemView.setVisibility(View.GONE);
        currentItemUid = "";
        isShowingItemView = false;
    }

    /**
     * Each ring grows from 1.0 to 1.6 times its size around its centre while fading from alpha 1.0
     * to 0.1. Both parts repeat without end. The set's 1800 ms duration is applied to both child
     * animations.
     */
    private AnimationSet getNewAnimationSet() {
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        sa.setDuration(ANIMATIONEACHOFFSET * 3);
        sa.setRepeatCount(Animation.INFINITE);
        AlphaAnimation aniAlp = new AlphaAnimation(1.0f, 0.1f);
        aniAlp.setRepeatCount(Animation.INFINITE);
        as.setDuration(ANIMATIONEACHOFFSET * 3);
        as.addAnimation(sa);
        as.addAnimation(aniAlp);
        return as;
    }

    /**
     * wave1 starts now, wave2 after 600 ms and wave3 after 1200 ms, through aHandler.
     */
    private void showWaveAnimation() {
        isShowingAnimation = true;
        wave1.startAnimation(aniSet);
        aHandler.sendEmptyMessageDelayed(546,
                ANIMATIONEACHOFFSET);
        aHandler.sendEmptyMessageDelayed(819,
                ANIMATIONEACHOFFSET * 2);
    }

    private void cancelWaveAnimation() {
        isShowingAnimation = false;
        wave1.clearAnimation();
        wave2.clearAnimation();
        wave3.clearAnimation();
    }

    /**
     * The isShowingAnimation guard means a repeated WAITING status, such as on every resume, does
     * not restart the rings or create a second MediaPlayer.
     */
    private void showLoadingView() {
        if (!isShowingAnimation) {
            loadingView.setVisibility(View.VISIBLE);
            showWaveAnimation();
            playAlarmNotification();
        }
    }

    /**
     * The player is released and set to null here, so onStop and onDestroy skip it afterwards. The
     * elapsed time is shown at once instead of waiting for the next onTimeUpdate.
     */
    private void showContentView() {
        if (isShowingAnimation) {
            loadingView.setVisibility(View.GONE);
            cancelWaveAnimation();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        onTimeUpdate(TeleConferenceManager.getInstance().getCurrentTime());
    }

    /**
     * Plays the tone only when the ringer mode is normal. The asset conference_voice.m4a is loaded
     * into a looping, synchronously prepared player. If loading fails, the error is logged and no
     * tone plays.
     */
    private void playAlarmNotification() {
        long[] ls = {100, 400, 100, 400};
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL: {
                Uri uri = Uri.parse("ringtone.mp3");
                AssetManager assets = getAssets();
                try {
                    AssetFileDescriptor fileDescriptor = assets.openFd("conference_voice.m4a");
                    // If no descriptor is returned, the method leaves the switch without creating
                    // a player.
                    if (fileDescriptor == null) {
                        break;
                    }
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength());
                    fileDescriptor.close();
                    mMediaPlayer.setLooping(true);
                    // prepare is synchronous, so the start calls below can run right away.
                    mMediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    MyLogger.getLogger("all").e("", e);
                    break;
                } catch (IOException e) {
                    MyLogger.getLogger("all").e("", e);
                    break;
                }
                // If MailSetting's preference load returns false, the tone always plays. Otherwise
                // MailSetting.isRing decides.
                if (!MailSetting.getInstance().getMailConfigFromSharedPreferences()) {
                    mMediaPlayer.start();
                    break;
                }
                if (MailSetting.isRing) {
                    mMediaPlayer.start();
                }
                if (MailSetting.isVibrate) {
                    if (mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) != AudioManager.VIBRATE_SETTING_OFF &&
                            mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ONLY_SILENT &&
                            mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    }
                }
            }
            break;
            default:
                break;
        }
    }
}
