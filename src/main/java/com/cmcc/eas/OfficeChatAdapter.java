/*
 * Binds a list of chat messages to list rows, picking an outgoing or incoming row layout from each
 * message's send/receive flag and then showing one content container per numeric media type.
 * Outgoing rows are filled by bindChatToView. Incoming rows are filled by bindChatFromArticleView
 * when the media type is "50" and by bindChatFromView otherwise, and each incoming row gets
 * mOnClickItemListener, which turns key=value pairs in the message text into an intent. Audio
 * plays through the shared IMTalkVoiceManager, with files looked up in FilePool. The hosting
 * activity pushes the current audio path and download state in through setAudioPath and
 * setAudioFileState, and the playback callbacks write the state back to mState.
 */
package com.cmcc.eas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.eas.data.CommonAMessage;
import com.cmcc.eas.data.OfficeApprovalDAO;
import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.GifActivity;
import com.evrerel.ercs.publicaccounts.PublicAccountsVideoPlayActivity;
import com.evrerel.ercs.publicaccounts.PublicAccountsWebActivity;
import com.evrerel.ercs.publicaccounts.ZoomActivity;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.util.FilePool;
import com.evrerel.ercs.util.IMTalkVoiceManager;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class OfficeChatAdapter extends BaseAdapter {
	/**
	 * Full timestamp pattern used for every row header; incoming creation times are parsed with
	 * the same pattern before being formatted back.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Month and day only, shown under the first article of a multi-article message.
	 */
	private SimpleDateFormat sdf_simple = new SimpleDateFormat("MM月dd日");
	private Context mContext;
	private List<CommonAMessage> mListData;
	private FilePool mFilePool;
	private IMTalkVoiceManager mIMTalkVoiceManager;
	private String mCurrPlayAudioPath;
	/**
	 * Static, so constructing any new adapter replaces it for every instance; its logo is the
	 * avatar on incoming rows.
	 */
	private static PublicAccountsDetailEntity mEntity;
	/**
	 * Compared in bindChatFromView for the row whose file matches mCurrPlayAudioPath, and
	 * rewritten by the playback callbacks and download branches.
	 */
	private PublicAccountsOfficeChatActivity.AudioFileState mState = PublicAccountsOfficeChatActivity.AudioFileState.Init;
	/**
	 * Recomputed as a third of the screen width each time an incoming image row is bound, so it
	 * holds the value from the last such row.
	 */
	public static int small_img_width;
	private DisplayMetrics mDisplayMetrics;
	private static final MyLogger sLogger = MyLogger.getLogger("ChatAdapter");
	private OfficeApprovalDAO dao;
	/**
	 * Holds the caller's list rather than a copy, so getCount and getItem read it live. The
	 * context is cast to Activity to read display metrics, so it must be an Activity.
	 */
	public OfficeChatAdapter(Context context, PublicAccountsDetailEntity entity , List<CommonAMessage> mList, FilePool fPool, IMTalkVoiceManager manager){
		mContext = context;
		mEntity = entity;
		mListData = mList;
		mFilePool = fPool;
		mIMTalkVoiceManager = manager;
		mDisplayMetrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
	}
	/**
	 * The row whose pooled audio path equals this value is the one whose progress bar and
	 * auto-play follow mState.
	 */
	void setAudioPath(String path){
		mCurrPlayAudioPath = path;
	}
	/**
	 * Takes effect on the next getView of the matching audio row, not immediately.
	 */
	void setAudioFileState(PublicAccountsOfficeChatActivity.AudioFileState state){
		this.mState = state;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mListData != null ? mListData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Only reached with a position below getCount, which is zero for a null list.
		return mListData != null ? mListData.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids change whenever the list is reordered or trimmed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommonAMessage item = (CommonAMessage)getItem(position);
		// Selects the layout family; a message that is neither sent nor received falls through
		// both branches and convertView is returned unchanged.
		int type = item.get_send_recv();
		
		if(type == RcsContract.ApprovalMessage.MSG_SEND) {	//发出去的消息
			// The string tag marks a sent row, so a recycled view is reused only if it was built
			// for a sent message.
			if(convertView == null || !convertView.getTag().equals("chatto")) {
				convertView  = LayoutInflater.from(mContext).inflate(R.layout.pa_item_chatto, null);
				convertView.setTag("chatto");
			}
			// Every outgoing bind runs on either a fresh or a recycled "chatto" view, which is why
			// bindChatToView resets container visibility first.
			bindChatToView(convertView, position);
		}
		
		// A tag cannot equal both strings at once, so this holds for every received message and
		// incoming rows are inflated fresh on each call.
		if (type == RcsContract.ApprovalMessage.MSG_RECV
				&& (convertView == null
						|| !convertView.getTag().equals("chatfromarticle") || !convertView
						.getTag().equals("chatfromother") || convertView.getTag() instanceof CommonAMessage)) {

			//判断在推文的那种形式表示
			if (item.getMedia_type().equals("50")) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.pa_item_chatfrom_more, null);
				bindChatFromArticleView(convertView, position);
				convertView.setTag("chatfromarticle");
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.pa_item_chatfrom, null);
				bindChatFromView(convertView, position);
			}
			// The tag ends up being the message itself, which is what mOnClickItemListener checks
			// before parsing it.
			convertView.setTag(item);
			convertView.setOnClickListener(mOnClickItemListener);
		}
		return convertView;
	}

	//多图文推文显示形式
	private void bindChatFromArticleView(View convertView, int position) {
		// The header shows the message creation time, parsed from its stored string with the full
		// pattern and formatted back with sdf.
		CommonAMessage item = (CommonAMessage)getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.im_item_date_other);
			long time = Utility.stringToLong(item.getCreate_time(), "yyyy-MM-dd HH:mm:ss");
			Date dt = new Date(time);
			String sDateTime = sdf.format(dt);
			title.setText(sDateTime);
		// Index 0 fills the large header block and each later article appends a small row to
		// container_articles_incoming; the container starts empty because getView inflates a new
		// layout for every incoming row.
		for (int i = 0; i < item.getArticleList().size(); i++) {
			//第一个图文是长图
			if (i == 0) {
				ImageView image = (ImageView) convertView
						.findViewById(R.id.iv_hyper_image_incoming);
				// The large first image loads from the article's original link, while later rows
				// use thumbnail links.
				ImageManager.from(mContext).displayImage(image,
						item.getArticleList().get(0).getOriginal_link(), -1);
				TextView content = (TextView) convertView
						.findViewById(R.id.tv_hyper_text_incoming_title);
				String theText = item.getArticleList().get(0).getTitle();
				// 如果超过25个字就截断
				String mText = "";
				// Titles longer than 25 characters are cut with no ellipsis, so a 30-character
				// title shows only its first 25.
				if (theText.length() > 25) {
					mText = theText.substring(0, 25);
				} else {
					mText = theText;
				} 
				content.setText(mText);
				TextView content_intro = (TextView) convertView.findViewById(R.id.tv_hyper_text_incoming);
				content_intro.setText(item.getArticleList().get(0)
						.getDigest());

				//展示时间
				TextView content_date = (TextView) convertView
						.findViewById(R.id.tv_hyper_text_incoming_date);
				// Uses the same creation time as the header, reduced to month and day.
				content_date.setText(sdf_simple.format(dt));
				View containerHyper = convertView
						.findViewById(R.id.container_hyperText_incoming);
				// Opens the first article in the web activity with its link, title, author, source
				// link, and the parent message's time and account id.
				containerHyper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								PublicAccountsWebActivity.class);
						intent.putExtra("url", item.getArticleList().get(0)
								.getSource_link());
						intent.putExtra("title", item.getArticleList().get(0)
								.getTitle());
						intent.putExtra("author", item.getArticleList().get(0)
								.getAuthor());
						intent.putExtra("time", item.getCreate_time());
						intent.putExtra("pa_uuid", item.getPa_uuid());

						intent.putExtra("source_link", item.getArticleList()
								.get(0).getArticle_Source_Link());
						mContext.startActivity(intent);
					}
				});
			} else {
				
				ViewGroup vg = (ViewGroup) convertView.findViewById(R.id.container_articles_incoming);
				int lineWidth = (int) mContext.getResources().getDimension(R.dimen.chatting_item_line_photo_size);
				int lineHeight = (int) mContext.getResources().getDimension(R.dimen.chatting_item_line_photo_size);
				RelativeLayout rl = (RelativeLayout) View.inflate(mContext, R.layout.pa_item_chatfrom_more_next, null);
				TextView text=(TextView) rl.findViewById(R.id.pa_item_chatfrom_more_text);
				ImageView img=(ImageView) rl.findViewById(R.id.pa_item_chartfrom_more_thumb);
				
				//第二个图文开始都是短视图图文
				//如果长度超过25个字就截断
				String theText = item.getArticleList().get(i).getTitle();
				// Same 25-character cut as the first article's title.
				text.setText(theText.length() > 25 ? theText.substring(0, 25) : theText);
				ImageManager.from(mContext).displayImage(img,item.getArticleList().get(i).getThumb_link(), -1);
				// Captured for each pass of the loop, so each small row opens its own article,
				// while the time and account id come from the parent message.
				MediaArticle ma = item.getArticleList().get(i);
				rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,PublicAccountsWebActivity.class);
					
						intent.putExtra("url", ma.getSource_link());
						intent.putExtra("title", ma.getTitle());
						intent.putExtra("author", ma.getAuthor());
						intent.putExtra("time", item.getCreate_time()); 
						intent.putExtra("pa_uuid", item.getPa_uuid());
						
						intent.putExtra("source_link", ma.getArticle_Source_Link());

						mContext.startActivity(intent);

					}
				});
				// Rows are appended in list order beneath the large first article.
				vg.addView(rl);
			}
		}
	}
	
	private void  bindChatToView(View convertView, int position) {
		// Any exception while binding, such as a non-numeric media type or time, is logged and
		// leaves the row partly bound.
		try {
 			CommonAMessage item = (CommonAMessage) getItem(position);
 			
			String type = item.getMedia_type();
			// Throws NumberFormatException on a null or non-numeric type, which the catch below
			// absorbs.
			int mediaType = Integer.valueOf(type);
			// Runs before any content is set so a recycled row hides the containers left from
			// another media type; types outside 10 to 40 leave visibility as it was.
			setOutgoingContainerVisibility(convertView, mediaType);
			
			TextView title = (TextView) convertView.findViewById(R.id.im_item_date_me);
			// Outgoing creation time is a decimal millisecond count, unlike incoming rows, which
			// parse a formatted date string.
			long time = Long.valueOf(item.getCreate_time());
			Date dt = new Date(time);
			String sDateTime = sdf.format(dt);
			title.setText(sDateTime);
			
			ImageView icon = (ImageView)convertView.findViewById(R.id.im_item_photo_me);
			// Outgoing avatars always come from the local profile singleton, not from the message.
			ProfileDO profileDO = ProfileDO.getInstance();
			ImageManager.from(mContext).displayImage(icon, profileDO.avatarUrl, -1);
			
			switch (mediaType) {
			case 10:
				TextView content = (TextView) convertView.findViewById(R.id.tv_text_outgoing);
				// The text is reduced by ThirdMessageUtil.convertToOnlyMsg before emoji spans are
				// applied.
				content.setText(EmojiManager.addSmileySpans(ThirdMessageUtil.convertToOnlyMsg(item.getText())));
				convertView.findViewById(R.id.tv_text_outgoing).setOnLongClickListener(new View.OnLongClickListener () {

					@Override
					public boolean onLongClick(View arg0) {
						
						showDeleteDialog(item.getPa_uuid(),item.getMsg_uuid());
						// Returning false leaves the long press unconsumed, unlike the image case,
						// which returns true.
						return false;
					}
				  });
				break;
			case 20:
				ImageView image = (ImageView)convertView.findViewById(R.id.iv_thumb_outgoing);
				// The thumbnail loads from the path part of the stored picture URI, while a tap
				// passes the full URI on.
				ImageManager.from(mContext).displayImage(image, Uri.parse(item.getPic_uri()).getPath(), -1);
				convertView.findViewById(R.id.container_image_outgoing).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String url = item.getPic_uri();
						if (url != null) {
							// Picture type 1 opens the GIF viewer; any other type opens the
							// zoomable viewer.
							if(item.get_pic_type() == 1) {
								Intent intent = new Intent();
								intent.setClass(mContext, GifActivity.class);
								intent.putExtra("url", url);
								mContext.startActivity(intent);
							}else {
								ZoomActivity.show(mContext, Uri.parse(url));
							}
						}
					}
				});
				
				convertView.findViewById(R.id.container_image_outgoing).setOnLongClickListener(new View.OnLongClickListener () {

					@Override
					public boolean onLongClick(View arg0) {
						
						showDeleteDialog(item.getPa_uuid(),item.getMsg_uuid());
						return true;
					}
				  });
				break;
			case 40:
				TextView duration = (TextView)convertView.findViewById(R.id.tv_audio_duration_outgoing);
				// The trailing double quote marks seconds, so a 12-second clip shows 12".
				duration.setText(item.getBasic().getDuration() + "\"");
				View container = convertView.findViewById(R.id.container_audio_outgoing);
				// True selects the outgoing icon drawables inside PlayAudioClick.
				container.setOnClickListener(new PlayAudioClick(item, true));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
	}
	
	/**
	 * A tap anywhere on the dialog view deletes the stored record matching both ids and closes the
	 * dialog; the row stays in mListData.
	 */
	private void showDeleteDialog(final String pa_uuid , final String msg_uuid) {
		final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog);
		View dialogview = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_message, null);
		dialogview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The DAO is fetched on every tap and kept in the field.
				dao = DaoFactory.getOfficeApprovalDAO(mContext);
				dao.deleteAmessage(pa_uuid, msg_uuid);
				dialog.dismiss();
			}
			
		});
		dialog.setContentView(dialogview);
		dialog.show();
	}
	
	private void bindChatFromView(View convertView, int position) {
		
		CommonAMessage item = (CommonAMessage)getItem(position);
		String type = item.getMedia_type();
		
		// An empty media type is shown as type 10, the plain text container.
		if (TextUtils.isEmpty(type)) {
			type = "10";
		}
		int mediaType = Integer.valueOf(type);
		
		// Incoming views are inflated fresh, but visibility is still set explicitly because the
		// layout holds every container.
		setIncomingContainerVisibility(convertView, mediaType);
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.im_item_photo_other);
		// With no entity or a blank logo, the built-in icon is shown instead.
		if (mEntity != null && mEntity.getLogo().trim().length() > 0) {
			ImageManager.from(mContext).displayImage(icon
					, mEntity != null ? mEntity.getLogo() : "", -1);
		} else {
			icon.setImageResource(R.drawable.ads_icon_cases);//办公号
		}
		
		TextView title = (TextView) convertView.findViewById(R.id.im_item_date_other);
		//标题处的时间应该为媒体的创建时间
		long time = Utility.stringToLong(item.getCreate_time(), "yyyy-MM-dd HH:mm:ss");
		Date dt = new Date(time);
		String sDateTime = sdf.format(dt);
		title.setText(sDateTime);
		
		int picWidth = (int)mContext.getResources().getDimension(R.dimen.live_show_pic_width);
		int picHeight = (int)mContext.getResources().getDimension(R.dimen.live_show_pic_height);
		switch (mediaType) {
		case 10:
			TextView content = (TextView) convertView.findViewById(R.id.tv_text_incoming);
			// Incoming text gets no emoji spans, unlike outgoing text.
			content.setText(ThirdMessageUtil.convertToOnlyMsg(item.getText()));
			break;
		case 20:
			// Without a basic part or original link the image container stays visible but empty;
			// the video and audio cases use the same guard.
			if (item.getBasic() == null || item.getBasic().getOriginal_link() == null) {
				break;
			}
			ImageView image = (ImageView)convertView.findViewById(R.id.iv_thumb_incoming);
			// For example, a 1080-pixel-wide screen gives 360-pixel images, with height wrapping
			// the content.
			small_img_width = mDisplayMetrics.widthPixels/3;
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(small_img_width, LinearLayout.LayoutParams.WRAP_CONTENT);
			image.setLayoutParams(mParams);
			ImageManager.from(mContext).displayImage(image, item.getBasic().getOriginal_link(), -1);
			View containerImage = convertView.findViewById(R.id.container_image_incoming);
			containerImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The link is read again at tap time, and an empty one makes the tap do
					// nothing.
					String url = item.getBasic().getOriginal_link();
					if (TextUtils.isEmpty(url)) {
						return;
					}
					
					sLogger.e("pic type is --->>> " + item.get_pic_type());
					if (item.get_pic_type() == 1) {
						Intent intent = new Intent();
						intent.setClass(mContext, GifActivity.class);
						intent.putExtra("url", url);
						mContext.startActivity(intent);
					}
					else {
						ZoomActivity.show(mContext, Uri.parse(url));
					}
				}
			});
			break;
		case 30:
			if (item.getBasic() == null || item.getBasic().getOriginal_link() == null) {
				break;
			}
			TextView durationVideo = (TextView)convertView.findViewById(R.id.tv_video_duration_incoming);
			durationVideo.setText(item.getBasic().getDuration() + "\"");
			ImageView videoImage = (ImageView)convertView.findViewById(R.id.iv_video_tag_incoming);
			ImageManager.from(mContext).displayImage(videoImage, item.getBasic().getThumb_link(), -1);
			View containerVideo = convertView.findViewById(R.id.container_video_incoming);
			containerVideo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PublicAccountsVideoPlayActivity.class);
					// The video activity receives the whole message rather than just its link.
					intent.putExtra("item", item);
					mContext.startActivity(intent);
				}
			});
			break;
		case 40:
			if (item.getBasic() == null || item.getBasic().getOriginal_link() == null) {
				break;
			}
			TextView durationTV = (TextView)convertView.findViewById(R.id.tv_audio_duration_incoming);
			String duration = item.getBasic().getDuration();
			
			// Durations above 59 seconds show as minutes and seconds, so 75 gives 1'15"; a
			// non-numeric duration throws here.
			if (Integer.parseInt(duration) > 59) {
				int min = Integer.parseInt(duration) / 60;
				int sec = Integer.parseInt(duration) % 60;
				durationTV.setText(min+"'"+sec+"\"");
			}else {
				durationTV.setText(duration+"\"");
			}
			
			
			LinearLayout ll_audio_bg = (LinearLayout) convertView.findViewById(R.id.ll_audio_paChat);
			//根据语音时长计算语音条宽度
			int durAudio = Integer.parseInt(duration);
		// The voice bar is 70 px plus a quarter screen width for every 10 s. On a 1080 px screen,
		// 5 s gives 70 + 0.5 * 270 = 205 px. Anything over 20 s is fixed at the 20 s width, 540 + 70 = 610 px.
		if (durAudio > 20) {
			durAudio = mDisplayMetrics.widthPixels/2+70;
		}else {
			durAudio = (int) (70.0F + (durAudio/10.0F)*(mDisplayMetrics.widthPixels/4.0F));
		}
			// RelativeLayout params, so ll_audio_bg must sit directly inside a RelativeLayout.
			RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams(durAudio, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ll_audio_bg.setLayoutParams(pms);
			
			View container = convertView.findViewById(R.id.container_audio_incoming);
			ProgressBar bar = (ProgressBar)convertView.findViewById(R.id.pb_audio_downloading);
			// The pool path for the original link is what the activity's chosen path is compared
			// against.
			String path = mFilePool.getPathByUrl(item.getBasic().getOriginal_link());
			if(path.equals(mCurrPlayAudioPath)) {
				// While this row's file is downloading, the progress bar shows and the container
				// is marked unclickable.
				if(mState == PublicAccountsOfficeChatActivity.AudioFileState.Downloading) {
					bar.setVisibility(View.VISIBLE);
					container.setClickable(false);
				}
				else if(mState == PublicAccountsOfficeChatActivity.AudioFileState.Toplay) {
					bar.setVisibility(View.INVISIBLE);
					container.setClickable(true);
					playAudioFile(container, path, false);
				}
				else {
					bar.setVisibility(View.INVISIBLE);
					container.setClickable(true);
				}
			}
			// A fresh listener is attached for every audio row, whether or not it is the current
			// one.
			PlayAudioClick listener = new PlayAudioClick(item, false);
			container.setOnClickListener(listener);
			break;
		case 50:
			//这里显示图文推文 title摘要 封面图
			if (item.getArticleList() == null  || item.getArticleList().get(0).getThumb_link() == null) {
				break;
			}
			ImageView image5 = (ImageView)convertView.findViewById(R.id.iv_hyper_image_incoming);
			//多图文在第一个上面显示
			ImageManager.from(mContext).displayImage(image5,
					item.getArticleList().get(0).getThumb_link(), -1);
			TextView content5 = (TextView) convertView.findViewById(R.id.tv_hyper_text_incoming);
			content5.setText(item.getArticleList().get(0).getDigest());
			View containerHyper = convertView.findViewById(R.id.container_hyperText_incoming);
			containerHyper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This click passes only the link and title, fewer extras than the
					// multi-article layout sends.
					Intent intent = new Intent(mContext, PublicAccountsWebActivity.class);
					intent.putExtra("url", item.getArticleList().get(0).getSource_link());
					intent.putExtra("title", item.getArticleList().get(0).getTitle());
					mContext.startActivity(intent);
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Relies on the audio container's child order: the first child's first child is the icon, and
	 * the third child is the progress bar.
	 */
	private void playAudioFile(View v, String path, boolean isOut) {
		View child0 = ((ViewGroup)v).getChildAt(0);
		final View imgV = ((ViewGroup)child0).getChildAt(0);
		File audioFile = new File(path);
		// A file already on disk plays now; otherwise the row switches to its downloading look and
		// waits.
		if(audioFile.exists()) {
			mIMTalkVoiceManager.playAudio(path, new IMTalkVoiceManager.MediaPlayerCallback() {
				
				private void over() {
					// Assumes onStart has already set an animation background.
					AnimationDrawable ad = (AnimationDrawable) imgV.getBackground();
					ad.stop();
					imgV.setBackgroundResource(isOut ? R.drawable.message_voice_right_gray : R.drawable.message_voice_left_yellow);
					// Any end of playback, whether stop, error or completion, resets the shared
					// state to Init.
					mState = PublicAccountsOfficeChatActivity.AudioFileState.Init;
				}
				
				@Override
				public void onStart() {
					// Swaps the static icon for the playing animation, chosen by direction.
					imgV.setBackgroundResource(isOut ? R.anim.chatting_outgo_playing_audio : R.anim.chatting_income_playing_audio);
					AnimationDrawable ad = (AnimationDrawable) imgV.getBackground();
					ad.start();
					mState = PublicAccountsOfficeChatActivity.AudioFileState.Playing;
				}
				
				@Override
				public void onStop() {
					over();
				}
				
				@Override
				public void onError() {
					over();
				}
				
				@Override
				public void onCompletion() {
					over();
				}
			});
		}
		else {
			//文件不存在时显示下载进度条
			View bar = ((ViewGroup)v).getChildAt(2);
			bar.setVisibility(View.VISIBLE);
			// Recorded here so the next rebind of the matching row keeps showing the progress bar.
			mState = PublicAccountsOfficeChatActivity.AudioFileState.Downloading;
		}
	}
	
	/**
	 * For types 10 to 40, exactly one of the four outgoing containers ends up visible; any other
	 * value changes nothing.
	 */
	private void setOutgoingContainerVisibility(View convertView, int mediaType) {
		switch(mediaType) {
		case 10:
			convertView.findViewById(R.id.container_text_outgoing).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_image_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_outgoing).setVisibility(View.GONE);
			break;
		case 20:
			convertView.findViewById(R.id.container_text_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_outgoing).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_audio_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_outgoing).setVisibility(View.GONE);
			break;
		case 30:
			convertView.findViewById(R.id.container_text_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_outgoing).setVisibility(View.VISIBLE);
			break;
		case 40:
			convertView.findViewById(R.id.container_text_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_outgoing).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_outgoing).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_video_outgoing).setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Type 0 is treated like 50 and shows the article container; other values outside the listed
	 * cases change nothing.
	 */
	private void setIncomingContainerVisibility(View convertView, int mediaType) {
		switch(mediaType) {
		case 0:
		case 50:
			//这里显示图文推文 title摘要 封面图
			convertView.findViewById(R.id.container_text_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_hyperText_incoming).setVisibility(View.VISIBLE);
			break;
		case 10:
			convertView.findViewById(R.id.container_text_incoming).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_image_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_hyperText_incoming).setVisibility(View.GONE);
			break;
		case 20:
			convertView.findViewById(R.id.container_text_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_incoming).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_audio_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_hyperText_incoming).setVisibility(View.GONE);
			break;
		case 30:
			convertView.findViewById(R.id.container_text_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_video_incoming).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_hyperText_incoming).setVisibility(View.GONE);
			break;
		case 40:
			convertView.findViewById(R.id.container_text_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_image_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_audio_incoming).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.container_video_incoming).setVisibility(View.GONE);
			convertView.findViewById(R.id.container_hyperText_incoming).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Serves both directions; isOut picks the animation and resting drawables for the icon.
	 */
	private class PlayAudioClick implements View.OnClickListener {
		
		int outgoAnim = R.anim.chatting_outgo_playing_audio;
		int incomAnim = R.anim.chatting_income_playing_audio;
		int defOut = R.drawable.message_voice_right_gray;
		int defIn = R.drawable.message_voice_left_yellow;
		private CommonAMessage mItem;
		boolean isOut;
		public PlayAudioClick(CommonAMessage item, boolean out) {
			this.mItem = item;
			this.isOut = out;
		}

		@Override
		public void onClick(View v) {
			// The icon is looked up by id inside the tapped container, unlike playAudioFile, which
			// finds it by child position.
			final View imgV = v.findViewById(R.id.iv_audio_icon);
			File audioFile = null;
			// A stored local audio path is preferred; otherwise the file is requested from the
			// pool by the original link.
			if(!TextUtils.isEmpty(mItem.getAudio_path())) {
				audioFile = new File(mItem.getAudio_path());
			}
			else {
				audioFile = mFilePool.loadFile(mItem.getBasic().getOriginal_link());
			}
			// A null file is treated as not yet downloaded: the progress bar at child index 2 is
			// shown and the state becomes Downloading.
			if (audioFile != null) {
				mIMTalkVoiceManager.playAudio(audioFile.getPath(), new IMTalkVoiceManager.MediaPlayerCallback() {
					
					private void over() {
						AnimationDrawable ad = (AnimationDrawable) imgV.getBackground();
						ad.stop();
						imgV.setBackgroundResource(isOut ? defOut : defIn);
						// Resets the shared state on any end of playback, the same as the callback
						// in playAudioFile.
						mState = PublicAccountsOfficeChatActivity.AudioFileState.Init;
					}
					
					@Override
					public void onStart() {
						imgV.setBackgroundResource(isOut? outgoAnim : incomAnim);
						AnimationDrawable ad = (AnimationDrawable) imgV.getBackground();
						ad.start();
						mState = PublicAccountsOfficeChatActivity.AudioFileState.Playing;
					}
					
					@Override
					public void onStop() {
						over();
					}
					
					@Override
					public void onError() {
						over();
					}
					
					@Override
					public void onCompletion() {
						over();
					}
					
				});
			} else {
				ViewGroup vg = (ViewGroup) v;
				View pb = vg.getChildAt(2);
				pb.setVisibility(View.VISIBLE);
				mState = PublicAccountsOfficeChatActivity.AudioFileState.Downloading;
			}
		}
	}
	
	/**
	 * Expects message text like "label|||id=7&op=view", where the part between the first and
	 * second "|||" holds ampersand-separated key=value pairs that become string extras.
	 */
	View.OnClickListener mOnClickItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tag that is not a message, such as one left by another row type, only shows a
			// toast.
			if (v == null || (!(v != null && v.getTag() instanceof CommonAMessage))) {
				Toast.makeText(mContext, "获取的参数值无效!", Toast.LENGTH_LONG).show();
				return;
			}
			
			CommonAMessage mItem = (CommonAMessage) v.getTag();
			String action = "";
			//解析后面的Action参数值
			if (mItem != null && mItem.getText() != null) {
				// 查找
				String actionFlag = mItem.getText();
				if (actionFlag != null && actionFlag.contains("|||")) {
					// The pipes are escaped because split takes a regular expression.
					String[] actionArr = actionFlag.split("\\|\\|\\|");
					if (actionArr != null && actionArr.length >= 2)
						action = actionArr[1];
				}
			}
			
			// Text without a "|||" separator, or with nothing after it, leaves the action empty
			// and shows an error toast.
			if (action == null || action.length() <= 0) {
				Toast.makeText(mContext, "获取的参数错误！", Toast.LENGTH_LONG).show();
				return;
			}

			String[] actionArray = action.split("&");
			// Implicit intent with a fixed action and the default category; startActivity throws
			// ActivityNotFoundException if nothing installed handles it.
			Intent intent = new Intent("ucwf.cn.oa.android.app.RCSEntryAction", null);
			// 必须设置
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (actionArray != null && actionArray.length > 0) {
				for (int i = 0; i < actionArray.length; i++) {// 解析Action中的参数值
					// actionParams = "key1=value1"
					String intentArg = actionArray[i];
					if (intentArg != null && intentArg.trim().length() > 0) {
						// A pair without "=" is skipped, and for "a=b=c" only "b" is kept as the
						// value of "a".
						String[] argArray = intentArg.split("=");
						if (argArray != null && argArray.length > 1 && argArray[0] != null)
							intent.putExtra(argArray[0], argArray[1]);
					}
				}
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext, "获取的参数错误！", Toast.LENGTH_LONG).show();
			}
		}
	};
}
