package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.featherLetter.activity.LetterDetailActivity;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.LinkMovementClickMethod;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.view.XListView;
import com.evrerel.ercs.view.photoview.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 本类为聊天窗口主类
 */
public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener,  XListView.IXListViewListener {
    /**
     * Maps a message id to the icon view running the play animation. When a row rebinds while
     * isPlaying is set, bindView moves the entry to the new icon. The map is static, so every
     * instance of this activity shares it.
     */
    private static HashMap<Integer, ImageView> playingMap = new HashMap<>();
    /**
     * Holds the selected messages by id and is shared by every instance. bindView checks the box
     * of any id present here, so the selection outlives recycled rows.
     */
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<>();
    /**
     * When set, bindView restarts the play animation on rows whose id is in playingMap.
     */
    public boolean isPlaying;
    private Conversation mConversation;
    private String mCurrentRecipient;
    private DisplayMetrics mDisplayMetrics;
    private Dialog mListDialog;
    private VoiceRecorder voiceRecorder;
    /**
     * Image messages in display order. A message's position here is the index handed to
     * MyImageClickListener.
     */
    public ArrayList<RcsMessage> array_pic = new ArrayList<>();
    /**
     * Keyed by image content. An entry is removed after that image is sent.
     */
    private HashMap<String, String> mFullPicMap = new HashMap<>();
    /**
     * Shows the row checkboxes and routes bubble taps to selection instead of opening or playing.
     */
    private boolean showSelectCheck = false;
    /**
     * The chat used for one-to-one file sends.
     */
    private Chat chat = null;

    /**
     * 打开信件详情
     */
    private class MyLetterOnClickListener implements View.OnClickListener {
        private MessageAdapter.ViewHolder convTag;

        public MyLetterOnClickListener(MessageAdapter.ViewHolder viewHolder) {
            convTag = viewHolder;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MessageActivity.this, LetterDetailActivity.class);
            // The packet id is looked up by message id on every click and passed under the
            // "packet_id" extra.
            String packetID = FeatherLetterManager.getInstance(MessageActivity.this.getApplicationContext())
                    .queryPacketID(convTag.rcsMessage.id);
            intent.putExtra("packet_id", packetID);
            MessageActivity.this.startActivity(intent);
        }
    }

    /**
     * Binds message rows from the cursor. A new ViewHolder is built on every bind and kept only by
     * the listeners attached during that bind.
     */
    private class MessageAdapter extends CursorAdapter {

        /**
         * 点击头像打开联系人详情
         */
        private class MyPortraitClickListener implements View.OnClickListener {
            ContactInfo cb;

            public MyPortraitClickListener(ContactInfo cb) {
                this.cb = cb;
            }

            @Override
            public void onClick(View v) {
                if (cb != null) {
                    Intent intent = new Intent(MessageActivity.this, ContactsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("contactInfo", cb);
                    intent.putExtras(bundle);
                    MessageActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(MessageActivity.this,
                            MessageActivity.this.getResources().getString(R.string.name_detail_unknow),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Only the fields for the row's content type and direction are filled; the rest stay null.
         * Code that reads a field must sit in the branch that set it.
         */
        private class ViewHolder {
            CheckBox cbSelect_me;
            CheckBox cbSelect_other;
            ImageView ivError;
            ImageView ivImg;
            TextView ivLetterRead;
            RoundImageView ivRound;
            ImageView ivTip;
            ProgressBar pbOutgoing;
            RcsMessage rcsMessage;
            RelativeLayout rlVoice;
            TextView tvCreateTime;
            TextView tvMessage;
            TextView tvOther;
            TextView tvOutgoing;
            TextView tvTime;
            TextView tvTitle;
            TextView tvVoiceTime;
        }

        /**
         * Fills a row for the message at the cursor position: first checkbox and avatar, then
         * content by type, then tap handlers by selection mode.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A null or closed cursor leaves the view untouched.
            if (cursor != null && !cursor.isClosed()) {
                // Only the last row gets 10 dp of bottom padding.
                if (cursor.getPosition() == cursor.getCount() - 1) {
                    view.setPadding(0, 0, 0, Utility.dip2px(RCSApp.getInstance(), 10.0F));
                }
                RcsMessage msg = new RcsMessage(cursor);
                ViewHolder holder = new ViewHolder();
                // System events (5) and type 9 rows have neither checkbox nor avatar.
                if (msg.contentType != 5 && msg.contentType != 9) {
                    // sendOrRecv 1 uses the other-side checkbox; any other value uses the own-side
                    // one.
                    if (msg.sendOrRecv == 1) {
                        view.findViewById(R.id.select_check_other)
                                .setVisibility(MessageActivity.this.showSelectCheck ? View.VISIBLE : View.GONE);
                        holder.cbSelect_other = (CheckBox) view.findViewById(R.id.select_check_other);
                        // The checked state is recomputed from mRcsMap on every bind. Rows are
                        // recycled, so the map, not the view, holds the selection.
                        holder.cbSelect_other.setChecked(MessageActivity.mRcsMap.containsKey(msg.id));
                    } else {
                        view.findViewById(R.id.select_check_me)
                                .setVisibility(MessageActivity.this.showSelectCheck ? View.VISIBLE : View.GONE);
                        holder.cbSelect_me = (CheckBox) view.findViewById(R.id.select_check_me);
                        holder.cbSelect_me.setChecked(MessageActivity.mRcsMap.containsKey(msg.id));
                    }
                    // Own messages show the avatar of the signed-in account, found by its imacct
                    // with the app key removed.
                    if (msg.sendOrRecv == 0) {
                        ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this)
                                .getContactByImacct(StringUtils.removeAppKey(ProfileDO.getInstance().imacct));
                        if (cb != null) {
                            cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_me), MessageActivity.this);
                        }
                        // The listener is set even for a null contact; a tap then shows a toast.
                        view.findViewById(R.id.im_item_photo_me).setOnClickListener(new MyPortraitClickListener(cb));
                    } else if (MessageActivity.this.mConversation != null) {
                        int type = MessageActivity.this.mConversation.getType();
                        if (type == 0) {
                            String phonenum = cursor.getString(cursor.getColumnIndexOrThrow("_address"));
                            ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(phonenum);
                            if (cb != null) {
                                cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_other),
                                        MessageActivity.this);
                            }
                            view.findViewById(R.id.im_item_photo_other)
                                    .setOnClickListener(new MyPortraitClickListener(cb));
                        } else if (type == 1) {
                            String phonenum = cursor.getString(cursor.getColumnIndexOrThrow("_address"));
                            ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(phonenum);
                            if (cb != null) {
                                cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_other),
                                        MessageActivity.this);
                            }
                            view.findViewById(R.id.im_item_photo_other)
                                    .setOnClickListener(new MyPortraitClickListener(cb));
                            // In group conversations the sender name is shown above incoming
                            // messages, with a resource string when no contact matches.
                            if (msg.sendOrRecv == 1 && msg.contentType != 5) {
                                holder.tvOther = (TextView) view.findViewById(R.id.im_item_address_other);
                                holder.tvOther.setVisibility(View.VISIBLE);
                                holder.tvOther.setText(cb == null
                                        ? MessageActivity.this.getResources().getString(R.string.name_unknow) : cb.name);
                            } else {
                                view.findViewById(R.id.im_item_address_other).setVisibility(View.GONE);
                            }
                        } else if (type == 9) {
                            ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this).getSectartyInfo();
                            if (cb != null) {
                                cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_other),
                                        MessageActivity.this);
                            }
                            view.findViewById(R.id.im_item_photo_other)
                                    .setOnClickListener(new MyPortraitClickListener(cb));
                        }
                    }
                }
                switch (msg.contentType) {
                    case 0:
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_incoming);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            // backup1 equal to "task" shows the task tip. Any other value,
                            // including null, hides it.
                            if (msg.backup1 != null && msg.backup1.equals("task")) {
                                view.findViewById(R.id.iv_rec_task_tip).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.iv_rec_task_tip).setVisibility(View.GONE);
                            }
                            view.findViewById(R.id.container_msg_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_text_state_outgoing);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_outgoing);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.msg_text_outgoing);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                            if (msg.backup1 != null && msg.backup1.equals("task")) {
                                view.findViewById(R.id.iv_send_task_tip).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.iv_send_task_tip).setVisibility(View.GONE);
                            }
                            holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                            view.findViewById(R.id.container_msg_outgoing)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        }
                        setDateElement(cursor, holder.tvTime);
                        // Outgoing text status: 1 shows the spinner, 2 hides both views, and 3
                        // shows the retry icon. Any other value shows the spinner and leaves the
                        // retry icon as it was.
                        if (msg.sendOrRecv == 0) {
                            switch (msg.status) {
                                case 1:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    holder.ivError.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.GONE);
                                    break;
                                case 3:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        // Emoji spans are added, and links are made clickable through
                        // LinkMovementClickMethod.
                        holder.tvMessage.setText(EmojiManager.addSmileySpans(msg.content));
                        holder.tvMessage.setMovementMethod(LinkMovementClickMethod.getInstance());
                        break;
                    case 1:
                        if (msg.sendOrRecv == 1) {
                            holder.rlVoice = (RelativeLayout) view.findViewById(R.id.container_image_bg_incoming);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.iv_thumb_incoming);
                        } else {
                            holder.rlVoice = (RelativeLayout) view.findViewById(R.id.container_image_bg_outgoing);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.iv_thumb_outgoing);
                            holder.tvOutgoing = (TextView) view.findViewById(R.id.tv_thumb_outgoing);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.pb_thumb_outgoing);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_img_state_outgoing);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            holder.tvOutgoing.setTag(Integer.valueOf(msg.id));
                        }
                        setDateElement(cursor, holder.tvTime);
                        // Images use 28 in setRect_adius; document icons use 10.
                        holder.ivRound.setRect_adius(28.0F);
                        MessageActivity.this.loadBitmap(msg, holder.ivRound, holder.rlVoice);
                        holder.ivRound.setOnLongClickListener(new MyItemOnClickListener(holder));
                        // Image statuses: 0 starts the upload, 1 shows progress, 2 finishes it,
                        // and 3 shows the retry icon.
                        switch (msg.status) {
                            case 0:
                                // Only a pending id with no listener in MessageService.mFileMap
                                // gets this far. A bind of the same id after the listener is
                                // registered skips the send, so scrolling the row in and out does
                                // not start a second upload.
                                if (!MessageService.mFileMap.containsKey(msg.id)) {
                                    // This uses tvOutgoing and ivError, which are set only on the
                                    // outgoing side, so status 0 needs sendOrRecv other than 1.
                                    holder.tvOutgoing.setText("0%");
                                    holder.ivRound.setColorFilter(R.color.bgcor5);
                                    holder.ivError.setVisibility(View.GONE);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    // A new MyFileListener is registered under the message id
                                    // before the send starts; the guard above checks for it on the
                                    // next bind.
                                    if (listener == null) {
                                        listener = new MyFileListener();
                                        MessageService.mFileMap.put(msg.id, listener);
                                    }
                                    // The third argument matches the content type case: 1 here, 2
                                    // for voice and voice letters, 6 for documents.
                                    listener.setView(holder, msg, 1);
                                    // The row id for the update comes from the cursor's _id
                                    // column.
                                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                    ContentValues values = new ContentValues();
                                    values.put("_status", Integer.valueOf(1));
                                    // The row is switched to status 1 in the provider before
                                    // anything is sent. The send happens only if that update
                                    // changed at least one row and a conversation is set. For a
                                    // conversation type other than 0, 1 or 9 the row still becomes
                                    // 1, but nothing is sent.
                                    if (MessageActivity.this.getContentResolver()
                                            .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, id),
                                            values, null, null) > 0 && MessageActivity.this.mConversation != null) {
                                        int type = MessageActivity.this.mConversation.getType();
                                        // Types 0 and 9 send through the one-to-one chat. Type 1
                                        // sends to the group using the current recipient, group
                                        // URI and display name.
                                        if (type != 0 && type != 9) {
                                            if (type == 1) {
                                                // Both branches send the same FileInfo with sendType
                                                // 1. A path found in mFullPicMap also has its entry
                                                // removed after the send, so each entry is consumed
                                                // by one send.
                                                if (MessageActivity.this.mFullPicMap.get(msg.content) == null) {
                                                    FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                            msg.content);
                                                    fi.sendType = 1;
                                                    MessageService.getService()
                                                            .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                            MessageActivity.this.mConversation.getGroupUri(),
                                                            MessageActivity.this.mConversation.getDisplayName(), fi,
                                                            msg.id);
                                                } else {
                                                    FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                            msg.content);
                                                    fi.sendType = 1;
                                                    MessageService.getService()
                                                            .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                            MessageActivity.this.mConversation.getGroupUri(),
                                                            MessageActivity.this.mConversation.getDisplayName(), fi,
                                                            msg.id);
                                                    MessageActivity.this.mFullPicMap.remove(msg.content);
                                                }
                                            }
                                        } else if (MessageActivity.this.mFullPicMap.get(msg.content) == null) {
                                            FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                    msg.content);
                                            fi.sendType = 1;
                                            MessageService.getService().sendFile(MessageActivity.this.chat, fi, msg.id);
                                        } else {
                                            FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                    msg.content);
                                            fi.sendType = 1;
                                            MessageService.getService().sendFile(MessageActivity.this.chat, fi, msg.id);
                                            MessageActivity.this.mFullPicMap.remove(msg.content);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivRound.setColorFilter(R.color.bgcor5);
                                    // 进度格式为 "状态-百分比"
                                    String str = MessageService.hashMap.get(msg.id);
                                    holder.tvOutgoing.setVisibility(View.VISIBLE);
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener != null) {
                                        listener.setView(holder, msg, 1);
                                    }
                                    // Only progress state 0 updates the percent label: "0-45"
                                    // shows "45%", and any other state leaves the text as it was.
                                    // A non-numeric state throws NumberFormatException. State 0
                                    // with nothing after the dash throws
                                    // ArrayIndexOutOfBoundsException.
                                    if (str != null && Integer.parseInt(str.split("-")[0]) == 0) {
                                        holder.tvOutgoing.setText(str.split("-")[1] + "%");
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivRound.clearColorFilter();
                                    String str = MessageService.hashMap.get(msg.id);
                                    // While the status is 2, the progress views stay as they are
                                    // until the progress entry is absent or in state 8. Then they
                                    // are hidden and the listener is dropped: "8-100" hides them,
                                    // "0-100" does not.
                                    if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                        break;
                                    }
                                    holder.tvOutgoing.setVisibility(View.GONE);
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    break;
                                }
                            case 3:
                                {
                                    // A failed send drops the listener, so mFileMap no longer
                                    // holds this id.
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    holder.ivRound.clearColorFilter();
                                    holder.tvOutgoing.setVisibility(View.GONE);
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 2:
                        {
                            if (msg.sendOrRecv == 1) {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.ll_audio);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_incoming);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                // The tip icon is shown only while backup1 is null.
                                if (msg.backup1 != null) {
                                    holder.ivTip.setVisibility(View.GONE);
                                } else {
                                    holder.ivTip.setVisibility(View.VISIBLE);
                                }
                                // With empty content the length comes from msg.scale; otherwise it
                                // is read from the audio file. Either way a double quote follows
                                // it.
                                if (msg.content.equals("")) {
                                    holder.tvVoiceTime.setText(msg.scale + "\"");
                                } else {
                                    holder.tvVoiceTime.setText(MessageActivity.this.voiceRecorder.getAudioTime(msg.content)
                                            + "\"");
                                }
                                view.findViewById(R.id.container_audio_incoming)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            } else {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.rl_voice_outgoing_item);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_outgoing);
                                holder.tvVoiceTime.setVisibility(View.GONE);
                                holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.pb_audio_outgoing);
                                holder.ivError = (ImageView) view.findViewById(R.id.iv_send_voice_state_outgoing);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                                holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                                holder.ivError.setOnClickListener(new RetrySendClick(msg));
                                holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            }
                            // 语音气泡宽度随时长变化，最大为屏幕宽度的 6/10
                            ViewGroup.LayoutParams layoutParams = holder.rlVoice.getLayoutParams();
                            int voice_time;
                            // With empty content the length comes from msg.scale, which must parse
                            // as an int or Integer.parseInt throws NumberFormatException.
                            if (msg.content.equals("")) {
                                voice_time = Integer.parseInt(msg.scale);
                            } else {
                                voice_time = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                            }
                            // Width grows 10 px per second from a base of a fifth of the screen
                            // width. With widthPixels 1080 the base is 216, 10 seconds give 316,
                            // and the 648 cap applies from 44 seconds (216 + 440 = 656). The cap
                            // divides by 10 before multiplying, so 1085 pixels also give 108 * 6 =
                            // 648.
                            int rl_width = voice_time * 10 + MessageActivity.this.mDisplayMetrics.widthPixels / 5;
                            if (rl_width < MessageActivity.this.mDisplayMetrics.widthPixels / 10 * 6) {
                                layoutParams.width = rl_width;
                            } else {
                                layoutParams.width = MessageActivity.this.mDisplayMetrics.widthPixels / 10 * 6;
                            }
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            setDateElement(cursor, holder.tvTime);
                            switch (msg.status) {
                                case 0:
                                    // This is the same one-time send as for images, with sendType
                                    // 2. Type 9 sends nothing here.
                                    if (!MessageService.mFileMap.containsKey(msg.id)) {
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        if (listener == null) {
                                            listener = new MyFileListener();
                                            MessageService.mFileMap.put(msg.id, listener);
                                        }
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        listener.setView(holder, msg, 2);
                                        ContentValues values = new ContentValues();
                                        values.put("_status", Integer.valueOf(1));
                                        int updatedRows = MessageActivity.this.getContentResolver()
                                                .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                msg.id), values, null, null);
                                        // The in-memory message is also set to 1, even when the
                                        // update changed no rows. setView was handed this same
                                        // object, and holder.rcsMessage will point to it, so both
                                        // see the sending status without rereading the row.
                                        msg.status = 1;
                                        if (updatedRows > 0 && MessageActivity.this.mConversation != null) {
                                            int type = MessageActivity.this.mConversation.getType();
                                            if (type == 0) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendFile(MessageActivity.this.chat, fi, msg.id);
                                                // This break leaves the status switch, so type 0
                                                // never reaches the group branch.
                                                break;
                                            }
                                            if (type == 1) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                        MessageActivity.this.mConversation.getGroupUri(),
                                                        MessageActivity.this.mConversation.getDisplayName(), fi, msg.id);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        holder.ivError.setVisibility(View.GONE);
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        // The spinner stays visible while sending; the listener is
                                        // rebound to this row only if one is registered.
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        if (listener != null) {
                                            listener.setView(holder, msg, 2);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        String str = MessageService.hashMap.get(msg.id);
                                        if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                            break;
                                        }
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.tvVoiceTime.setVisibility(View.VISIBLE);
                                        // The length shown after sending is read from the local
                                        // audio file.
                                        int duration = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                                        holder.tvVoiceTime.setText(duration + "\"");
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        break;
                                    }
                                case 3:
                                    {
                                        holder.ivError.setVisibility(View.VISIBLE);
                                        holder.tvVoiceTime.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        // A failed send drops the listener and hides both spinner
                                        // and length.
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // 列表刷新后，把正在播放的动画转移到新的视图上
                            if (MessageActivity.this.isPlaying && MessageActivity.playingMap.containsKey(msg.id)) {
                                ((AnimationDrawable) ((ImageView) MessageActivity.playingMap.get(msg.id))
                                        .getBackground()).stop();
                                // The old view's animation was stopped above before the map entry
                                // is replaced, so only one icon per message id animates.
                                ImageView iv_out = (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing);
                                ImageView iv_in = (ImageView) view.findViewById(R.id.iv_audio_icon_incoming);
                                if (msg.sendOrRecv == 1) {
                                    iv_in.setBackgroundResource(R.anim.chatting_income_playing_audio);
                                    ((AnimationDrawable) iv_in.getBackground()).start();
                                    MessageActivity.playingMap.put(msg.id, iv_in);
                                    // This break leaves the content-type switch, so only the
                                    // incoming icon is started and the outgoing statements below
                                    // are skipped.
                                    break;
                                }
                                iv_out.setBackgroundResource(R.anim.chatting_outgo_playing_audio);
                                ((AnimationDrawable) iv_out.getBackground()).start();
                                MessageActivity.playingMap.put(msg.id, iv_out);
                            }
                            break;
                        }
                    case 4:
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.im_tv_voice_time);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_voice_time_outgoing);
                        }
                        setDateElement(cursor, holder.tvTime);
                        // Types 4 and 7 show the content as plain text in the duration field.
                        holder.tvMessage.setText(msg.content);
                        break;
                    case 5:
                        holder.tvTime = (TextView) view.findViewById(R.id.im_item_system_date);
                        holder.tvMessage = (TextView) view.findViewById(R.id.im_item_event_content);
                        // The content is trimmed of surrounding whitespace, so it must not be
                        // null.
                        holder.tvMessage.setText(msg.content.trim());
                        setDateElement(cursor, holder.tvTime);
                        break;
                    case 6:
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.item_rec_document_name);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            holder.tvOther = (TextView) view.findViewById(R.id.item_rec_document_size);
                            holder.tvOutgoing = (TextView) view.findViewById(R.id.item_rec_tv_state);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.item_rec_pb_document_loading);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.im_item_rec_document_icon);
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnClickListener(new MyFileClickListener(holder));
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_document_state_outgoing);
                            holder.tvMessage = (TextView) view.findViewById(R.id.item_send_document_name);
                            holder.tvOther = (TextView) view.findViewById(R.id.item_send_document_size);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.item_send_pb_document_loading);
                            holder.tvOutgoing = (TextView) view.findViewById(R.id.item_send_tv_state);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.im_item_send_document_icon);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            view.findViewById(R.id.container_document_outgoing)
                                    .setOnClickListener(new MyFileClickListener(holder));
                            view.findViewById(R.id.container_document_outgoing)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        }
                        holder.ivRound.setRect_adius(10.0F);
                        holder.pbOutgoing.setTag(Integer.valueOf(msg.id));
                        switch (msg.sendOrRecv) {
                            case 0:
                                {
                                    // For outgoing documents the content is a local path.
                                    // File.length() returns 0 when the file no longer exists, so
                                    // getFileSize then receives 0.
                                    File file = new File(msg.content);
                                    holder.tvMessage.setText(file.getName());
                                    setFileDrawable(file.getAbsolutePath(), holder, 0);
                                    holder.tvOther.setText(Utility.getFileSize(file.length()));
                                    break;
                                }
                            case 1:
                                {
                                    // 未下载的文件内容为 "文件名;大小"
                                    if (msg.content.contains(";")) {
                                        // The content of an undownloaded incoming document is
                                        // "name;size", for example "report.pdf;20480". The name
                                        // part picks the icon and the label, and 20480 goes to
                                        // Utility.getFileSize. A size that is not a long makes
                                        // Long.parseLong throw NumberFormatException.
                                        setFileDrawable(msg.content.split(";")[0], holder, 1);
                                        holder.tvOutgoing.setText("\u672a\u4e0b\u8f7d");
                                        holder.tvMessage.setText(msg.content.split(";")[0]);
                                        holder.tvOther.setText(Utility.getFileSize(Long.parseLong(msg.content.split(";")[1])));
                                        break;
                                    }
                                    // Without a ';' the content is the local path of the
                                    // downloaded file. Any list dialog still showing is dismissed
                                    // when such a row binds.
                                    holder.tvOutgoing.setText("\u5df2\u4e0b\u8f7d");
                                    if (MessageActivity.this.mListDialog != null
                                            && MessageActivity.this.mListDialog.isShowing()) {
                                        MessageActivity.this.mListDialog.dismiss();
                                    }
                                    File file = new File(msg.content);
                                    setFileDrawable(file.getAbsolutePath(), holder, 1);
                                    // Downloaded files are stored as "<millis>__<name>" (see the
                                    // download path below), so the second "__" part is the
                                    // original name: "123__report.pdf" shows "report.pdf". A name
                                    // without "__" throws ArrayIndexOutOfBoundsException. A name
                                    // that itself contains "__" is cut at its first one:
                                    // "123__a__b.pdf" shows "a".
                                    holder.tvMessage.setText(file.getName().split("__")[1]);
                                    holder.tvOther.setText(Utility.getFileSize(file.length()));
                                    break;
                                }
                            default:
                                break;
                        }
                        setDateElement(cursor, holder.tvTime);
                        // Document statuses: 0 starts a transfer, 1 and 4 show progress, and 2 and
                        // 5 hide the bar once the progress entry is absent or in state 8. Statuses
                        // 3 and 6 drop the listener and hide the bar; 3 also shows the retry icon.
                        switch (msg.status) {
                            case 0:
                                if (!MessageService.mFileMap.containsKey(msg.id)) {
                                    holder.pbOutgoing.setProgress(0);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener == null) {
                                        listener = new MyFileListener();
                                        MessageService.mFileMap.put(msg.id, listener);
                                    }
                                    listener.setView(holder, msg, 6);
                                    switch (msg.sendOrRecv) {
                                        case 0:
                                            {
                                                holder.ivError.setVisibility(View.GONE);
                                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                ContentValues values = new ContentValues();
                                                values.put("_status", Integer.valueOf(1));
                                                if (MessageActivity.this.getContentResolver()
                                                        .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                        id), values, null, null) > 0
                                                        && MessageActivity.this.mConversation != null) {
                                                    int type = MessageActivity.this.mConversation.getType();
                                                    if (type == 0) {
                                                        FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                                msg.content);
                                                        fi.sendType = 6;
                                                        // For paths ending in .apk, the sent name is the
                                                        // shown label with ".apk" appended.
                                                        if (fi.mPath.endsWith(".apk")) {
                                                            fi.setName(holder.tvMessage.getText().toString() + ".apk");
                                                        }
                                                        MessageService.getService()
                                                                .sendFile(MessageActivity.this.chat, fi, msg.id);
                                                        break;
                                                    }
                                                    if (type == 1) {
                                                        FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                                msg.content);
                                                        fi.sendType = 6;
                                                        if (fi.mPath.endsWith(".apk")) {
                                                            fi.setName(holder.tvMessage.getText().toString() + ".apk");
                                                        }
                                                        MessageService.getService()
                                                                .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                                MessageActivity.this.mConversation.getGroupUri(),
                                                                MessageActivity.this.mConversation.getDisplayName(), fi,
                                                                msg.id);
                                                    }
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                ContentValues values = new ContentValues();
                                                // An incoming pending document is marked 4, the
                                                // downloading status handled below. The download
                                                // starts only if that update changed a row and a
                                                // conversation is set, and the registered listener
                                                // is passed to doFileDownload.
                                                values.put("_status", Integer.valueOf(4));
                                                if (MessageActivity.this.getContentResolver()
                                                        .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                        id), values, null, null) > 0
                                                        && MessageActivity.this.mConversation != null) {
                                                    MessageService.getService()
                                                            .doFileDownload(msg.id, msg.trsf,
                                                            RCSApp.MTC_DOWNLOAD_PATH + "/" + System.currentTimeMillis()
                                                            + "__" + new File(msg.getContent().split(";")[0]).getName(),
                                                            listener);
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 1:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.tvOutgoing.setText("\u6b63\u5728\u53d1\u9001");
                                    String str = MessageService.hashMap.get(msg.id);
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener != null) {
                                        listener.setView(holder, msg, 6);
                                    }
                                    if (str != null && Integer.parseInt(str.split("-")[0]) == 0) {
                                        // The bar takes the percent after the dash: "0-60" sets
                                        // 60.
                                        holder.pbOutgoing.setProgress(Integer.parseInt(str.split("-")[1]));
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.tvOutgoing.setText("\u5df2\u53d1\u9001");
                                    String str = MessageService.hashMap.get(msg.id);
                                    if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                        break;
                                    }
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    break;
                                }
                            case 3:
                                {
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    holder.tvOutgoing.setText("\u53d1\u9001\u5931\u8d25");
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    break;
                                }
                            case 4:
                                {
                                    String str = MessageService.hashMap.get(msg.id);
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    holder.tvOutgoing.setText("\u6b63\u5728\u4e0b\u8f7d");
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener != null) {
                                        listener.setView(holder, msg, 6);
                                    }
                                    // Download progress uses the same "state-percent" format, and
                                    // only state 0 moves the bar.
                                    if (str != null && Integer.parseInt(str.split("-")[0]) == 0) {
                                        holder.pbOutgoing.setProgress(Integer.parseInt(str.split("-")[1]));
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    String str = MessageService.hashMap.get(msg.id);
                                    if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                        break;
                                    }
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    break;
                                }
                            case 6:
                                {
                                    holder.tvOutgoing.setText("\u4e0b\u8f7d\u5931\u8d25");
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 7:
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.im_tv_voice_time);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_voice_time_outgoing);
                        }
                        setDateElement(cursor, holder.tvTime);
                        holder.tvMessage.setText(msg.content);
                        break;
                    case 9:
                        {
                            holder.tvTime = (TextView) view.findViewById(R.id.tv_incoming_date);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_main_text_incoming);
                            holder.tvTitle = (TextView) view.findViewById(R.id.tv_notification_title);
                            holder.ivImg = (ImageView) view.findViewById(R.id.iv_notification);
                            holder.tvCreateTime = (TextView) view.findViewById(R.id.tv_simple_date);
                            // The full creation time uses the pattern yyyy-MM-dd HH:mm:ss in the
                            // default time zone and locale.
                            Date date = new Date(msg.getTime());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            holder.tvCreateTime.setText(sdf.format(date));
                            setDateElement(cursor, holder.tvTime);
                            holder.tvMessage.setText(msg.content);
                            holder.tvTitle.setText(msg.backup1);
                            // The image view is tagged with the cursor position of this row.
                            holder.ivImg.setTag(Integer.valueOf(cursor.getPosition()));
                            // The image is loaded with Universal Image Loader only when msg.trsf
                            // is non-empty. Otherwise the view is hidden, so a recycled row shows
                            // no earlier image.
                            if (!TextUtils.isEmpty(msg.trsf)) {
                                holder.ivImg.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(msg.trsf, holder.ivImg);
                            } else {
                                holder.ivImg.setVisibility(View.GONE);
                            }
                            RcsMessage rcsMsg = msg;
                            view.findViewById(R.id.container_articles_incoming)
                                    .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The detail screen receives backup1 as title, trsf as image,
                                    // and backup2 and backup3 as height and width, plus time and
                                    // content.
                                    Intent intent = new Intent(MessageActivity.this, TeamDetailActivty.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", rcsMsg.getBackup1());
                                    bundle.putString("img", rcsMsg.getTrsf());
                                    bundle.putLong("time", rcsMsg.getTime());
                                    bundle.putString("content", rcsMsg.getContent());
                                    bundle.putString("height", rcsMsg.getBackup2());
                                    bundle.putString("width", rcsMsg.getBackup3());
                                    intent.putExtras(bundle);
                                    MessageActivity.this.startActivity(intent);
                                }
                            });
                            break;
                        }
                    case 10:
                        {
                            if (msg.sendOrRecv == 1) {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.ll_audio);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_incoming);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                if (msg.backup1 != null) {
                                    holder.ivTip.setVisibility(View.GONE);
                                } else {
                                    holder.ivTip.setVisibility(View.VISIBLE);
                                }
                                if (msg.content.equals("")) {
                                    holder.tvVoiceTime.setText(msg.scale + "\"");
                                } else {
                                    holder.tvVoiceTime.setText(MessageActivity.this.voiceRecorder.getAudioTime(msg.content)
                                            + "\"");
                                }
                                view.findViewById(R.id.iv_voice_letter_icon_incoming).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.container_audio_incoming)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            } else {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.rl_voice_outgoing_item);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_outgoing);
                                holder.tvVoiceTime.setVisibility(View.GONE);
                                holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.pb_audio_outgoing);
                                holder.ivError = (ImageView) view.findViewById(R.id.iv_send_voice_state_outgoing);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                                holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                                holder.ivError.setOnClickListener(new RetrySendClick(msg));
                                view.findViewById(R.id.iv_voice_letter_icon_outgoing).setVisibility(View.VISIBLE);
                                // Tapping the read status opens the letter details only in type 1
                                // conversations.
                                if (MessageActivity.this.mConversation != null) {
                                    int type = MessageActivity.this.mConversation.getType();
                                    if (type == 1) {
                                        holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                                    }
                                }
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            }
                            // 语音信件气泡最大为屏幕宽度的一半
                            ViewGroup.LayoutParams layoutParams1 = holder.rlVoice.getLayoutParams();
                            int voice_time1;
                            if (msg.content.equals("")) {
                                voice_time1 = Integer.parseInt(msg.scale);
                            } else {
                                voice_time1 = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                            }
                            // This uses the same growth as plain voice but is capped at half the
                            // screen. With widthPixels 1080 the cap is 540, and it applies from 33
                            // seconds (216 + 330 = 546); 32 seconds still give 536.
                            int rl_width1 = voice_time1 * 10 + MessageActivity.this.mDisplayMetrics.widthPixels / 5;
                            if (rl_width1 < MessageActivity.this.mDisplayMetrics.widthPixels / 2 * 1) {
                                layoutParams1.width = rl_width1;
                            } else {
                                layoutParams1.width = MessageActivity.this.mDisplayMetrics.widthPixels / 2 * 1;
                            }
                            layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            setDateElement(cursor, holder.tvTime);
                            switch (msg.status) {
                                case 0:
                                    if (!MessageService.mFileMap.containsKey(msg.id)) {
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        if (listener == null) {
                                            listener = new MyFileListener();
                                            MessageService.mFileMap.put(msg.id, listener);
                                        }
                                        // ivLetterRead is assigned only on the outgoing side, so
                                        // this status branch needs sendOrRecv other than 1.
                                        holder.ivLetterRead.setVisibility(View.GONE);
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        listener.setView(holder, msg, 2);
                                        ContentValues values = new ContentValues();
                                        values.put("_status", Integer.valueOf(1));
                                        int updatedRows = MessageActivity.this.getContentResolver()
                                                .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                msg.id), values, null, null);
                                        msg.status = 1;
                                        if (updatedRows > 0 && MessageActivity.this.mConversation != null) {
                                            int type = MessageActivity.this.mConversation.getType();
                                            if (type == 0) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendFile(MessageActivity.this.chat, fi, msg.id);
                                                break;
                                            }
                                            if (type == 1) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                        MessageActivity.this.mConversation.getGroupUri(),
                                                        MessageActivity.this.mConversation.getDisplayName(), fi, msg.id);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        holder.ivError.setVisibility(View.GONE);
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        holder.ivLetterRead.setVisibility(View.GONE);
                                        if (listener != null) {
                                            listener.setView(holder, msg, 2);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        String str = MessageService.hashMap.get(msg.id);
                                        if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                            break;
                                        }
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.tvVoiceTime.setVisibility(View.VISIBLE);
                                        int duration = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                                        holder.tvVoiceTime.setText(duration + "\"");
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        holder.ivLetterRead.setVisibility(View.VISIBLE);
                                        // letterSendStatu maps backup2 and backup4 to a code.
                                        // Codes 1 to 4 use the read bubble and 5 and 6 the unread
                                        // bubble. Code 6 puts backup2 in front of its suffix, so
                                        // backup2 "3" shows 3 followed by that text. Any other
                                        // code hides the label.
                                        switch (MessageActivity.this.letterSendStatu(msg.backup2, msg.backup4)) {
                                            case 1:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u5168\u90e8\u9001\u8fbe");
                                                break;
                                            case 2:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u9001\u8fbe");
                                                break;
                                            case 3:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u5168\u90e8\u5df2\u8bfb");
                                                break;
                                            case 4:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u5df2\u8bfb");
                                                break;
                                            case 5:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                                holder.ivLetterRead.setText("\u672a\u8bfb");
                                                break;
                                            case 6:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                                holder.ivLetterRead.setText(msg.backup2 + "\u4eba\u672a\u8bfb");
                                                break;
                                            default:
                                                holder.ivLetterRead.setVisibility(View.GONE);
                                                break;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        holder.ivError.setVisibility(View.VISIBLE);
                                        holder.tvVoiceTime.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        holder.ivLetterRead.setVisibility(View.GONE);
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // This is the same hand-over of the playing animation as for plain
                            // voice messages.
                            if (MessageActivity.this.isPlaying && MessageActivity.playingMap.containsKey(msg.id)) {
                                ((AnimationDrawable) ((ImageView) MessageActivity.playingMap.get(msg.id))
                                        .getBackground()).stop();
                                ImageView iv_out = (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing);
                                ImageView iv_in = (ImageView) view.findViewById(R.id.iv_audio_icon_incoming);
                                if (msg.sendOrRecv == 1) {
                                    iv_in.setBackgroundResource(R.anim.chatting_income_playing_audio);
                                    ((AnimationDrawable) iv_in.getBackground()).start();
                                    MessageActivity.playingMap.put(msg.id, iv_in);
                                    // This break leaves the content-type switch, so the outgoing
                                    // icon is not started as well.
                                    break;
                                }
                                iv_out.setBackgroundResource(R.anim.chatting_outgo_playing_audio);
                                ((AnimationDrawable) iv_out.getBackground()).start();
                                MessageActivity.playingMap.put(msg.id, iv_out);
                            }
                            break;
                        }
                    case 11:
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_incoming);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            view.findViewById(R.id.iv_text_letter_icon_incoming).setVisibility(View.VISIBLE);
                            // Binding an incoming text letter marks it read through
                            // FeatherLetterManager. This runs whenever the row is bound, including
                            // each time it scrolls back into view.
                            FeatherLetterManager.getInstance(MessageActivity.this.getApplicationContext())
                                    .setLetterIsRead(msg.id);
                            view.findViewById(R.id.container_msg_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_text_state_outgoing);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_outgoing);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.msg_text_outgoing);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                            view.findViewById(R.id.iv_text_letter_icon_outgoing).setVisibility(View.VISIBLE);
                            if (MessageActivity.this.mConversation != null) {
                                int type = MessageActivity.this.mConversation.getType();
                                if (type == 1) {
                                    holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                                }
                            }
                            view.findViewById(R.id.container_msg_outgoing)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        }
                        setDateElement(cursor, holder.tvTime);
                        if (msg.sendOrRecv == 0) {
                            switch (msg.status) {
                                case 1:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivLetterRead.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivLetterRead.setVisibility(View.VISIBLE);
                                    // This uses the same code mapping as for voice letters.
                                    switch (MessageActivity.this.letterSendStatu(msg.backup2, msg.backup4)) {
                                        case 1:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u5168\u90e8\u9001\u8fbe");
                                            break;
                                        case 2:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u9001\u8fbe");
                                            break;
                                        case 3:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u5168\u90e8\u5df2\u8bfb");
                                            break;
                                        case 4:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u5df2\u8bfb");
                                            break;
                                        case 5:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                            holder.ivLetterRead.setText("\u672a\u8bfb");
                                            break;
                                        case 6:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                            holder.ivLetterRead.setText(msg.backup2 + "\u4eba\u672a\u8bfb");
                                            break;
                                        default:
                                            holder.ivLetterRead.setVisibility(View.GONE);
                                            break;
                                    }
                                    break;
                                case 3:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    holder.ivLetterRead.setVisibility(View.GONE);
                                    break;
                                default:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        holder.tvMessage.setText(EmojiManager.addSmileySpans(msg.content));
                        holder.tvMessage.setMovementMethod(LinkMovementClickMethod.getInstance());
                        break;
                    default:
                        break;
                }
                // This is assigned only after every listener above was built.
                // MyLetterOnClickListener keeps the holder and reads rcsMessage only when clicked,
                // so it depends on this assignment.
                holder.rcsMessage = msg;
                // In selection mode, taps on the checkboxes and on the bubbles of types 0, 1, 2
                // and 6 go to MyViewListener. Other types keep the handlers set above.
                if (MessageActivity.this.showSelectCheck) {
                    if (holder.cbSelect_me != null) {
                        holder.cbSelect_me.setOnClickListener(new MyViewListener(holder));
                    }
                    if (holder.cbSelect_other != null) {
                        holder.cbSelect_other.setOnClickListener(new MyViewListener(holder));
                    }
                    switch (msg.contentType) {
                        case 0:
                            holder.tvMessage.setOnClickListener(new MyViewListener(holder));
                            break;
                        case 1:
                            holder.ivRound.setOnClickListener(new MyViewListener(holder));
                            break;
                        case 2:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnClickListener(new MyViewListener(holder));
                                break;
                            }
                            view.findViewById(R.id.container_audio_incoming)
                                    .setOnClickListener(new MyViewListener(holder));
                            break;
                        case 6:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.container_document_outgoing)
                                        .setOnClickListener(new MyViewListener(holder));
                                break;
                            }
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnClickListener(new MyViewListener(holder));
                            break;
                        default:
                            break;
                    }
                } else {
                    // Outside selection mode a text bubble has no tap handler, only long press;
                    // links still respond through the movement method.
                    switch (msg.contentType) {
                        case 0:
                            holder.tvMessage.setOnClickListener(null);
                            holder.tvMessage.setOnLongClickListener(new MyItemOnClickListener(holder));
                            break;
                        case 1:
                            {
                                // 找出该图片在图片列表中的位置
                                int i = 0;
                                Iterator<RcsMessage> iterator = MessageActivity.this.array_pic.iterator();
                                // This counts the entries before the first one with this id. For
                                // ids [4, 7, 9] and msg.id 9, i is 2. When the id is absent, i
                                // ends equal to array_pic.size().
                                while (iterator.hasNext() && iterator.next().id != msg.id) {
                                    i++;
                                }
                                holder.ivRound.setOnClickListener(new MyImageClickListener(i, msg.sendOrRecv));
                                break;
                            }
                        case 2:
                            if (msg.sendOrRecv == 0) {
                                // The FileInfo for playback is built from the content at bind
                                // time. true goes with the outgoing icon, false with the incoming
                                // one.
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                        msg.content), true, (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing),
                                        holder));
                                break;
                            }
                            view.findViewById(R.id.container_audio_incoming)
                                    .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                    msg.content), false, (ImageView) view.findViewById(R.id.iv_audio_icon_incoming),
                                    holder));
                            break;
                        case 6:
                            // Document rows get both handlers back, replacing the selection-mode
                            // tap handler.
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.container_document_outgoing)
                                        .setOnClickListener(new MyFileClickListener(holder));
                                view.findViewById(R.id.container_document_outgoing)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                                break;
                            }
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnClickListener(new MyFileClickListener(holder));
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                            break;
                        // Voice letters play like plain voice messages.
                        case 10:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                        msg.content), true, (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing),
                                        holder));
                                break;
                            }
                            view.findViewById(R.id.container_audio_incoming)
                                    .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                    msg.content), false, (ImageView) view.findViewById(R.id.iv_audio_icon_incoming),
                                    holder));
                            break;
                        case 11:
                            holder.tvMessage.setOnClickListener(null);
                            holder.tvMessage.setOnLongClickListener(new MyItemOnClickListener(holder));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
