package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.featherLetter.activity.LetterDetailActivity;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.Chat;

public class MessageActivity extends Activity implements
		RecipientCache.ContactChangeListener, XListView.IXListViewListener {

	private XListView mListView;


	private MessageAdapter mAdapter;

	private static final MyLogger logger = MyLogger.getLogger("XXX");


	private VoiceRecorder voiceRecorder;

	private String[] mAddresses = null;

	/**
	 * Static and public, so it is shared by every instance; each resend of a non-text type sets it
	 * to 1.
	 */
	public static  int sendCount = 0;
	private Conversation mConversation;

	private String mCurrentRecipient;

	private Chat chat = null;

	public boolean isPlaying;


	/**
	 * Static, so playing views outlive any one activity instance until onStop removes them.
	 */
	private static HashMap<Integer,ImageView> playingMap = new HashMap<Integer,ImageView>();
	
	

	/**
	 * Opens LetterDetailActivity with the packet id that FeatherLetterManager maps from this row's
	 * message id.
	 */
	private class MyLetterOnClickListener implements View.OnClickListener {

		private MessageAdapter.ViewHolder convTag;

		public MyLetterOnClickListener(MessageAdapter.ViewHolder holder) {

			convTag = holder;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MessageActivity.this,
					LetterDetailActivity.class);
			String packetId = FeatherLetterManager.getInstance(
					getApplicationContext()).queryPacketID(
					convTag.rcsMessage.id);
			intent.putExtra("packet_id", packetId);
			startActivity(intent);
		}
	}



	/**
	 * Asks for confirmation, then resends msg according to its content type and the conversation
	 * type.
	 */
	class RetrySendClick implements View.OnClickListener {

		private RcsMessage msg;

		public RetrySendClick(RcsMessage msg) {
			this.msg = msg;
		}

		@Override
		public void onClick(View arg0) {
			// Runs only when the resend button is pressed; the cancel button gets no listener.
			View.OnClickListener okEvent = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps the list from jumping to the bottom when the row update refreshes it.
					mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					// Content types 0 and 11 are resent here through MessageService. Types 1, 2, 6
					// and 10 only reset "_status" to 0 and set sendCount. Any other type changes
					// nothing but the adapter refresh.
					switch (msg.contentType) {
					case 0:
						int type = mConversation.getType();
						ContentValues values = new ContentValues();
						// For content type 0, the status is written before the send, even when the
						// conversation type below matches no case.
						values.put("_status", Integer.valueOf(1));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						// Conversation type 0 sends through chat, 1 wraps mCurrentRecipient as the
						// contribution id, and 2 sends to mAddresses.
						switch (type) {
						case 0:
							
							// Passing the existing row URI makes the resend reuse this message row
							// rather than insert a new one.
							MessageService
									.getService()
									.sendChatMessage(
											chat,
											msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);							
							break;
						case 1:
							MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
							qInfo.mContributionId = mCurrentRecipient;
							MessageService
									.getService()
									.sendMultlUserChatMessage(
											qInfo,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						case 2:
							MessageService
									.getService()
									.sendMultiPageMessage(
											mAddresses,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						}
						break;
					case 1:
						sendCount = 1;
						File temp = new File(msg.content);
						// A missing file shows a toast and leaves the row untouched.
						if (!temp.exists()) {
                            Toast.makeText(MessageActivity.this,
                                    R.string.file_not_exist_please_send_other_file,
                                    Toast.LENGTH_SHORT).show();
							break;
						}
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						break;
					case 2:
						sendCount = 1;
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						break;
					case 6:
						sendCount = 1;
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						break;
					case 10:
						sendCount = 1;
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);

						break;
					case 11:
						// Same conversation-type routing as for content type 0, but without a
						// status update first.
						switch (mConversation.getType()) {
						case 0:

							MessageService
									.getService()
									.sendLetterMessage(
											chat,
											msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						case 1:
							MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
							qInfo.mContributionId = mCurrentRecipient;
							MessageService
									.getService()
									.sendMultlUserLetterMessage(
											qInfo,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						case 2:
							MessageService
									.getService()
									.sendMultiPageMessage(
											mAddresses,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						}
						break;
					}
					mAdapter.notifyDataSetChanged();
				}
			};
			DialogFactory
					.getConfirmDialog(
							MessageActivity.this,
							R.string.dialog_title_default,
							R.string.dialog_resend_message_prompt_content,
							R.string.btn_subject_cancel,
							R.string.chatting_resend,
							null, okEvent).show();
		}
	}

	/**
	 * Downloads a voice file that is missing locally, stores its path in the message row and plays
	 * it, animating img.
	 */
	class VoiceDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {

		private String url;
		private String fileName;
		private String localFilePath;
		private RcsMessage rcsMessage;
		private boolean isOut;
		private int outgoAnim = R.anim.chatting_outgo_playing_audio;
		private int incomAnim = R.anim.chatting_income_playing_audio;
        private int defOut = R.drawable.chatto_voice_playing;
        private int defIn = R.drawable.chatfrom_voice_playing_f3;

        private ImageView img;
		public VoiceDownLoadAsyncTask(String url, String fileName,
                                      RcsMessage rcsMessage,ImageView img, boolean isOut) {
			this.url = url;
			this.fileName = fileName;
			this.rcsMessage = rcsMessage;
            this.img = img;
			this.isOut=isOut;
		}

		@Override
		protected void onPreExecute() {
			localFilePath = (RCSApp.MTC_DOWNLOAD_PATH + "/" + fileName);
			// The path is built from a name taken from the message, so it is kept only if it
			// resolves inside the download directory; otherwise it becomes null and no request is
			// made.
			if (!isInDownloadDir(localFilePath)) {
				localFilePath = null;
			}
		}

		/**
		 * Compares canonical paths, so "../" segments and symbolic links are resolved before the
		 * check. An IOException while resolving counts as outside the directory.
		 */
		private boolean isInDownloadDir(String path) {
			try {
				String base = new File(RCSApp.MTC_DOWNLOAD_PATH).getCanonicalPath();
				// The trailing separator stops a sibling folder that shares the prefix from
				// passing. For example, base "/sdcard/dl" becomes "/sdcard/dl/", so
				// "/sdcard/dl2/a.amr" is rejected.
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return new File(path).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean result = false;
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			logger.e("start to download:   " + url);
			// A null url or a rejected path returns false without any network call.
			if (url == null || localFilePath == null) {
				result = false;
			} else {
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					// Any status other than 200 leaves the file unwritten and the result false.
					if (response.getStatusLine().getStatusCode() != 200) {
						result = false;
					} else {
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();

						FileOutputStream fileOutputStream = null;
						if (is != null) {
							File file = new File(localFilePath);
							fileOutputStream = new FileOutputStream(file);
							byte[] buf = new byte[1024];
							int ch = 0;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
							}
							// The result is true only when a content stream existed and was copied
							// to its end.
							result = true;
						}

						fileOutputStream.flush();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (is != null) {
							is.close();
						}
					}
				} catch (ClientProtocolException e) {
					MyLogger.getLogger("all").e("",e);
				} catch (ConnectTimeoutException e) {
					MyLogger.getLogger("all").e("",e);
				} catch (Exception e) {
					MyLogger.getLogger("all").e("",e);
				} finally {
					// Each task creates its own client, so its connection manager is shut down on
					// every path.
					if (client != null && client.getConnectionManager() != null) {
						client.getConnectionManager().shutdown();
					}
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. The downloaded path is written to the message row and then
			// played straight away.
			if (result) {
				ContentValues values = new ContentValues();
				values.put("_content", localFilePath);
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
								rcsMessage.id), values, null, null);

				voiceRecorder.playVoice(localFilePath, new VoiceRecorder.MediaPlayerCallback() {
					@Override
					public void onStart() {
						Log.d("IM", "start");
						isPlaying = true;
						// playingMap is static and keyed by message id. onStop looks the view up
						// by id and removes the entry, so it resets the view that was stored when
						// playback started.
						playingMap.put(rcsMessage.id,img);
						img.setBackgroundResource(isOut?outgoAnim:incomAnim);
						// This cast relies on both animation resources inflating to an
						// AnimationDrawable.
						AnimationDrawable ad  = (AnimationDrawable)img.getBackground();
						ad.start();
					}

					@Override
					public void onStop() {
						isPlaying = false;
						ImageView img = playingMap.get(rcsMessage.id);
						if(img!=null){
                            Drawable drawable = img.getBackground();
                            if(drawable instanceof AnimationDrawable){
                                ((AnimationDrawable) drawable).stop();
                            }

							img.setBackgroundResource(isOut?defOut:defIn);
							playingMap.remove(rcsMessage.id);
						}
					}
				});
			}
		}

	}

	/**
	 * Plays a voice message from its local file, or downloads it first when the file is missing.
	 */
	class PlayAudioClick implements View.OnClickListener {

		private FileUtil.FileInfo fi;
		private boolean isOut;
		private ImageView img;

		private int outgoAnim = R.anim.chatting_outgo_playing_audio;
		private int incomAnim = R.anim.chatting_income_playing_audio;
        private int defOut = R.drawable.chatto_voice_playing;
        private int defIn = R.drawable.chatfrom_voice_playing_f3;
		private MessageAdapter.ViewHolder holder;
		public PlayAudioClick(FileUtil.FileInfo fi, boolean isOut,ImageView img,MessageAdapter.ViewHolder holder) {
			this.fi = fi;
			this.isOut = isOut;
			this.img = img;
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			Log.v("IM", "IM_Play audio path:" + fi.mPath);
			// an unplayed received voice message is marked as played
			if (holder.rcsMessage.sendOrRecv == 1 && holder.ivTip.getVisibility()== View.VISIBLE){
                // TRANSCRIPT_MODE_NORMAL scrolls to the bottom only if the last item is already
                // visible. The update below therefore does not pull the list away from the row
                // being tapped.
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				holder.ivTip.setVisibility(View.GONE);
				ContentValues cv = new ContentValues();
				// The "_backup1" column records the played state, and the tip stays hidden on
				// later binds.
				cv.put("_backup1", "Played");
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, holder.rcsMessage.id), cv,
						null, null);
				FeatherLetterManager.getInstance(getApplicationContext())
						.setLetterIsRead(holder.rcsMessage.id);

			}
            File f = new File(fi.mPath);
            // Only an existing .amr or .mp3 file plays locally. Otherwise a download starts when
            // both the thumb url and trsf are non-empty, and if they are not, the click does
            // nothing.
            if(f.exists()&&(f.getName().endsWith(".amr")||f.getName().endsWith(".mp3"))) {
                voiceRecorder.playVoice(fi.mPath, new VoiceRecorder.MediaPlayerCallback() {
                    @Override
                    public void onStart() {
                        Log.d("IM", "start");
                        isPlaying = true;
                        playingMap.put(holder.rcsMessage.id,img);
                        img.setBackgroundResource(isOut?outgoAnim:incomAnim);
                        AnimationDrawable ad  = (AnimationDrawable)img.getBackground();
                        ad.start();
                    }

                    @Override
                    public void onStop() {
                        isPlaying = false;
                        ImageView img = playingMap.get(holder.rcsMessage.id);
                        if(img!=null){
                            Drawable drawable = img.getBackground();
                            if(drawable instanceof AnimationDrawable){
                                ((AnimationDrawable) drawable).stop();
                            }

                            img.setBackgroundResource(isOut?defOut:defIn);
                            playingMap.remove(holder.rcsMessage.id);
                        }
                    }
                });
            }else if(holder.rcsMessage.getThumb_url()!=null&&holder.rcsMessage.getTrsf()!=null
                    &&!holder.rcsMessage.getTrsf().equals("")&&!holder.rcsMessage.getThumb_url().equals("")){
                // the local file is missing, so download it first
                new VoiceDownLoadAsyncTask(holder.rcsMessage.getThumb_url(),
                        holder.rcsMessage.getTrsf(),holder.rcsMessage,img,isOut).execute();
            }
		}
	}

	/**
	 * Relays transfer callbacks to fileHandler for the row given by setView.
	 */
	private class MyFileListener implements MessageService.FileTransferListener {
		private static final long serialVersionUID = 1L;
		private MessageAdapter.ViewHolder holder;
		private RcsMessage msg;
		private int fileType;

		public void setView(MessageAdapter.ViewHolder h, RcsMessage msg, int type) {
			holder = h;
			this.msg = msg;
			fileType = type;
		}

		@Override
		public void onFileTransferProgress(int progress, int iSentSize,
				int iTotalSize) {
			// Callbacks are ignored until setView has supplied a holder.
			if (holder != null) {
				switch (fileType) {
				case 1:
					// The entry is keyed by message id and holds "0-" plus the progress. On
					// completion it becomes "8-0".
					MessageService.hashMap.put(msg.id, 0 + "-" + progress);
					// A progress of 100 is reported as 99 (57 stays 57). The finished state is
					// posted only as message 301 from onFileTransferCompleted.
					int m2 = progress == 100?progress -1:progress;
					Message msg2 = fileHandler.obtainMessage(302);
					msg2.obj = holder;
					msg2.arg1 = m2;
					msg2.arg2 = fileType;
					msg2.sendToTarget();
					break;
				case 6:
					MessageService.hashMap.put(msg.id, 0 + "-" + progress);
					int m = progress == 100?progress -1:progress;
					Message msg3 = fileHandler.obtainMessage(302);
					msg3.obj = holder;
					msg3.arg1 = m;
					msg3.arg2 = fileType;
					msg3.sendToTarget();
					break;
				}
			}
		}

		@Override
		public void onFileTransferCompleted(boolean success, String fileName) {
			// Failed transfers post nothing. The map entry is written before the switch, so types
			// other than 1, 2 and 6 update it but send no message. Type 2 also carries the audio
			// length in arg1.
			if (holder != null && success) {
					Message message = fileHandler.obtainMessage(301);
					message.obj = holder;
					message.arg2 = fileType;
					MessageService.hashMap.put(msg.id,8 + "-" + 0);
					switch (fileType) {
					case 1:
						message.sendToTarget();
						break;
					case 2:
						message.arg1 = voiceRecorder
								.getAudioTime(msg.content);
						message.sendToTarget();
						break;
					case 6:
						message.sendToTarget();
						break;

					}
				}
		}

	}

	private class MessageAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
		public MessageAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = LayoutInflater.from(context);

		}




	}




}
