package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;
import com.evrerel.ercs.view.photoview.RoundImageView;
import com.evrerel.smackx.XMPPLoginConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat screen for mCurrentRecipient. It also acts as a recipient-cache contact listener and as the
 * pull-to-load listener of the message list.
 */
public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener,XListView.IXListViewListener{
	private static final MyLogger logger = MyLogger.getLogger("XXX");
	private XListView mListView;
	private MyEditText mEditText;
	private MessageAdapter mAdapter;
	private MessageQueryHandler mQueryHandler;

	private View rl_bottom;
	private View rl_more_bottom;

	private Conversation mConversation;

	private TextView mTitleView;

	/**
	 * Shared projection for both the message-list and draft queries, so both return rows of the
	 * same shape.
	 */
	private static final String[] sRcsMessageColumns = new String[] {
			"_id", "_send_recv",
			"_content", "_content_type",
			"_status", "_time",
			"_address",
			"_trsfId", "_scale",
			"_thumb_url", "_backup1",
			"_backup2", "_backup3",
			"_backup4", "_backup5" };

    public static int sendCount = 0;//发送群组文件个数

	public ArrayList<RcsMessage> array_pic = new ArrayList<RcsMessage>();
	/**
	 * Static, so it is shared by every instance of this screen; clearImgList empties it together
	 * with array_pic.
	 */
	public static ArrayList<RcsMessage> array_msg = new ArrayList<RcsMessage>();
	private String mCurrentRecipient;
	private String mImagePath;
	private boolean isScoll = false;
	private int totleCount;
    public String title="";

    private boolean showSelectCheck=false;

    public static boolean isFromReply=false;
    /**
     * Static selection of messages for multi-forward. The forward loop removes entries by message
     * id, so each key is expected to equal its message's id. doBack clears it when leaving
     * selection mode.
     */
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap=new ConcurrentHashMap<>();

    private Chat chat=null;

    private Handler handler=new Handler();

	public static int small_img_width_3;
	public static int small_img_width_4;


	private void onForwardMultiMessage(){
	    // First pass opens the contact picker (request code 99). When isFromReply is set, the
	    // selected messages are sent to mCurrentRecipient instead.
	    if(!isFromReply){
            Intent intent=new Intent(this, SelectContactTreeActivity.class);
            intent.putExtra("key_request_from", 105);
            startActivityForResult(intent, 99);
        }else{
            // Entries are copied to a list because the loop below removes them from the shared map
            // while iterating.
            List<Map.Entry<Integer, RcsMessage>> msges=new ArrayList<Map.Entry<Integer,RcsMessage>>(mRcsMap.entrySet());
            Collections.sort(msges, new Comparator<Map.Entry<Integer, RcsMessage>>() {
                @Override
                public int compare(Map.Entry<Integer, RcsMessage> o1, Map.Entry<Integer, RcsMessage> o2) {
                    
                    // Ascending id keeps forwarded messages in their original order.
                    return o1.getValue().id-o2.getValue().id;
                }
            });
            FileUtil.FileInfo fi = null;
            for(Map.Entry<Integer, RcsMessage> ent:msges){
                // A null result means another pass already sent and removed this message, so it is
                // skipped rather than sent twice.
                RcsMessage msg=mRcsMap.remove(ent.getValue().id);
                if(msg!=null){
                    switch (ent.getValue().contentType) {
                    case 0:
                    case 11:
                        // Without a "contact_address" extra the recipient is treated as a group
                        // and the text goes through the multi-user chat.
                        if(getIntent().getStringExtra("contact_address")==null){
                            MessageService.QuitGroupInfo qInfo=new MessageService.QuitGroupInfo();
                            qInfo.mContributionId=mCurrentRecipient;
                            MessageService.getService().sendMultlUserChatMessage(qInfo, ent.getValue().content, null, true);;
                        }else{
                            // One chat object is created and reused for every text message
                            // forwarded to the same recipient.
                            if(chat==null){
                                chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection())
                                        .createChat(StringUtils.getStringWithAppKey(mCurrentRecipient)+"@"+ XMPPLoginConfig.getInstance().getXmppServiceName(), null);
                            }
                            logger.e("chat.getParticipant():"+chat.getParticipant());
                            
                            MessageService.getService().sendChatMessage(chat, ent.getValue().content,null,true);
                        }
                        break;
                    case 1:
                        sendCount = 1;
                        fi = FileUtil.getFileInfo(this, ent.getValue().content);
                        ((FileUtil.FileInfo) fi).sendType=1;
                        // The conversation row is ensured and re-queried asynchronously. The file
                        // is queued whether or not a positive id came back.
                        if(mConversation==null){
                            int converId = MessageService.getService()
                                    .ensureConversationExists(
                                            0,
                                            mCurrentRecipient,
                                            null, 0); //建立一个新的会话
                            if(converId>0){
                                queryConversation(mCurrentRecipient);
                            }
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,1);
                        }else{
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,1);
                        }
                        break;
                    case 2:
                    case 10:
                        sendCount = 1;
                        fi = FileUtil.getFileInfo(this, ent.getValue().content);
                        ((FileUtil.FileInfo) fi).sendType=2;
                        
                        if(mConversation==null){
                            int converId = MessageService.getService()
                                    .ensureConversationExists(
                                            0,
                                            mCurrentRecipient,
                                            null, 0); //建立一个新的会话
                            if(converId>0){
                                queryConversation(mCurrentRecipient);
                            }
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,2);
                        }else{
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,2);
                        }
                        break;
                    case 6:
                        // Content containing ";" means the file is not yet downloaded; the part
                        // before ";" is named in the toast and nothing is sent.
                        if(ent.getValue().content.contains(";")){
                            Toast.makeText(this, ent.getValue().content.split(";")[0]+"还未下载，无法转发！",
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            sendCount = 1;
                            fi = FileUtil.getFileInfo(this, ent.getValue().content);
                            ((FileUtil.FileInfo) fi).sendType=6;
                            if(mConversation==null){
                                int converId = MessageService.getService()
                                        .ensureConversationExists(
                                                0,
                                                mCurrentRecipient,
                                                null, 0); //建立一个新的会话
                                if(converId>0){
                                    queryConversation(mCurrentRecipient);
                                }
                                MessageService.getService().preSendFile(mCurrentRecipient, fi,6);
                            }else{
                                MessageService.getService().preSendFile(mCurrentRecipient, fi,6);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            // Resetting isFromReply sends the next forward back through the contact picker.
            mAdapter.onContentChanged(); 
            isFromReply=false;
        }
    }

    public void onEmotions(View view){
        hideSoftInput();
        isScoll = true;
        // Keeps the list pinned to the newest message while the emoji panel opens.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The normal icon being visible means the panel is currently closed, so this branch opens
        // it; the else branch closes it.
        if(findViewById(R.id.iv_emoticons_normal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
            // The panel appears 100 ms after the keyboard hide request rather than at the same
            // moment.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.ll_face_container).setVisibility(View.VISIBLE);
                }
            },100);
            findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#f2f2f2"));
            findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#ffffff"));
            EmojiManager.initEmojiGrid(this, findViewById(R.id.ll_face_container), mEditText,0);
        }
        else{
            if(findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE)
                findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
        }
    }

    public void onVoice(View view){
        hideSoftInput();
        // Normal mode here, so the list does not jump to the bottom while in voice mode.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if(findViewById(R.id.iv_emoticons_normal).getVisibility() == View.INVISIBLE){
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
        }
        if(findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE)
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);

        findViewById(R.id.edittext_layout).setVisibility(View.GONE);
        findViewById(R.id.btn_press_to_speak).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
        findViewById(R.id.btn_send).setVisibility(View.GONE);
        findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.VISIBLE);
    }

    public void onKeyboard(View view){
        showSoftInput();
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
        findViewById(R.id.edittext_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
    }

	private void clearImgList() {
		array_msg.clear();
		array_pic.clear();
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Create a File for saving an image or video
	 */
	private File getOutputMediaFile(int type) {
		File mediaFile = null;
		File mediaStorageDir = new File(RCSApp.MTC_DATA_PATH, "MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.i("", "MessageActivity failed to create directory");
		} else {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.getDefault()).format(new Date());
			// Type 1 makes an image file and type 2 a video file; any other type returns null.
			// Null is also returned when the directory cannot be created. Names have one-second
			// resolution, so two files of the same type made in the same second share a name.
			if (type == 1) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");
			} else if (type == 2) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
			} else {
				return null;
			}
			Log.i("", mediaFile.getAbsolutePath());
			// Remembers the last path handed out for later use by this screen.
			mImagePath = mediaFile.getAbsolutePath();
		}
		return mediaFile;
	}



    /**
	 * 隐藏软件键盘
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}


	/**
	 * toggleSoftInput hides the keyboard if it is already shown.
	 */
	private void showSoftInput() {
		mEditText.requestFocus();
		mEditText.setFocusableInTouchMode(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}
    /**
     * Rounds to the nearest pixel. At density 2.0, 9 dp gives 9*2+0.5 = 18.5, which becomes 18 px.
     */
    public int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }

    private void queryMessageList(int conversationId) {
		// Cancelling the same token first means only the latest list query delivers a result.
		// Tokens 100, 101 and 102 tell list, conversation and draft results apart.
		mQueryHandler.cancelOperation(100);
		mQueryHandler.startQuery(100, null, RcsContract.Message.CONTENT_URI,
				sRcsMessageColumns,
				"_conversation_id = ? AND (_content_type != 0 OR _status != 0 ) ",
				new String[] { String.valueOf(conversationId) },
				"_id ASC ");
	}

	/**
	 * The "limit offset,count" clause rides in the sort-order string. With totleCount 50 and
	 * startIndex 30 it returns the 20 rows after the first 30 by _id. If startIndex exceeds
	 * totleCount the count is negative, which SQLite treats as no limit.
	 */
	private void queryMessageList(int conversationId,int startIndex) {
		mQueryHandler.cancelOperation(100);
		mQueryHandler.startQuery(100, null, RcsContract.Message.CONTENT_URI,
				sRcsMessageColumns,
				"_conversation_id = ? AND (_content_type != 0 OR _status != 0 ) ",
				new String[] { String.valueOf(conversationId) },
				"_id limit "+startIndex+","+(totleCount-startIndex));
	}

	private void queryConversation(String address) {
		// Such addresses match a conversation by _type 9 instead of by recipient id.
		if (address.contains("msggw1")) {
			mQueryHandler.cancelOperation(101);
			mQueryHandler.startQuery(101, null, RcsContract.Conversation.CONTENT_URI,
						Conversation.sRcsConversationColumns,
						"_type = ? ",
						new String[] { "9" }, null);
		} else {
			int recipientId = -1 ;
			Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
					new String[]{ "_id", "_address_type", "_address", "_notify"},
					"_address=?", new String[] { address }, null);
			if (cur != null) {
				// Only the first matching recipient row is used.
				if (cur.moveToNext()) {
					recipientId = cur.getInt(0);
					cur.close();
				} else {
					cur.close();
				}
			}

			// Without a recipient row no conversation query is started, so the current
			// conversation state is left unchanged.
			if (recipientId == -1) {
				logger.d("MessageActivity Contact: " + address+ " is not a recipient yet, no more query.");
				
			}  else {
				mQueryHandler.cancelOperation(101);
				mQueryHandler.startQuery(101,
					null, RcsContract.Conversation.CONTENT_URI,
					Conversation.sRcsConversationColumns,
					"_recipient_id = ? ",
					new String[] { String.valueOf(recipientId) }, null);
		
			}
		}
	}

	private void queryMessageDraft(int conversationId) {
		mQueryHandler.cancelOperation(102);
		// Drafts come back newest first.
		mQueryHandler.startQuery(102, null,
				RcsContract.Message.CONTENT_URI, sRcsMessageColumns,
				"_conversation_id = ? AND _status = ? AND _content_type = 0",
				new String[] { String.valueOf(conversationId), String.valueOf(0) },
				"_time DESC ");
	}

	public void loadBitmap(final RcsMessage msg,final RoundImageView imageView,final RelativeLayout imageMask) throws OutOfMemoryError {

		// Empty content means a remote image. It is sized from msg.scale, which must parse as a
		// float, as height divided by width.
		if (msg.content.equals("")) {
			// 如果是网络图片
			float h_w = Float.parseFloat(msg.scale);
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			// Tall images get width small_img_width_4 and a proportional height. A height over
			// twice the width is cut to 1.5 times the width; with width 200 and ratio 2.5, 500
			// becomes 300. The mask is 9 dp wider and 1.2 dp taller than the image, and follows
			// the cut height when it applies.
			if (h_w > 1) {
				layoutParams.width = small_img_width_4;
				layoutParams.height = (int) (small_img_width_4 * h_w);



				if(layoutParams.height>small_img_width_4*2){
					layoutParams.height=(int)(small_img_width_4*1.5);
				}
				if (imageMask != null) {
					imageMask.getLayoutParams().width=small_img_width_4+dip2px(this,9);
					imageMask.getLayoutParams().height=(int) (small_img_width_4 * h_w)+dip2px(this,1.2f);
					if(layoutParams.height==(int)(small_img_width_4*1.5) ){
						imageMask.getLayoutParams().height=(int)(small_img_width_4*1.5)+dip2px(this,1.2f);
					}
				}
			} else {
				// Wide images get width small_img_width_3. A height under 150 px is raised to
				// small_img_width_4; with width 300 and ratio 0.4, 120 is raised. The mask then
				// follows the raised height.
				layoutParams.width = small_img_width_3;
				layoutParams.height = (int) (small_img_width_3 * h_w);
				if ((int) (small_img_width_3 * h_w) < 150) {
					layoutParams.height = small_img_width_4;
				}

				if (imageMask != null) {
					imageMask.getLayoutParams().width=small_img_width_3+dip2px(this,9);
					imageMask.getLayoutParams().height=(int) (small_img_width_3 * h_w)+dip2px(this,1.2f);
					if(layoutParams.height==small_img_width_4){
						imageMask.getLayoutParams().height=small_img_width_4+dip2px(this,1.2f);
					}
				}
			}

			logger.d("picAddrress:"+msg.getThumb_url());
			// The thumbnail URL is trimmed before loading.
			ImageLoader.getInstance().displayImage(msg.getThumb_url().trim(), imageView);
		} else {
			// 本地图片，算好图片宽高，然后再加载
			if (new File(msg.content).exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the dimensions are read here; no bitmap is allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(msg.content, options);
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				float h_w = 0;
				// A stored scale takes precedence over the file's own bounds.
				if (msg.scale != null && !msg.scale.equals("")) {
					h_w = Float.parseFloat(msg.scale);
				} else {
					int degree = ImageUtil.readPictureDegree(msg.content);
					// the raw bounds are height/width only when the picture is not turned sideways
					if (degree == 0 || degree == 180) {
						h_w = (Float.intBitsToFloat(options.outHeight) / Float
								.intBitsToFloat(options.outWidth));
					} else {
						h_w = (Float.intBitsToFloat(options.outWidth) / Float
								.intBitsToFloat(options.outHeight));
					}
				}
				if (h_w > 1) {
					layoutParams.width = small_img_width_4;
					layoutParams.height = (int) (small_img_width_4 * h_w);



					if(layoutParams.height>small_img_width_4*2){
						layoutParams.height=(int)(small_img_width_4*1.5);
					}
					if (imageMask != null) {
						imageMask.getLayoutParams().width=small_img_width_4+dip2px(this,9);
						imageMask.getLayoutParams().height=(int) (small_img_width_4 * h_w)+dip2px(this,1.2f);
						if(layoutParams.height==(int)(small_img_width_4*1.5) ){
							imageMask.getLayoutParams().height=(int)(small_img_width_4*1.5)+dip2px(this,1.2f);
						}
					}
				} else {
					layoutParams.width = small_img_width_3;
					layoutParams.height = (int) (small_img_width_3 * h_w);
					if ((int) (small_img_width_3 * h_w) < 150) {
						layoutParams.height = small_img_width_4;
					}

					if (imageMask != null) {
						imageMask.getLayoutParams().width=small_img_width_3+dip2px(this,9);
						imageMask.getLayoutParams().height=(int) (small_img_width_3 * h_w)+dip2px(this,1.2f);
						if(layoutParams.height==small_img_width_4){
							imageMask.getLayoutParams().height=small_img_width_4+dip2px(this,1.2f);
						}
					}
				}
				ImageLoader.getInstance().displayImage("file://" + msg.content, imageView);
			} else {
				// With no local file, no sizing is done and the view keeps its current layout
				// params.
				ImageLoader.getInstance().displayImage("file://" + msg.content, imageView);
			}
		}
	}

	public void doBack(View v) {
	    // While the multi-select bar is shown, back leaves selection mode and clears the selection
	    // instead of closing the screen.
	    if(findViewById(R.id.rl_more_bottom).getVisibility()==View.VISIBLE){
            rl_more_bottom.setVisibility(View.GONE);
            rl_bottom.setVisibility(View.VISIBLE);
            mTitleView.setText(title);
            showSelectCheck=false;
            mRcsMap.clear();
            mAdapter.notifyDataSetChanged();
        }else{
            onMessageActivityFinish();
            finish();
        }
    }
	private Dialog mCallDialog;
	public void doCall(View v) {
		 ContactInfo cb = ContactsUtil.getInstance(this).getContactByImacct(mCurrentRecipient);
		 if(cb!= null){
			 // Visibility 0 means the contact's details are hidden, so no number is offered.
			 if(cb.visibility == 0){
				 Toast.makeText(this, "该用户信息不可见", 0).show();
			 }else{
				 String tel = cb.tele;
				 String fixed_tele = cb.fixed_tele;
				 String shortNum = cb.shortnum;
				 ArrayList<String> list =  new ArrayList<>();
				 if(!tel.equals("")){
					 list.add("电话: "+tel);
				 }
				 if(!fixed_tele.equals("")){
					 list.add("固话: "+fixed_tele);
				 }
				 if(!shortNum.equals("")){
					 list.add("短号: "+shortNum);
				 }
				 // A single number is dialled at once. Each entry is "label: number", so the part
				 // after the first space is the number. With no numbers at all the chooser opens
				 // empty.
				 if(list.size()==1) {
                     Intent intent = new Intent();
                     intent.setAction(Intent.ACTION_CALL);
                     intent.setData( Uri.parse("tel:"+list.get(0).split(" ")[1]));
                     startActivity(intent);
                 }else{
                     mCallDialog=DialogFactory.getListDialog(MessageActivity.this,"选择号码", list.toArray(new String[list.size()]),new AdapterView.OnItemClickListener() {
                         @Override
                         public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                             try {
                                 Intent intent = new Intent();
                                 intent.setAction(Intent.ACTION_CALL);
                                 // The number is read from the tapped row's tag, not from the
                                 // label text.
                                 intent.setData( Uri.parse("tel:" + view.getTag()));
                                 startActivity(intent);
                                 mCallDialog.dismiss();
                             } catch (SecurityException e) { Toast.makeText(MessageActivity.this, R.string.permission_denial, Toast.LENGTH_SHORT).show(); }
                         }
                     });
				 }
			 }
		 }
	}
	
}
