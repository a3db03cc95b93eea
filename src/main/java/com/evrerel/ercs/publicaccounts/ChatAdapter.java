/*
 * Binds public-account chat messages to list rows. Each CommonPMessage is drawn as an outgoing
 * bubble, an incoming bubble, or an incoming multi-article card when its media type is "50".
 * getView picks and recycles one of three layouts by a string tag, then hands the row to a bind
 * method that switches on the numeric media type to show one container and fill it. Taps open
 * image, GIF, video or web activities, and long presses on outgoing text and images offer deletion
 * through the DAO. Audio rows play through the shared VoiceRecorder. The hosting activity sets the
 * current audio path and download state through two setters, and these take effect the next time
 * getView binds the row whose local file path matches.
 */
package com.evrerel.ercs.publicaccounts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.CommonPMessage;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.FilePool;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.imageloader.DiskLruCache;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The date formats below are built without an explicit Locale, which lint flags; the suppression
 * silences that warning, and formatting follows the device default locale.
 */
@SuppressLint("SimpleDateFormat")
public class ChatAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because the constructor casts it to read display metrics; it is also
     * used to inflate layouts and start activities.
     */
    private Context mContext;

    /**
     * Formats the full timestamp shown above each bubble in every layout.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Month-and-day form, used only for the date line of the first article in a multi-article
     * card.
     */
    private SimpleDateFormat sdf_simple = new SimpleDateFormat("MM月dd日");

    /**
     * Kept by reference, so changes the caller makes to the same list show up at the next getView;
     * null is treated as an empty list.
     */
    private List<CommonPMessage> mListData;

    /**
     * Static, so all adapter instances share it and the latest constructor call wins; it supplies
     * the account logo and name, and each reader falls back to an empty string when it is null.
     */
    private static PublicAccountsDetailEntity mEntity;

    /**
     * Turns a media URL into a local path or file; used only by the incoming-audio branch and by
     * PlayAudioClick.
     */
    private FilePool mFilePool;
    /**
     * Shared player; both play paths pass it a callback that starts and stops the icon animation.
     */
    private VoiceRecorder mVoiceRecorder;
    /**
     * Looked up from DaoFactory again each time a delete is confirmed in showDeleteDialog.
     */
    private PublicAccountsDAO dao;
    
    private static final MyLogger sLogger = MyLogger.getLogger("ChatAdapter");
    
	/**
	 * Filled once in the constructor; its widthPixels sizes incoming images and audio bars.
	 */
	private DisplayMetrics mDisplayMetrics;
    
    /**
     * Static and public; recomputed as a third of the screen width each time an incoming image row
     * is bound, just before loadBitMap reads it. For example, a 1080 px wide screen gives 360.
     */
    public static int small_img_width;
    
    /**
     * Compared with the local path of each incoming audio row to decide which row mState applies
     * to.
     */
    private String mCurrPlayAudioPath;
    /**
     * Set to false by both playback stop callbacks.
     */
    public boolean isPlaying;

    /**
     * 外部设置的语音文件下载/播放状态,在getView中进行统一判断
     */
    private PublicAccountsChatActivity.AudioFileState mState = PublicAccountsChatActivity.AudioFileState.Init;

    /**
     * 设置当前播放的语音的路径
     *
     * @param path
     */
    void setAudioPath(String path) {
        // Takes effect at the next binding of the row whose FilePool path equals this value; null
        // matches no row, because the comparison is path.equals(mCurrPlayAudioPath).
        mCurrPlayAudioPath = path;
    }

    /**
     * 设置当前语音/播放状态
     *
     * @param state
     */
    void setAudioFileState(PublicAccountsChatActivity.AudioFileState state) {
        // Read only for the row matching mCurrPlayAudioPath. Toplay starts playback during
        // binding, so every rebind of that row while the state stays Toplay calls playAudioFile
        // again. PlayAudioClick and playAudioFile also set this to Downloading when no file is
        // found.
        mState = state;
    }

    /**
     * Instantiates a new chat adapter.
     *
     * @param context   the context
     * @param entity
     * @param mList     the m list
     * @param fPool     the f pool
     * @param recorder
     */
    public ChatAdapter(Context context, PublicAccountsDetailEntity entity, List<CommonPMessage> mList, FilePool fPool, VoiceRecorder recorder) {
        mContext = context;
        mEntity = entity;
        mListData = mList;
        mFilePool = fPool;
        mVoiceRecorder = recorder;
        // The metrics are read through the Activity cast, so passing any other kind of Context
        // throws ClassCastException here.
        mDisplayMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    @Override
    public int getCount() {
        // An unset list reports zero rows, so the list view draws nothing.
        return mListData != null ? mListData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListData != null ? mListData.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommonPMessage item = (CommonPMessage) this.getItem(position);

        // MSG_SEND rows use the outgoing layout and MSG_RECV rows split on media type; any other
        // value skips both branches and returns convertView as it was passed in.
        int type = item.get_send_recv();
        // 0: 发送, 1: 接收
        if (type == RcsContract.PMessage.MSG_SEND) {
            // A recycled view is reused only when its tag names the same layout; otherwise a fresh
            // view is inflated, because the three layouts hold different child ids. Every view
            // inflated here is given a tag, so getTag() is non-null on reuse.
            if (convertView == null || !convertView.getTag().equals("chatto")) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.pa_item_chatto, null);
                convertView.setTag("chatto");
            }
            bindChatToView(convertView, position);
        }
        if (type == RcsContract.PMessage.MSG_RECV) {
        	
        	// The media type is compared as a string here, before any bind method parses it as a
        	// number.
        	if(item.getMedia_type().equals("50")){
        		if(convertView == null  || !convertView.getTag().equals("chatfromarticle"))
                {
                    // Multi-article layout; bindChatFromArticleView fills its fixed header views
                    // and its list container.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.pa_item_chatfrom_more, null);
                    convertView.setTag("chatfromarticle");
                }
        		sLogger.d("media_type:50");
                bindChatFromArticleView(convertView,position);
        		
        	} else{
        		if (convertView == null || !convertView.getTag().equals("chatfromother"))
        		{
        			// Single-media incoming layout, which holds one container per media type.
        			convertView = LayoutInflater.from(mContext).inflate(R.layout.pa_item_chatfrom, null);
        			convertView.setTag("chatfromother");
        		}
        		sLogger.d("media_type: not 50");
        		bindChatFromView(convertView, position);
        	}
        }
        return convertView;
    }

    /**
     * Fills the multi-article card. The first article goes into the fixed header views. Each
     * further article is inflated from pa_item_chatfrom_more_next and appended to the list
     * container, which is emptied first so a recycled row does not keep the previous message's
     * articles.
     */
    private void bindChatFromArticleView(View convertView, int position) {
    	CommonPMessage item = (CommonPMessage) this.getItem(position);
    	TextView title = (TextView) convertView
    			.findViewById(R.id.im_item_date_other);
    	// A received create_time is a "yyyy-MM-dd HH:mm:ss" string turned into milliseconds by
    	// Utility.stringToLong, whereas outgoing rows parse it directly as a long.
    	long time = Utility.stringToLong(item.getCreate_time(), "yyyy-MM-dd HH:mm:ss");
    	Date dt = new Date(time);
    	String sDateTime = sdf.format(dt);
    	title.setText(sDateTime);
    	
    	ViewGroup vg = (ViewGroup)convertView.findViewById(R.id.send_and_more_artivcles_linearlayout);
    	vg.removeAllViews();
    	
    	//若articleList为null，就设置文章显示为已删除
    	if(item.getArticleList()==null){
    		((TextView) convertView.findViewById(R.id.tv_hyper_text_incoming_title))
			.setText("该消息已被服务器删除");
    		((TextView) convertView.findViewById(R.id.tv_hyper_text_incoming))
			.setText("该消息已被服务器删除");
    		((ImageView) convertView.findViewById(R.id.iv_hyper_image_incoming))
			.setImageResource(R.drawable.app_icon);
    		// Clearing the listener stops a recycled row from still opening the article of an
    		// earlier message.
    		convertView.findViewById(R.id.container_hyperText_incoming).setOnClickListener(null);
    		
    	}else{
    		for(int i=0;i<item.getArticleList().size();i++){
            if(i==0){
            	//将地址中的original替换为original/real后显示图片
    			ImageView hyperImage = (ImageView) convertView
    					.findViewById(R.id.iv_hyper_image_incoming);
    	    	// String.replace changes every "original" in the link; for example,
    	    	// ".../original/a.jpg" becomes ".../original/real/a.jpg".
    	    	String realUri = item.getArticleList().get(0).getOriginal_link().replace("original", "original/real");
    	    	ImageManager.from(mContext).displayImage(hyperImage, realUri, -1);
    			
    			TextView hyperTitle = (TextView) convertView
    					.findViewById(R.id.tv_hyper_text_incoming_title);
    			String theText = item.getArticleList().get(0).getTitle();
    			String mText;
    			// Titles longer than 25 characters keep only their first 25; for example, a
    			// 30-character title shows characters 0 to 24. Extra article rows use the same
    			// limit.
    			if (theText.length() > 25) {
    				mText = theText.substring(0, 25);
    			} else {
    				mText = theText;
    			}
    			hyperTitle.setText(mText);
    			
    			TextView content_intro = (TextView) convertView.findViewById(R.id.tv_hyper_text_incoming);
    			content_intro.setText(item.getArticleList().get(0).getDigest());
    			TextView content_date = (TextView) convertView.findViewById(R.id.tv_hyper_text_incoming_date);
    			// The card's date comes from the message create time, not from the article.
    			content_date.setText(sdf_simple.format(dt));
    			
    			View containerHyper = convertView
    					.findViewById(R.id.container_hyperText_incoming);
    			containerHyper.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// Hands the web activity the first article's link, title, author and
    					// source link, plus the message time, the account uuid and the account
    					// name (empty when mEntity is null).
    					Intent intent = new Intent(mContext, PublicAccountsWebActivity.class);
    					intent.putExtra("url", item.getArticleList().get(0)
    							.getSource_link());
    					intent.putExtra("title", item.getArticleList().get(0)
    							.getTitle());
    					intent.putExtra("author", item.getArticleList().get(0)
    							.getAuthor());
    					intent.putExtra("time", item.getCreate_time());
    					intent.putExtra("pa_uuid", item.getPa_uuid());
    					intent.putExtra("source_link", item.getArticleList().get(0)
    							.getArticle_Source_Link());
    					intent.putExtra("pa_name", mEntity != null ? mEntity.getName() : "");
    					mContext.startActivity(intent);
    				}
    			});
            }else{
            	//若为推文，则inflate这个view填入各项目，并加入到linearlayout中
            	RelativeLayout rl = (RelativeLayout) View.inflate(mContext, R.layout.pa_item_chatfrom_more_next, null);
            	TextView text = (TextView) rl.findViewById(R.id.pa_item_chatfrom_more_text);
            	ImageView img = (ImageView) rl.findViewById(R.id.pa_item_chartfrom_more_thumb);
            	
            	
            	String theText = item.getArticleList().get(i).getTitle();
            	text.setText(theText.length() > 25 ? theText.substring(0, 25) : theText);
            	ImageManager.from(mContext).displayImage(img, item.getArticleList().get(i).getThumb_link(), -1);
            	//把每一个MediaArticle拿出来，做监听
            	final MediaArticle ma = item.getArticleList().get(i);
            	rl.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, PublicAccountsWebActivity.class);
    					intent.putExtra("url",ma
    							.getSource_link());
    					intent.putExtra("title", ma
    							.getTitle());
    					intent.putExtra("author",ma
    							.getAuthor());
    					intent.putExtra("time", item.getCreate_time());
    					intent.putExtra("pa_uuid", item.getPa_uuid());
    					intent.putExtra("source_link", ma
    							.getArticle_Source_Link());
    					intent.putExtra("pa_name", mEntity != null ? mEntity.getName() : "");
    					mContext.startActivity(intent);
					}
				});
            	vg.addView(rl);
            }
    		}
    	}
	}
    
    /**
     * 
     * 绑定发送图文消息的聊天窗口
     * 
     * @param convertView
     * @param position
     */
    private void bindChatToView(View convertView, int position) {
        // The whole binding sits in a try block, so a non-numeric media type or create_time, or
        // any other exception, is logged and leaves the row partly bound instead of failing
        // getView.
        try {
            final CommonPMessage item = (CommonPMessage) this.getItem(position);
            String type = item.getMedia_type();
            final int mediaType = Integer.valueOf(type);
            
            // Visibility is set before filling, so a recycled row hides the containers of its
            // previous type.
            setOutgoingContainerVisibility(convertView, mediaType);
            
            TextView title = (TextView) convertView.findViewById(R.id.im_item_date_me);
            // Outgoing create_time holds epoch milliseconds as a string.
            long time = Long.valueOf(item.getCreate_time());
            Date dt = new Date(time);
            String sDateTime = sdf.format(dt);
            title.setText(sDateTime);

            ImageView icon = (ImageView) convertView.findViewById(R.id.im_item_photo_me);
            ProfileDO profileDO = ProfileDO.getInstance();
            // Every outgoing row shows the user's own avatar from the profile singleton.
            ImageManager.from(mContext).displayImage(icon, profileDO.avatarUrl, -1);

            switch (mediaType) {
                case 10:
                    TextView content = (TextView) convertView.findViewById(R.id.tv_text_outgoing);
                    // Emoji codes in the text are turned into smiley spans before display.
                    content.setText(EmojiManager.addSmileySpans(item.getText()));
    				convertView.findViewById(R.id.tv_text_outgoing).setOnLongClickListener(new OnLongClickListener() {
    					@Override
    					public boolean onLongClick(final View v) {
    						//弹出dialog
    						showDeleteDialog(item.getPa_uuid(),item.getMsg_uuid());
    						
    						// Returning false leaves the long press unconsumed, whereas the image
    						// branch returns true and consumes it.
    						return false;
    					}
    				});

                    break;

                case 20:
                    ImageView image = (ImageView) convertView.findViewById(R.id.iv_thumb_outgoing);
                    
                    String thumb_path =  item.getPic_uri();
                    Uri uri = Uri.parse(thumb_path);
                    ImageManager.from(mContext).displayImage(image, uri.getPath(), -1);

                    View containerImage = convertView.findViewById(R.id.container_image_outgoing);
                    containerImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String url = item.getPic_uri();
                            
                            if (url != null) {
                            	// A pic_type of 1 opens GifActivity with the raw uri string; any
                            	// other value opens the zoom viewer.
                            	if(item.get_pic_type() == 1){
                            		Intent intent = new Intent();
                            		intent.setClass(mContext, GifActivity.class);
                            		intent.putExtra("url", url);
                            		mContext.startActivity(intent);
                            		}else{
                            		ZoomActivity.show(mContext, Uri.parse(url));
                            		}
                            }
                        }
                    });
                    containerImage.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            showDeleteDialog(item.getPa_uuid(), item.getMsg_uuid());

                            return true;
                        }
                    });

                    break;
                case 40:
                    TextView duration = (TextView) convertView.findViewById(R.id.tv_audio_duration_outgoing);
                    // Outgoing durations are shown as raw seconds with a seconds mark; for
                    // example, "12" shows as 12".
                    duration.setText(item.getBasic().getDuration() + "\"");

                    View container = convertView.findViewById(R.id.container_audio_outgoing);
                    // true selects the outgoing animation and the outgoing resting icon.
                    PlayAudioClick listener = new PlayAudioClick(item, true);
                    container.setOnClickListener(listener);
                    break;

                // Type 30 and unknown types get only container visibility; nothing inside them is
                // filled.
                default:
                    break;
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }

    }

    /**
     * The whole dialog view acts as the confirm button: a tap deletes the stored message for this
     * account uuid and message uuid, then dismisses the dialog. This method itself does not change
     * mListData.
     */
    private void showDeleteDialog(final String pa_uuid, final String msg_uuid) {
        final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog);
        View dialogview = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_message, null);
        dialogview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dao = DaoFactory.getPublicAccountsDAO(mContext);
                dao.deletePmessage(pa_uuid, msg_uuid);
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogview);
        dialog.show();
    }

    /**
     * Binds a received single-media message; an empty or null media type is treated as text (10).
     * Visibility, logo and timestamp are set first. The image, video and audio branches fill
     * nothing when basic info or its original link is missing, so the matching container stays
     * visible but unfilled.
     */
    private void bindChatFromView(View convertView, int position) {
        CommonPMessage item = (CommonPMessage) this.getItem(position);
        String type = item.getMedia_type();
        if(TextUtils.isEmpty(type)){
            type = "10";
        }
        int mediaType = Integer.valueOf(type);
        
        setIncomingContainerVisibility(convertView, mediaType);
        
        // image icon
        ImageView icon = (ImageView) convertView.findViewById(R.id.im_item_photo_other);
        // Incoming rows show the account logo, or an empty path when no entity was given.
        ImageManager.from(mContext).displayImage(icon, mEntity != null ? mEntity.getLogo() : "", -1);

        // date
        TextView title = (TextView) convertView.findViewById(R.id.im_item_date_other);
        // Parsed the same way as in the article card, from a "yyyy-MM-dd HH:mm:ss" string.
        long time = Utility.stringToLong(item.getCreate_time(), "yyyy-MM-dd HH:mm:ss");
        Date dt = new Date(time);
        String sDateTime = sdf.format(dt);
        title.setText(sDateTime);

        int picWidth = (int) mContext.getResources().getDimension(R.dimen.live_show_pic_width);
        int picHeight = (int) mContext.getResources().getDimension(R.dimen.live_show_pic_height);

        switch (mediaType) {
            case 10:

                TextView content = (TextView) convertView.findViewById(R.id.tv_text_incoming);
                content.setText(item.getText());
                break;

            case 20:
                if (item.getBasic() != null && item.getBasic().getOriginal_link() != null) {

                    ImageView image = (ImageView) convertView.findViewById(R.id.iv_thumb_incoming);
                    // Set before loadBitMap, which reads this static width to size the thumbnail.
                    small_img_width = mDisplayMetrics.widthPixels / 3;
                    loadBitMap(item.getBasic().getOriginal_link(), image);
                    View containerImage = convertView.findViewById(R.id.container_image_incoming);
                    containerImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = item.getBasic().getOriginal_link();
                            if (!TextUtils.isEmpty(url)) {
                            	// The click reads the link again at click time and ignores it when
                            	// it is empty.
                            	sLogger.e("pic type is --->>> "+item.get_pic_type());
                            	if(item.get_pic_type() == 1){
                            		Intent intent = new Intent();
                            		intent.setClass(mContext, GifActivity.class);
                            		intent.putExtra("url", url);
                            		mContext.startActivity(intent);
                            	}else{
                                    ZoomActivity.show(mContext, Uri.parse(url));
                            	}
                            }
                        }
                    });
                }
                break;

            case 30:
                if (item.getBasic() != null && item.getBasic().getOriginal_link() != null) {
                    TextView durationVideo = (TextView) convertView.findViewById(R.id.tv_video_duration_incoming);
                    durationVideo.setText(item.getBasic().getDuration() + "\"");

                    ImageView videoImage = (ImageView) convertView.findViewById(R.id.iv_video_tag_incoming);
                    // The video container shows the thumbnail link, and a tap hands the whole
                    // message to the player activity.
                    ImageManager.from(mContext).displayImage(videoImage, item.getBasic().getThumb_link(), -1);

                    View containerVideo = convertView.findViewById(R.id.container_video_incoming);
                    containerVideo.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, PublicAccountsVideoPlayActivity.class);
                            intent.putExtra("item", item);
                            mContext.startActivity(intent);
                        }
                    });
                }
                break;
            case 40:

                if (item.getBasic() != null && item.getBasic().getOriginal_link() != null) {

                    TextView durationTV = (TextView) convertView.findViewById(R.id.tv_audio_duration_incoming);

                    String duration = item.getBasic().getDuration();
                    // Durations above 59 seconds show as minutes and seconds; for example, "75"
                    // gives 1'15", and "42" shows as 42". The duration must parse as an integer,
                    // otherwise NumberFormatException leaves getView.
                    if (Integer.parseInt(duration) > 59) {
                        int min = Integer.parseInt(duration) / 60;
                        int mis = Integer.parseInt(duration) % 60;
                        durationTV.setText(min + "'" + mis + "\"");
                    } else {
                        durationTV.setText(duration + "\"");
                    }

                    View ll_audio_bg = (LinearLayout) convertView.findViewById(R.id.ll_audio_paChat);

                    // 语音条宽度随时长增加,超过20秒后不再变化
                    int durAudio2;
                    // The bar width in pixels is 70 plus duration/10 of a quarter of the screen
                    // width. With 1080 px, 8 s gives 70 + 0.8 × 270 = 286. Above 20 s it stays at
                    // 70 + 540 = 610, which equals the 20 s value, so the width grows without a
                    // jump.
                    if(Integer.parseInt(duration) > 20){
                    	durAudio2 = 70 + mDisplayMetrics.widthPixels/2;
                    }else{
                    	durAudio2 = (int) (70.0F + Integer.parseInt(duration) / 10.0F * mDisplayMetrics.widthPixels / 4.0F);
                    }
                    RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams(
                    		durAudio2, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    ll_audio_bg.setLayoutParams(pms);
                    
                    View container = convertView.findViewById(R.id.container_audio_incoming);

                    ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.pb_audio_downloading);

                    // The local path is derived from the URL so it can be compared with the path
                    // given to setAudioPath.
                    final String path = mFilePool.getPathByUrl(item.getBasic().getOriginal_link());

                    // Only the matching row is changed here; other rows keep the bar visibility
                    // and clickability of whichever view was recycled.
                    if (path.equals(mCurrPlayAudioPath)) {
                        if (mState == PublicAccountsChatActivity.AudioFileState.Downloading) {
                            bar.setVisibility(View.VISIBLE);
                            container.setClickable(false);
                        } else if (mState == PublicAccountsChatActivity.AudioFileState.Toplay) {
                            // In the Toplay case playback starts as the row is bound, using the
                            // incoming animation and icons.
                            bar.setVisibility(View.INVISIBLE);
                            container.setClickable(true);
                            playAudioFile(container, path, false, item.getMsg_uuid());
                        } else {
                            bar.setVisibility(View.INVISIBLE);
                            container.setClickable(true);
                        }
                    }

                    // A new listener is attached on every bind, so it always refers to the item
                    // now shown in this row.
                    PlayAudioClick listener = new PlayAudioClick(item, false);
                    container.setOnClickListener(listener);
                }
                break;
            case 50:
                // Requires an article list whose first article has a thumbnail link; the tap sends
                // that article's link and title plus the account name.
                if (item.getArticleList() != null && item.getArticleList().get(0).getThumb_link() != null) {

                    ImageView hyperImage = (ImageView) convertView.findViewById(R.id.iv_hyper_image_incoming);
                    ImageManager.from(mContext).displayImage(hyperImage, item.getArticleList().get(0).getThumb_link(), -1);

                    TextView hyperText = (TextView) convertView.findViewById(R.id.tv_hyper_text_incoming);
                    hyperText.setText(item.getArticleList().get(0).getDigest());

                    View containerHyper = convertView.findViewById(R.id.container_hyperText_incoming);
                    containerHyper.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, PublicAccountsWebActivity.class);
                            intent.putExtra("url", item.getArticleList().get(0).getSource_link());
                            intent.putExtra("title", item.getArticleList().get(0).getTitle());
                            intent.putExtra("pa_name", mEntity != null ? mEntity.getName() : "");
                            mContext.startActivity(intent);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Sizes an incoming image slot before handing the link to ImageManager. If the thumbnail file
	 * exists under the "thumbnails" disk cache, only its bounds are decoded, because
	 * inJustDecodeBounds fills outWidth and outHeight without building a bitmap, and a height is
	 * derived from them. Otherwise the view becomes a small_img_width square.
	 */
	private void loadBitMap(final String original_link, final ImageView imageView) {
		String cachedPath = DiskLruCache.createFilePath(DiskLruCache.getDiskCacheDir(mContext, "thumbnails"), original_link);
		if (new File(cachedPath).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(cachedPath, options);

			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			
			int height = (int) (small_img_width
					* (Float.intBitsToFloat(options.outHeight) / Float
							.intBitsToFloat(options.outWidth)));
            
			// The height never drops below the width, so the slot is always at least square.
			if(height < small_img_width){
				height = small_img_width;
			}
			
            layoutParams.width = small_img_width;
            layoutParams.height = height;
			ImageManager.from(mContext).displayImage(imageView, original_link,
					-1);
		} else {
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

			layoutParams.height = small_img_width;
            layoutParams.width = small_img_width;
            // setLayoutParams makes the view lay out again with the square size.
            imageView.setLayoutParams(layoutParams);
            ImageManager.from(mContext).displayImage(imageView, original_link, -1);
		}
	}

    /**
     * Click handler for audio bubbles in both directions; isOut chooses the outgoing or incoming
     * animation and resting icon.
     */
    private class PlayAudioClick implements OnClickListener {
        int outgoAnim = R.anim.chatting_outgo_playing_audio;
        int incomAnim = R.anim.chatting_income_playing_audio;

        int defOut = R.drawable.message_voice_right_gray;
        int defIn = R.drawable.message_voice_left_yellow;

        private CommonPMessage mItem;
        boolean isOut;

        public PlayAudioClick(CommonPMessage item, boolean out) {
            mItem = item;
            isOut = out;
        }

        @Override
        public void onClick(final View v) {

            // The icon is found by id inside the clicked container, unlike playAudioFile, which
            // finds it by child position.
            final View imgV = v.findViewById(R.id.iv_audio_icon);

            File audioFile;
            // A locally recorded audio_path is preferred; otherwise FilePool is asked for the file
            // behind the original link, and a null result is handled as not yet available.
            if (!TextUtils.isEmpty(mItem.getAudio_path())) {
                audioFile = new File(mItem.getAudio_path());
            } else {
                audioFile = mFilePool.loadFile(mItem.getBasic().getOriginal_link());
            }

            if (audioFile != null) {
                // onStart swaps in the animated background and starts it; onStop stops any running
                // animation and restores the resting drawable for this direction.
                mVoiceRecorder.playVoice(audioFile.getPath(), mItem.getMsg_uuid(), new VoiceRecorder.MediaPlayerCallback() {

                	AnimationDrawable ad;
                    @Override
                    public void onStart() {
                        MyLogger.getLogger("all").d("start");
                        imgV.setBackgroundResource(isOut ? outgoAnim : incomAnim);
                        ad = (AnimationDrawable) imgV.getBackground();
                        ad.start();
                    }

                    @Override
                    public void onStop() {
                        isPlaying = false;
                        Drawable drawable = imgV.getBackground();
                        if(drawable instanceof AnimationDrawable){
                            AnimationDrawable ad1 = (AnimationDrawable) drawable;
                            ad1.stop();
                        }
                        ad.stop();
                        imgV.setBackgroundResource(isOut ? defOut : defIn);
                    }
                });
            } else {
                // With no file, current playback stops, the container's third child is made
                // visible and the state becomes Downloading, so the layout must keep that child at
                // index 2.
                mVoiceRecorder.stopPlayVoice();
                ((ViewGroup) v).getChildAt(2).setVisibility(View.VISIBLE);
                mState = PublicAccountsChatActivity.AudioFileState.Downloading;
            }
        }
    }

    /**
     * Starts playback for the row being bound when the state is Toplay. The icon is found by
     * position: the container's first child must be a ViewGroup whose first child is the icon. If
     * the file does not exist, the container's third child is shown and the state becomes
     * Downloading.
     */
    private void playAudioFile(View v, String path, final boolean isOut, String msg_uuid) {
        View child0 = ((ViewGroup) v).getChildAt(0);
        final View imgV = ((ViewGroup) child0).getChildAt(0);

        File audioFile = new File(path);
        if (audioFile.exists()) {
            mVoiceRecorder.playVoice(audioFile.getPath(), msg_uuid, new VoiceRecorder.MediaPlayerCallback() {
                AnimationDrawable ad;
                @Override
                public void onStart() {
                    MyLogger.getLogger("all").d("start");
                    imgV.setBackgroundResource(isOut ? R.anim.chatting_outgo_playing_audio
                            : R.anim.chatting_income_playing_audio);
                    ad = (AnimationDrawable) imgV.getBackground();
                    ad.start();
                }

                @Override
                public void onStop() {
                	isPlaying = false;
                	ad.stop();
                    imgV.setBackgroundResource(isOut ? R.drawable.message_voice_right_gray
                            : R.drawable.message_voice_left_yellow);
                }
            });

        } else {
            View bar = ((ViewGroup) v).getChildAt(2);
            bar.setVisibility(View.VISIBLE);
            mState = PublicAccountsChatActivity.AudioFileState.Downloading;
        }
    }
    /**
     * @param convertView
     * @param mediaType
     */
    private void setIncomingContainerVisibility(View convertView, int mediaType) {
        switch (mediaType) {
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

            case 50:
            case 0:
                convertView.findViewById(R.id.container_text_incoming).setVisibility(View.GONE);
                convertView.findViewById(R.id.container_image_incoming).setVisibility(View.GONE);
                convertView.findViewById(R.id.container_audio_incoming).setVisibility(View.GONE);
                convertView.findViewById(R.id.container_video_incoming).setVisibility(View.GONE);
                convertView.findViewById(R.id.container_hyperText_incoming).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * @param convertView
     * @param mediaType
     */
    private void setOutgoingContainerVisibility(View convertView, int mediaType) {
        switch (mediaType) {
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
            default:
                break;
        }
    }
}
