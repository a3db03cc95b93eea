/*
 * Binds a list of task status messages to rows in a task's activity feed, using one layout for the
 * opening entry and another for text, voice, picture and completion entries. getView reads each
 * message, shows or hides the sender header and content blocks, and attaches click handlers to
 * each row. The handlers play voice clips through the shared AudioPlayer, open the picture viewer
 * on the shared picture list, show a copy menu, open the sender's contact page, or resend a failed
 * message through TaskFlowRequestEngine. A resend ends in doReSendResult, which updates the
 * message status and redraws the list.
 */
package com.evrerel.ercs.taskflow.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.taskflow.PictureScanActivity;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskChangedMessage;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskResult;
import com.evrerel.ercs.taskflow.util.AudioPlayer;
import com.evrerel.ercs.taskflow.util.MyPlayListener;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestEngine;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface;
import com.evrerel.ercs.taskflow.util.TaskStatusOperation;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.photoview.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatusAdapter extends BaseAdapter {
    /**
     * These codes are compared with getContentType(); code 0 marks the opening entry and selects
     * the first-entry layout, and the other codes pick which content block an ordinary row shows.
     */
    private final int STATUS_TEXT = 1;      //纯文字
    private final int STATUS_PIC = 2;       //单张图片
    private final int STATUS_AUDIO=3;       //语音
    private final int STATUS_COMPLETE=7;    //完成
    private final int STATUS_FIRST = 0;     //首条动态
    /**
     * View-type indexes returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount()-1 so the list can recycle rows by type.
     */
    public static final int FIRST_STATUS = 0;
    public static final int OTHER_STATUS = 1;
    /**
     * Values of getRead() on a message; only UNREAD shows the unread dot and triggers the
     * mark-as-read calls when a voice clip is played.
     */
    private final int READ=0;
    private final int UNREAD=1;
    /**
     * Values of getStatus() on a message, mapped to the spinner and failure icon by displayStatus;
     * any value other than SENDING or SEND_FAILED hides both.
     */
    private final int SENDING = 2;// 发送中
    private final int SEND_SUCCESS = 0;// 发送成功
    private final int SEND_FAILED = -1;// 发送失败

    /**
     * Supplies the task ID when a failed message is resent.
     */
    private Task task;
    private Context mContext;
    private ArrayList<TaskChangedMessage> mArrayList;
    /**
     * The picture messages handed to the picture viewer; scanPicture looks up the tapped message
     * in this list to choose the starting page.
     */
    private ArrayList<TaskMessage> picMessages;
    private TaskFlowRequestEngine mEngine;
    private AudioPlayer mPlayer;
    private String title;
    private Dialog mListDialog;
    private DisplayMetrics mDisplayMetrics;

    /**
     * Holds the row most recently long-pressed, so the copy menu's click handler acts on that
     * row's message.
     */
    private TaskChangedMessage mTaskChangedMessage;
    /**
     * Thumbnail sizes derived from screen width; with a 1080-pixel-wide screen these are 270 and
     * 360.
     */
    public int small_img_width_4; //屏幕宽度的4分之1
    public int small_img_width_3; //屏幕宽度的3分之1

    /**
     * The thumbnail widths are computed once here from the display metrics, so later changes to
     * screen width are not reflected in them.
     */
    public TaskStatusAdapter(Task task, Context context, ArrayList<TaskChangedMessage> mArrayList, ArrayList<TaskMessage> picMessages, AudioPlayer mPlayer) {
        this.task = task;
        this.mContext = context;
        this.mArrayList = mArrayList;
        this.picMessages = picMessages;
        this.mPlayer=mPlayer;
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        small_img_width_4 = mDisplayMetrics.widthPixels / 4;
        small_img_width_3 = mDisplayMetrics.widthPixels / 3;
        mEngine = new TaskFlowRequestEngine();
    }

    public ArrayList<TaskMessage> getPicMessages() {
        return picMessages;
    }

    public void setPicMessages(ArrayList<TaskMessage> picMessages) {
        this.picMessages = picMessages;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows instead of failing.
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // For any position inside getCount() this returns the message at that position.
        return position != mArrayList.size() + 1 ? mArrayList.get(position) : position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取每个position的ViewType
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // Only content type 0 uses the first-entry layout; every other type, including unknown
        // ones, uses the ordinary row layout.
        return mArrayList.get(position).getmStatus().getContentType() == STATUS_FIRST ? FIRST_STATUS : OTHER_STATUS;
    }

    /**
     * 获取viewType的数量
     *
     * @return
     */
    @Override
    public int getViewTypeCount() {
        // Two layouts exist, first entry and ordinary row, so the list keeps a separate recycling
        // pool for each.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        final ViewHolder holder;

        // A new row is inflated only when there is no recycled view; the holder is stored in the
        // view's tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            if (type == FIRST_STATUS) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.taskflow_status_first_item, null);
            } else if (type == OTHER_STATUS) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.taskflow_status_item, null);
            }
            holder = new ViewHolder(type, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every visibility and listener below is set again on each bind, because a recycled view
        // still carries the state of the message it showed before.
        final TaskChangedMessage mTaskStatus = mArrayList.get(position);
        holder.iv_otherflag.setVisibility(View.VISIBLE);
        // Rows whose flag is off hide the avatar, name and time, so messages shown under one
        // header look like a single run from the same sender.
        if (mTaskStatus.isFlagShow()) {
            holder.rl_logo_and_name.setVisibility(View.VISIBLE);
            ContactInfo contactInfo = mTaskStatus.getmContactInfo();
            // When no contact info is attached, the avatar, name and click listener keep whatever
            // the recycled view last showed.
            if (contactInfo != null) {
                contactInfo.showAvatar(holder.iv_user_logo, mContext);
                holder.tv_user_name.setText(contactInfo.name);
                holder.iv_user_logo.setOnClickListener(new ContactInfoClickListener(mTaskStatus));
            }
            holder.tv_status_time.setVisibility(View.VISIBLE);
            holder.tv_status_time.setText(mTaskStatus.getmStatusTime());
        } else {
            holder.rl_logo_and_name.setVisibility(View.GONE);
            holder.tv_status_time.setVisibility(View.GONE);
        }

        // Ordinary rows that are not text hide the text block and lose its long-press handler;
        // first entries and text rows get the copy menu.
        if (type == OTHER_STATUS && mTaskStatus.getmStatus().getContentType() != STATUS_TEXT) {
            holder.rl_task_status_text.setVisibility(View.GONE);
            holder.rl_task_status_text.setOnLongClickListener(null);
        } else {
            holder.rl_task_status_text.setVisibility(View.VISIBLE);
            holder.rl_task_status_text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Stores the pressed row in the shared field, so the dialog's click handler
                    // copies the message that was pressed most recently.
                    mTaskChangedMessage = mTaskStatus;
                    String[] charSequences = {
                            mContext.getResources().getString(R.string.menu_copy_message)};
                    // The dialog title is the sender's user name, or a localized "unknown" string
                    // when the name is null.
                    title = mTaskChangedMessage.getmStatus().getUser().getUserName();
                    if (title == null) {
                        title = mContext.getResources().getString(R.string.name_unknow);
                    }
                    // The cast assumes the adapter was created with an Activity context, since the
                    // dialog factory takes an Activity.
                    mListDialog = DialogFactory.getListDialog((Activity) mContext, title, charSequences, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            switch (i) {
                                case 0:
                                    if(mTaskChangedMessage!=null){
                                        // Copying is offered only for text and first-entry
                                        // content; for other types the dialog closes without
                                        // copying or showing a toast.
                                        if (mTaskChangedMessage.getmStatus().getContentType() == STATUS_TEXT || mTaskChangedMessage.getmStatus().getContentType() == STATUS_FIRST) {
                                            TaskStatusOperation.copyMessage(RCSApp.getInstance().getApplicationContext(), mTaskChangedMessage.getmStatus().getContentType(), mTaskChangedMessage.getmStatus().getContent());
                                            Toast.makeText(mContext, mContext.getResources().getString(R.string.copyed), Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.cope_failed), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                            // The dialog is dismissed and the reference cleared whichever menu
                            // item was chosen.
                            mListDialog.dismiss();
                            mListDialog = null;
                        }
                    });
                    mListDialog.show();
                    return false;
                }
            });
        }

        // The opening entry shows its trimmed content with emoji spans; null, empty or
        // whitespace-only content shows an empty string.
        if (type == FIRST_STATUS) {
            if(TextUtils.isEmpty(mTaskStatus.getmStatus().getContent())){
                holder.tv_status_text.setText("");
            }else if (!TextUtils.isEmpty(mTaskStatus.getmStatus().getContent().trim())) {
                CharSequence s = EmojiManager.addSmileySpans(mTaskStatus.getmStatus().getContent().trim());
                holder.tv_status_text.setText(s);
            }else{
                holder.tv_status_text.setText("");
            }
        } else if (type == OTHER_STATUS) {
            // Resets the unread dot and shows the content area first, so a recycled row does not
            // keep the previous message's state.
            holder.iv_voice_unread.setVisibility(View.GONE);
            holder.rl_task_status_layout.setVisibility(View.VISIBLE);
            displayStatus(mTaskStatus.getmStatus().getStatus(), holder.pb_send, holder.iv_send_failded);
            // Only failed messages get a resend handler; other rows clear it, so a recycled row
            // cannot resend a message it no longer shows.
            if(mTaskStatus.getmStatus().getStatus()==SEND_FAILED){
                holder.rl_send_status.setOnClickListener(new ReSendStatusClickListner(mTaskStatus.getmStatus(),holder.pb_send,holder.iv_send_failded));
            }else{
                holder.rl_send_status.setOnClickListener(null);
            }
            holder.rl_task_status_audio_read_layout.setVisibility(View.GONE);
            if (mTaskStatus.getmStatus().getContentType() == STATUS_TEXT) {
                holder.rl_task_status_text.setVisibility(View.VISIBLE);
                holder.rl_task_status_audio_layout.setVisibility(View.GONE);
                holder.rl_task_status_picture_layout.setVisibility(View.GONE);
                holder.rl_complete_layout.setVisibility(View.GONE);
                if(mTaskStatus.getmStatus().getContent()==null){
                    holder.tv_status_text.setText("");
                }else{
                    holder.tv_status_text.setText(EmojiManager.addSmileySpans(mTaskStatus.getmStatus().getContent().trim()));
                }
            }else if(mTaskStatus.getmStatus().getContentType()==STATUS_AUDIO){
                // Tapping a voice clip starts or stops playback, and an unread clip is marked read
                // in the local database, on the server, and in memory; the in-memory update keeps
                // later taps from repeating the two calls.
                holder.rl_task_status_audio_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadAudio(mTaskStatus,holder.iv_voice);
                        holder.iv_voice_unread.setVisibility(View.GONE);
                        if(mTaskStatus.getmStatus().getRead()==UNREAD){
                            DaoFactory.getTaskDaoInstance(mContext).updateAudioRead(mTaskStatus.getmStatus().getMessageId());
                            mEngine.setStatusRead(ProfileDO.getInstance().groupCode,ProfileDO.getInstance().uid,mTaskStatus.getmStatus().getMessageId());
                            mTaskStatus.getmStatus().setRead(READ);
                        }
                    }
                });
                holder.rl_task_status_text.setVisibility(View.GONE);
                holder.rl_task_status_picture_layout.setVisibility(View.GONE);
                holder.rl_complete_layout.setVisibility(View.GONE);
                holder.rl_task_status_audio_layout.setVisibility(View.VISIBLE);
                holder.rl_task_status_audio_context.setVisibility(View.VISIBLE);
                holder.rl_task_status_audio_context.setVisibility(View.VISIBLE);
                //语音气泡宽度随时长变化：5s以下最短，60s以上最长
                ViewGroup.LayoutParams layoutParams = holder.rl_task_status_audio_context.getLayoutParams();
                if(mTaskStatus.getmStatus().getRead()==UNREAD){
                    holder.iv_voice_unread.setVisibility(View.VISIBLE);
                }else{
                    holder.iv_voice_unread.setVisibility(View.GONE);
                }
                holder.rl_task_status_audio_read_layout.setVisibility(View.VISIBLE);
                int minAudioWidth=mDisplayMetrics.widthPixels/10;
                int maxAudioWidth=mDisplayMetrics.widthPixels/10*5;
                if(mTaskStatus.getmStatus().getAudioDuration()<5){
                    layoutParams.width=minAudioWidth;
                }else if(mTaskStatus.getmStatus().getAudioDuration()>60){
                    layoutParams.width=maxAudioWidth;
                }else{
                    // Integer arithmetic: the multiplication runs before the division by 60, so
                    // fractional pixels are dropped only once.
                    layoutParams.width=minAudioWidth+(maxAudioWidth-minAudioWidth)*mTaskStatus.getmStatus().getAudioDuration()/60;
                }
                holder.rl_task_status_audio_context.setLayoutParams(layoutParams);
            }else if(mTaskStatus.getmStatus().getContentType()==STATUS_PIC){
                holder.rl_task_status_picture_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scanPicture(mTaskStatus);
                    }
                });
                holder.rl_task_status_text.setVisibility(View.GONE);
                holder.rl_task_status_picture_layout.setVisibility(View.VISIBLE);
                holder.rl_task_status_audio_layout.setVisibility(View.GONE);
                holder.rl_complete_layout.setVisibility(View.GONE);
                // Gives the picture a rounded corner radius of 15 before it is sized and loaded.
                holder.iv_task_one_pic.setRect_adius(15);
                loadBitmap(mTaskStatus, holder.iv_task_one_pic, holder.rl_task_status_picture_layout);
            }else if(mTaskStatus.getmStatus().getContentType()==STATUS_COMPLETE){
                holder.rl_task_status_text.setVisibility(View.GONE);
                holder.rl_task_status_audio_layout.setVisibility(View.GONE);
                holder.rl_task_status_picture_layout.setVisibility(View.GONE);
                holder.rl_complete_layout.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * 播放录音
     * @param msg
     */
    private void loadAudio(TaskChangedMessage msg,ImageView image){
        // Prefers a local file at the path stored in the content field; when the content is null
        // or no file exists there, the clip is played from the audio URL instead.
        AudioPlayer.PlayTask task;
        if(msg.getmStatus().getContent()!=null && new File(msg.getmStatus().getContent()).exists()){
            Uri uri = Uri.parse("file://" + msg.getmStatus().getContent());
            task = mPlayer.createPlayTask(uri,new MyPlayListener(image,msg.getmStatus().getContent()));
            // The player works as a toggle: when it reports it already holds this clip, the queue
            // is cleared and playback stops; otherwise the queue is cleared and this clip alone is
            // queued and started.
            if(mPlayer.hasTask(task)){
                mPlayer.removeAllTask();
            }else{
                mPlayer.removeAllTask();
                mPlayer.addTask(task);
                mPlayer.start();
            }
        }else{
            Uri uri=Uri.parse(msg.getmStatus().getAudioUrl());
            task = mPlayer.createPlayTask(uri,new MyPlayListener(image,msg.getmStatus().getAudioUrl()));
            if(mPlayer.hasTask(task)){
                mPlayer.removeAllTask();
            }else{
                mPlayer.removeAllTask();
                mPlayer.addTask(task);
                mPlayer.start();
            }
        }
    }

    /**
     * 浏览图片
     * @param mChangedMessage
     */
    private void scanPicture(TaskChangedMessage mChangedMessage) {
        // indexOf finds the tapped message in the shared picture list and passes that index as the
        // viewer's starting page; it is -1 if the message is not in the list.
        TaskMessage message=mChangedMessage.getmStatus();
        int index=picMessages.indexOf(message);
        Bundle bundle = new Bundle();
        // The whole picture list goes into a bundle under the "picScan" extra, so the viewer can
        // page through every picture in the feed.
        bundle.putParcelableArrayList("pic_messages", picMessages);
        bundle.putInt("pic_initial_item", index);
        Intent intent = new Intent(mContext, PictureScanActivity.class);
        intent.putExtra("picScan", bundle);
        mContext.startActivity(intent);
    }

    /**
     * Shows the spinner while sending and the failure icon after a failure; success and any other
     * status hide both.
     */
    private void displayStatus(int status, ProgressBar mBar, ImageView mView) {
        switch (status) {
            case SEND_FAILED:
                mBar.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
                break;
            case SENDING:
                mBar.setVisibility(View.VISIBLE);
                mView.setVisibility(View.GONE);
                break;
            default:
                mBar.setVisibility(View.GONE);
                mView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sizes the thumbnail view and its surrounding mask from the picture's height-to-width ratio,
     * then loads the image. A local file is used first, then the thumbnail URL, and otherwise a
     * placeholder icon is shown.
     */
    public void loadBitmap(TaskChangedMessage msg, ImageView imageView, RelativeLayout imageMask) throws OutOfMemoryError {
        if (msg.getmStatus().getContent() != null && new File(msg.getmStatus().getContent()).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only the outWidth and outHeight fields
            // without decoding pixels, so the size can be read cheaply.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(msg.getmStatus().getContent(), options);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            float h_w;
            // For any rotation other than 0 or 180 degrees, such as 90 or 270, the stored width
            // and height are swapped, so the ratio is computed as width over height to match the
            // picture as it is shown.
            if(ImageUtil.readPictureDegree(msg.getmStatus().getContent())!=0 && ImageUtil.readPictureDegree(msg.getmStatus().getContent())!=180){
                h_w = Float.intBitsToFloat(options.outWidth) / Float.intBitsToFloat(options.outHeight);
            }else{
                h_w = Float.intBitsToFloat(options.outHeight) / Float.intBitsToFloat(options.outWidth);
            }
            // Tall picture: with a 270-pixel quarter width and ratio 2.5 the height is 675; that
            // exceeds 540, so it is cut to 405, and the mask becomes 274 by 409.
            if (h_w > 1) {
                layoutParams.width = small_img_width_4;
                layoutParams.height = (int) (small_img_width_4 * h_w);
                // The cut-off is twice the quarter width, but the clipped height is one and a half
                // times it, so very tall pictures are shown shorter than the cut-off.
                if (layoutParams.height > small_img_width_4 * 2) {
                    layoutParams.height = (int) (small_img_width_4 * 1.5);
                }
                // The mask is four pixels larger than the image in each direction; its height is
                // recalculated when the image height was clipped, so the mask still matches the
                // image.
                if (imageMask != null) {
                    imageMask.getLayoutParams().width = small_img_width_4 + 4;
                    imageMask.getLayoutParams().height = (int) (small_img_width_4 * h_w) + 4;
                    if (layoutParams.height == (int) (small_img_width_4 * 1.5)) {
                        imageMask.getLayoutParams().height = (int) (small_img_width_4 * 1.5) + 4;
                    }
                }
            } else {
                layoutParams.width = small_img_width_3;
                layoutParams.height = (int) (small_img_width_3 * h_w);
                if ((int) (small_img_width_3 * h_w) < 150) {
                    layoutParams.height = small_img_width_4;
                }
                if (imageMask != null) {
                    imageMask.getLayoutParams().width = small_img_width_3 + 4;
                    imageMask.getLayoutParams().height = (int) (small_img_width_3 * h_w) + 4;
                    if (layoutParams.height == small_img_width_4) {
                        imageMask.getLayoutParams().height = small_img_width_4 + 4;
                    }
                }
            }
            ImageLoader.getInstance().displayImage("file://" + msg.getmStatus().getContent(), imageView);
        }else if(msg.getmStatus().getThumbnailPic()!=null && !"".equals(msg.getmStatus().getThumbnailPic())){
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // When either stored dimension is 0 the ratio is undefined, so a square of one third
            // of the screen width is used.
            if(msg.getmStatus().getPicHeight()==0 || msg.getmStatus().getPicWidth()==0){
                layoutParams.width = small_img_width_3;
                layoutParams.height = small_img_width_3;
                if (imageMask != null) {
                    imageMask.getLayoutParams().width = small_img_width_3 + 4;
                    imageMask.getLayoutParams().height = small_img_width_3 + 4;
                }
            }else{
                float h_w;
                // Same sizing rules as the local-file branch, but no rotation is applied because
                // only the stored height and width are known.
                h_w = Float.intBitsToFloat(msg.getmStatus().getPicHeight()) / Float.intBitsToFloat(msg.getmStatus().getPicWidth());
                if (h_w > 1) {
                    layoutParams.width = small_img_width_4;
                    layoutParams.height = (int) (small_img_width_4 * h_w);
                    if (layoutParams.height > small_img_width_4 * 2) {
                        layoutParams.height = (int) (small_img_width_4 * 1.5);
                    }
                    if (imageMask != null) {
                        imageMask.getLayoutParams().width = small_img_width_4 + 4;
                        imageMask.getLayoutParams().height = (int) (small_img_width_4 * h_w) + 4;
                        if (layoutParams.height == (int) (small_img_width_4 * 1.5)) {
                            imageMask.getLayoutParams().height = (int) (small_img_width_4 * 1.5) + 4;
                        }
                    }
                } else {
                    layoutParams.width = small_img_width_3;
                    layoutParams.height = (int) (small_img_width_3 * h_w);
                    if ((int) (small_img_width_3 * h_w) < 150) {
                        layoutParams.height = small_img_width_4;
                    }
                    if (imageMask != null) {
                        imageMask.getLayoutParams().width = small_img_width_3 + 4;
                        imageMask.getLayoutParams().height = (int) (small_img_width_3 * h_w) + 4;
                        if (layoutParams.height == small_img_width_4) {
                            imageMask.getLayoutParams().height = small_img_width_4 + 4;
                        }
                    }
                }
            }
            ImageLoader.getInstance().displayImage(msg.getmStatus().getThumbnailPic(), imageView);
        }else{
            // Neither a local file nor a thumbnail URL is available, so a generic picture icon is
            // shown at the view's current size.
            imageView.setImageResource(R.drawable.mail_picture_attachfile_icon);
        }
    }
    /**
     * Caches the child views of one row. The fields set inside the type check exist only in the
     * ordinary row layout and stay null for first-entry rows, which getView touches only for
     * ordinary rows.
     */
    private class ViewHolder {
        private RelativeLayout rl_logo_and_name;// 头像动态
        private RelativeLayout rl_task_status_text;// 纯文本的动态内容
        private ImageView iv_user_logo;// 发送者的logo
        private TextView tv_user_name;// 发送者的姓名
        private ImageView iv_otherflag;// 是否外部成员显示
        private TextView tv_status_time;// 发送动态的时间
        private TextView tv_status_text;// 纯文本类型动态的内容

        private RelativeLayout rl_task_status_layout;// 除了纯文本的内容布局
        private RelativeLayout rl_task_status_picture_layout;// 动态内容为图片时的整体layout
        private RoundImageView iv_task_one_pic;// 当动态由单张图片组成时
        private ImageView iv_myflag;// 是否外部成员显示
        private RelativeLayout rl_task_status_audio_context;// 语音类型动态的内容
        private ImageView iv_voice;// 语音播放按钮
        private RelativeLayout rl_task_status_audio_layout;// 语音类型的动态整体内容
        /**
         * Holds the unread indicator for voice rows; getView shows it only for voice messages.
         */
        private RelativeLayout rl_task_status_audio_read_layout;
        private RelativeLayout rl_complete_layout;// 任务完成的动态内容
        private ImageView iv_voice_unread;//语音未读图标
        private RelativeLayout rl_send_status;//发送状态
        private ProgressBar pb_send;//发送中
        private ImageView iv_send_failded;//发送失败

        /**
         * The type must match the layout the view was inflated from, otherwise lookups for the
         * ordinary-row fields return null.
         */
        public ViewHolder(int type, View view) {
            rl_task_status_layout=(RelativeLayout)view.findViewById(R.id.rl_task_status_layout);
            iv_user_logo = (ImageView) view.findViewById(R.id.iv_user_logo_frame);
            tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            iv_otherflag = (ImageView) view.findViewById(R.id.iv_otherflag);
            tv_status_time = (TextView) view.findViewById(R.id.tv_status_time);
            tv_status_text = (TextView) view.findViewById(R.id.tv_status_text);
            rl_logo_and_name = (RelativeLayout) view.findViewById(R.id.rl_logo_and_name);
            rl_task_status_text = (RelativeLayout) view.findViewById(R.id.rl_task_status_text);
            if (type == OTHER_STATUS) {
                iv_myflag = (ImageView) view.findViewById(R.id.iv_myflag);
                rl_task_status_audio_context = (RelativeLayout) view.findViewById(R.id.rl_task_status_audio_layout);
                rl_task_status_audio_layout=(RelativeLayout)view.findViewById(R.id.rl_task_status_audio_layout);

                rl_task_status_picture_layout = (RelativeLayout) view.findViewById(R.id.rl_task_status_picture_layout);
                iv_task_one_pic = (RoundImageView) view.findViewById(R.id.iv_task_one_pic);
                iv_voice=(ImageView)view.findViewById(R.id.iv_voice);
                rl_complete_layout=(RelativeLayout)view.findViewById(R.id.rl_complete_layout);
                iv_voice_unread=(ImageView)view.findViewById(R.id.iv_voice_unread);
                pb_send=(ProgressBar)view.findViewById(R.id.pb_send);
                iv_send_failded=(ImageView)view.findViewById(R.id.iv_send_failded);
                rl_task_status_audio_read_layout=(RelativeLayout)view.findViewById(R.id.rl_task_status_audio_read_layout);
                rl_send_status=(RelativeLayout)view.findViewById(R.id.rl_send_status);
            }
        }
    }
    /**
     * Opens the contact detail screen for the sender of a row, passing the contact info as a
     * parcelable; when the sender is not known to exist, it shows a toast instead.
     */
    private class ContactInfoClickListener implements View.OnClickListener {
        public ContactInfoClickListener(TaskChangedMessage info){
            this.info = info;
        }

        TaskChangedMessage info;
        @Override
        public void onClick(View view) {
            if(info.isExist()){
                Intent intent = new Intent(mContext, ContactsDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("contactInfo", info.getmContactInfo());
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }else{
                Toast.makeText(mContext, mContext.getResources().getString(R.string.task_user_unknown), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for confirmation and then resends a failed message. It marks the row as sending right
     * away, and the engine callback passes the result to doReSendResult.
     */
    private class ReSendStatusClickListner implements View.OnClickListener{
        private TaskMessage mMessage;
        private ProgressBar mProgressBar;
        /**
         * These are the views of the row bound when the listener was created; the list redraw in
         * doReSendResult updates whichever row holds the message by then.
         */
        private ImageView mImageView;
        public ReSendStatusClickListner(TaskMessage mMessage, ProgressBar mProgressBar, ImageView mImageView) {
            this.mMessage = mMessage;
            this.mProgressBar=mProgressBar;
            this.mImageView=mImageView;
        }

        @Override
        public void onClick(View view) {
            View.OnClickListener okEvent=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner is shown before the request starts, so the row shows progress
                    // while the server call is pending.
                    displayStatus(SENDING,mProgressBar,mImageView);
                    if(mMessage.getContentType()==STATUS_TEXT){
                        // Text messages are resent with their original packet ID, sender ID, task
                        // ID and content.
                        mEngine.createTextDynamic(mMessage.getPacketId(), mMessage.getUser().getUserID(), task.getTaskID(), mMessage.getContent(), new TaskFlowRequestInterface.CreateTextDynamicCallback() {
                            @Override
                            public void createTextDynamicCallback(int resultCode, String result, String packetID) {
                                doReSendResult(resultCode, result, mMessage);
                            }
                        });
                    }else if(mMessage.getContentType()==STATUS_AUDIO || mMessage.getContentType()==STATUS_PIC){
                        // Voice and picture messages need a local file path in the content field;
                        // the name sent is the part from the last slash on, slash included, so
                        // "/sdcard/a/b.jpg" sends "/b.jpg".
                        if(!TextUtils.isEmpty(mMessage.getContent())){
                            int index=mMessage.getContent().lastIndexOf("/");
                            String filename=mMessage.getContent().substring(index);
                            mEngine.createMediaDynamic(mContext,mMessage.getPacketId(), mMessage.getUser().getUserID(), task.getTaskID(), mMessage.getContentType(),filename,mMessage.getAudioDuration() , new File(mMessage.getContent()), new TaskFlowRequestInterface.CreateMediaDynamicCallback() {
                                @Override
                                public void createMediaDynamicCallback(TaskResult taskResult, String result, String packetID, long messageID) {
                                    // A missing result object is reported as code -1, so
                                    // doReSendResult treats it as a failure.
                                    if(taskResult==null){
                                        doReSendResult(-1,result,mMessage);
                                    }else{
                                        doReSendResult(taskResult.getResult(),result,mMessage);
                                    }
                                }

                                @Override
                                public void uploadProgress(int progress) {

                                }
                            });
                        }
                    }
                }
            };
            // The confirm dialog has no handler for cancel; the resend starts only from the
            // confirm button.
            Dialog dialog=DialogFactory.getConfirmDialog((Activity)mContext,R.string.dialog_title_default, R.string.dialog_resend_message_prompt_content,R.string.btn_subject_cancel, R.string.chatting_resend, null, okEvent);
            dialog.show();
        }
    }

    /**
     * The resend counts as successful only when the response text is non-empty and the code is 0.
     * Anything else shows the failure icon again. The list is redrawn, so the row that now holds
     * the message shows its state, whichever view it was bound to when the resend started.
     */
    private void doReSendResult(int resultCode,String result,TaskMessage message) {
        // An empty response counts as a failure whatever the code, because no status ID could be
        // read from it.
        if (!TextUtils.isEmpty(result)) {
            if (resultCode == 0) {
                message.setStatus(SEND_SUCCESS);
                // The list is redrawn before the database update, so the row leaves the sending
                // state even if the response cannot be parsed.
                notifyDataSetChanged();
                try {
                    JSONObject object = new JSONObject(result);
                    // If the response has no status_id field, 0 is stored as the message ID along
                    // with the packet ID.
                    long messageid=0;
                    if(object.has("status_id")){
                        messageid = object.getLong("status_id");
                    }
                    DaoFactory.getTaskDaoInstance(mContext).updateMessageStatus(message.getPacketId(), messageid);
                } catch (JSONException e) {
                    MyLogger.getLogger("TaskStatusAdapter").e("doReSendResult",e);
                }
            }else{
                notifyDataSetChanged();
            }
        }else{
            notifyDataSetChanged();
        }
    }
}
