package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.ui.explorer.ExplorerActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;
import com.evrerel.ercs.view.photoview.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MessageActivity extends Activity implements
		RecipientCache.ContactChangeListener, XListView.IXListViewListener {
    private static final MyLogger logger = MyLogger.getLogger("XXX");

    public static ArrayList<RcsMessage> array_msg = new ArrayList<RcsMessage>();
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<Integer, RcsMessage>();

    public ArrayList<RcsMessage> array_pic = new ArrayList<RcsMessage>();
    private XListView mListView;
    private MyEditText mEditText;
    private MessageAdapter mAdapter;
    /** 总的的消息数量 */
    private int totleCount;
    /** 记录查询历史记录其实位置 */
    private int startIndex;
    private PackageManager pManager;
    private String address;
    private int numberSize = 20;

    private boolean isLoading = false;
    private boolean isMessageSend;
    private boolean isFirstLoad;
    public String title = "";
    private int endPosition;
    private Dialog mListDialog;

    private String mCurrentRecipient; //当前聊天联系人的地址
    private Conversation mConversation;
    private boolean mDraftIsQueried= false;
    private boolean mHasDraft = false;
    private boolean mHasMarkConversationReaded = false;

    private class MessageAdapter extends CursorAdapter {
        private void setFileDrawable(String path, final ViewHolder holder, int from_type) {
            String originalPath = path;
            // Matching uses a lowercased copy with a fixed locale, so "PHOTO.JPG" matches "jpg"
            // whatever the device language is. Loading and icon lookup still use originalPath,
            // because file paths are case sensitive.
            path = path.toLowerCase(Locale.ENGLISH);

            if (path.endsWith("apk")) {
                // For from_type 1 only the generic APK icon is shown. In every other case the
                // package file is read so that its own icon and label can be shown.
                if (1 == from_type) {
                    holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_content_apk));
                } else {

                    ApplicationInfo appInfo = ExplorerActivity.getApplicationInfo(MessageActivity.this, originalPath);
                    if (appInfo != null) {
                        holder.ivRound.setImageDrawable(pManager.getApplicationIcon(appInfo));
                        // The application label replaces the message text in this row.
                        holder.tvMessage.setText(pManager.getApplicationLabel(appInfo));
                    } else {
                        holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_content_apk));
                    }
                }
            } else if (path.endsWith("txt")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_text));
            } else if (path.endsWith("xls") || path.endsWith("xlsx")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_excel));
            } else if (path.endsWith("doc") || path.endsWith("docx")) {
                holder.ivRound
                        .setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_word));
            } else if (path.endsWith("ppt") || path.endsWith("pptx")) {
                holder.ivRound
                        .setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_ppt));
            } else if (path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("jpg")) {
                // Only a value containing "/" is treated as a local file and loaded through the
                // image loader. A bare name gets the attachment placeholder.
                if (path.contains("/")) {
                    ImageLoader.getInstance().displayImage("file://" + originalPath, holder.ivRound);
                } else {
                    holder.ivRound.setImageDrawable(getResources().getDrawable(
                            R.drawable.mail_picture_attachfile_icon));
                }
            } else if (path.endsWith("mp3") || path.endsWith("amr") || path.endsWith("w4a")
                    || path.endsWith("wma") || path.endsWith("aac")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_music));
            } else if (path.endsWith("rmvb") || path.endsWith("3gp") || path.endsWith("rm")
                    || path.endsWith("asf") || path.endsWith("mp4") || path.endsWith("avi")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_video));
            }
        }

        /**
         * Precondition: the cursor is on the row being bound. Column 5 holds the message time in
         * milliseconds, and rows are compared with the one just above.
         */
        private void setDateElement(Cursor cursor, TextView tvTime) {
            long current_time = cursor.getLong(5);
            // On the first row moveToPrevious fails and leaves the cursor before the start. The
            // moveToNext at the end therefore returns it to the same row in both branches.
            // Removing that call would leave the adapter on the wrong row.
            if (cursor.moveToPrevious()) {
                long previous_time = cursor.getLong(5);
                long delta = current_time - previous_time;
                // 5 * 60 * 1000 = 300000 ms. A message sent less than five minutes after the
                // previous one gets no time header.
                if (delta < 5 * 60 * 1000) {
                    tvTime.setVisibility(View.GONE);
                } else {
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(Utility.getDetailFormattedTime(MessageActivity.this, current_time));
                }
            } else {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(Utility.getDetailFormattedTime(MessageActivity.this, current_time));
            }
            cursor.moveToNext();
        }

        @Override
        protected void onContentChanged() {
            // With no conversation yet, one is created for the recipient. The conversation is only
            // re-queried when a positive id comes back.
            if (mConversation != null) {
                totleCount = getNewCount();
                queryMessageList(mConversation.getId(), startIndex);
            } else {
                int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
                if (converId > 0) {
                    queryConversation(mCurrentRecipient);
                }
            }
        }

        private class MyImageClickListener implements View.OnClickListener {
            int img_position;

            public MyImageClickListener(int img_positon, int from_type) {
                img_position = img_positon;
            }

            @Override
            public void onClick(View v) {
                // The bounds check skips the click when array_pic has shrunk after this listener
                // was made. The from_type argument is not stored.
                if (array_pic.size() > 0 && img_position < array_pic.size()) {
                    Intent intent = new Intent();
                    // The Intent gets its own copy, so a later clearImgList does not change the
                    // list handed to the image browser.
                    ArrayList<RcsMessage> messages = new ArrayList<RcsMessage>(array_pic);
                    intent.putParcelableArrayListExtra("path_list", messages);
                    intent.putExtra("position", img_position);
                    intent.putExtra("address", mCurrentRecipient);
                    intent.putExtra("image_from_type", 100);
                    if (mConversation != null && mConversation.getType() == 1) {
                        intent.putExtra("title", mConversation.getDisplayName());
                    }
                    intent.setClass(MessageActivity.this, ImageBrowserActivity.class);
                    startActivity(intent);
                }
            }
        }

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
                    startActivity(intent);
                } else {
                    Toast.makeText(MessageActivity.this,
                            getResources().getString(R.string.name_detail_unknow), Toast.LENGTH_SHORT).show();
                }
            }
        }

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

        /** 切换消息的选中状态 */
        private class MyViewListener implements View.OnClickListener {
            private ViewHolder holder;

            public MyViewListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                // Selection is kept in the static mRcsMap, keyed by message id. sendOrRecv 1 uses
                // the left checkbox and 0 the right one. Any other value does nothing.
                if (holder.rcsMessage.sendOrRecv == 1) {
                    if (mRcsMap.get(holder.rcsMessage.id) != null) {
                        mRcsMap.remove(Integer.valueOf(holder.rcsMessage.id));
                        holder.cbSelect_other.setChecked(false);
                    } else {
                        holder.cbSelect_other.setChecked(true);
                        mRcsMap.put(holder.rcsMessage.id, holder.rcsMessage);
                    }
                } else if (holder.rcsMessage.sendOrRecv == 0) {
                    if (mRcsMap.get(holder.rcsMessage.id) != null) {
                        mRcsMap.remove(Integer.valueOf(holder.rcsMessage.id));
                        holder.cbSelect_me.setChecked(false);
                    } else {
                        mRcsMap.put(holder.rcsMessage.id, holder.rcsMessage);
                        holder.cbSelect_me.setChecked(true);
                    }
                }
            }
        }

        private class MyFileClickListener implements View.OnClickListener {
            private ViewHolder holder;

            public MyFileClickListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                // A ";" in content marks a file that has not been downloaded yet. A visible
                // pbOutgoing means a transfer is running.
                if (holder.rcsMessage.content.contains(";")) {
                    // 文件尚未下载：提示下载，或在下载中时提供取消下载
                    if (holder.pbOutgoing.getVisibility() == View.GONE) {
                        View.OnClickListener okEvent = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Transcript mode 1 lets the list follow the row update that the
                                // status change triggers.
                                mListView.setTranscriptMode(1);
                                ContentValues values = new ContentValues();
                                // Status 0 queues the download. Cancelling writes 6 instead.
                                values.put("_status", Integer.valueOf(0));
                                getContentResolver().update(ContentUris.withAppendedId(
                                        RcsContract.Message.CONTENT_URI, holder.rcsMessage.id), values, null, null);
                            }
                        };
                        DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default,
                                R.string.dialog_download_message_file_content, R.string.btn_subject_cancel,
                                R.string.chatting_download, null, okEvent).show();
                    } else {
                        mListDialog = DialogFactory.getListDialog(MessageActivity.this, title,
                                new String[]{"\u53d6\u6d88\u4e0b\u8f7d"}, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        mListView.setTranscriptMode(1);
                                        // This sets the running flag to false on the download task
                                        // for this message. It assumes mTaskDownMap holds an entry
                                        // for this id.
                                        MessageService.mTaskDownMap.get(holder.rcsMessage.id).isRunning = false;
                                        ContentValues values = new ContentValues();
                                        values.put("_status", Integer.valueOf(6));
                                        getContentResolver().update(ContentUris.withAppendedId(
                                                RcsContract.Message.CONTENT_URI, holder.rcsMessage.id), values, null, null);
                                        break;
                                    default:
                                        break;
                                }
                                mListDialog.dismiss();
                            }
                        });
                    }
                } else if (holder.pbOutgoing.getVisibility() == View.GONE) {
                    // A downloaded file is opened in another app, picked by the MIME type derived
                    // from its path. Nothing happens while the progress bar is showing.
                    File file = new File(holder.rcsMessage.content);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    String type = FileUtil.getFileType(file.getAbsolutePath());
                    intent.setDataAndType(Uri.fromFile(file), type);
                    startActivity(intent);
                }
            }
        }

    }
    private class MessageQueryHandler extends AsyncQueryHandler {

        public MessageQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 100:
                    if (cursor != null) {
                        // array_pic is cleared first so that a re-query rebuilds it rather than
                        // appending duplicates.
                        clearImgList();
                        while (cursor.moveToNext()) {
                            // Rows with content type 5 are left out of array_msg. Type 1 rows are
                            // also copied into array_pic, so the image browser sees every picture
                            // in the same order.
                            if (cursor.getInt(3) != 5) {
                                array_msg.add(new RcsMessage(cursor));
                            }

                            // 收集图片消息，供图片浏览使用
                            if (cursor.getInt(3) == 1) {
                                RcsMessage msg_pic = new RcsMessage();
                                msg_pic.id = cursor.getInt(0);
                                msg_pic.sendOrRecv = cursor.getInt(1);
                                msg_pic.content = cursor.getString(2);
                                msg_pic.contentType = cursor.getInt(3);
                                msg_pic.status = cursor.getInt(4);
                                msg_pic.address = cursor.getString(6);
                                msg_pic.time = cursor.getLong(5);
                                msg_pic.trsf = cursor.getString(7);
                                msg_pic.thumb_url = cursor.getString(9);
                                array_pic.add(msg_pic);
                            }
                        }
                        // The cursor is handed to the adapter and not closed here. By then it has
                        // been read to the end, and the adapter moves it for each row it binds.
                        mAdapter.changeCursor(cursor);
                        // An empty page outside the first load clears isLoading and asks for the
                        // next earlier page at once.
                        if (cursor.getCount() == 0 && !isFirstLoad) {
                            isLoading = false;
                            onRefresh();
                        } else {
                            if (isMessageSend || isFirstLoad) {
                                isMessageSend = false;
                                isFirstLoad = false;
                            } else {
                                if (isLoading) {
                                    // 保持listView停留在当前位置
                                    if (startIndex == 0) {
                                        mListView.setSelection(endPosition + 1);
                                    } else {
                                        if (mListView.getFirstVisiblePosition() == 0) {
                                            mListView.setSelection(numberSize + 1);
                                        } else {
                                            mListView.setSelection(mListView.getFirstVisiblePosition() + 1);
                                        }
                                    }
                                    isLoading = false;
                                }
                            }
                        }
                    }

                    // The draft is queried only once, after the first message result, and only
                    // when a conversation exists.
                    if (!mDraftIsQueried) {
                        mDraftIsQueried = true;
                        if (mConversation != null) {
                            queryMessageDraft(mConversation.getId());
                        }
                    }

                    break;
                case 101:
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            // Only the first row is used.
                            Conversation c = new Conversation(cursor);
                            ConversationCache.getInstance().saveConversationIfNotExist(c);
                            //如果已经保存于数据库中，id >0
                            if (c.getId() > 0) {
                                mConversation = c;

                                totleCount = getNewCount(); // 获取总的消息条数
                                // startIndex = max(total - numberSize, 0). With 55 messages the
                                // query starts at 35 and loads the last 20. With 12 messages it
                                // starts at 0.
                                startIndex = totleCount; // 开始位置
                                if (startIndex > numberSize) {
                                    startIndex = startIndex - numberSize;
                                } else {
                                    startIndex = 0;
                                }


                                // The conversation is marked read at most once per activity
                                // instance, even if this query runs again.
                                if (!mHasMarkConversationReaded) {
                                    //标记该会话为已读
                                    MessageService.getService().markConversationReaded(mConversation.getId());
                                    mHasMarkConversationReaded = true;
                                }

                                //查询消息列表
                                queryMessageList(c.getId(), startIndex);
                            }
                        } else {
                            // With no conversation row, id -1 is queried so the adapter still
                            // receives a cursor and the first-load path runs.
                            queryMessageList(-1, 0);
                        }

                        // This cursor is closed here because it is only read once and not kept by
                        // the adapter.
                        cursor.close();
                    }
                    break;
                case 102:
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            int type = cursor.getInt(3);
                            String content = cursor.getString(2);
                            // Only a type 0 row with non-null content is taken as a draft. The
                            // caret is placed after the restored text.
                            if (type == 0 && content
                                    != null) {
                                mHasDraft = true;
                                CharSequence cs = EmojiManager.addSmileySpans(content);
                                mEditText.setText(cs);
                                mEditText.setSelection(cs.length());
                            }
                        }
                        cursor.close();
                    }
                    break;
                default:
                    logger.d("Unknown query token: " + token);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
    }
}
