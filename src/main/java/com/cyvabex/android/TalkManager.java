/*
 * Holds the data of one call in a process-wide singleton and turns it into an Intent that opens
 * the call screen. Callers fill it through the setters, then call startCallActivity, which picks
 * the extras by start type and may overwrite the layout state and video flag on the way. It is
 * also Parcelable, so writeToParcel and the Parcel constructor must keep the same field order. The
 * start type is not written to the parcel, so a copy rebuilt from a parcel has a null start type.
 */
package com.cyvabex.android;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.NotificationContants;
import com.evrerel.ercs.util.MyLogger;
import com.cyvabex.android.bean.MtcCallStatus;
import com.cyvabex.android.bean.TalkStatus;

public class TalkManager implements Parcelable{
	
	private int LayoutState = 2;//call类型，0：来电铃声  1：音频呼出 2：音频通话中 3：视频呼出 4：视频通话中
	
	private MtcCallStatus startType;//call类型， 音频呼出，视频呼出，call in.
	private ContactInfo contactInfo;
	private TalkStatus talkStatus;
	private int callId;
	private int callState;
	private boolean isVideo;
	private String TAG = "TalkManager";
	
	private static TalkManager instance = null;

	/**
	 * Objects made here are new instances, separate from the one returned by getInstance.
	 */
	public static final Parcelable.Creator<TalkManager> CREATOR = new Parcelable.Creator<TalkManager>() {

		@Override
		public TalkManager[] newArray(int arg0) {
			return new TalkManager[arg0];
		}

		@Override
		public TalkManager createFromParcel(Parcel arg0) {
			return new TalkManager(arg0);
		}
	};
	
	public MtcCallStatus getStartType() {
		return startType;
	}

	public void setStartType(MtcCallStatus startType) {
		this.startType = startType;
	}

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public int getCallState() {
		return callState;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	
	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	public TalkStatus getTalkStatus() {
		return talkStatus;
	}

	public void setTalkStatus(TalkStatus talkStatus) {
		this.talkStatus = talkStatus;
	}

	public int getLayoutState() {
		return LayoutState;
	}

	public void setLayoutState(int layoutState) {
		LayoutState = layoutState;
	}

	private TalkManager() {
		
	}
	
	/**
	 * Reads contact, talk status, call id, call state, layout state and video byte in exactly the
	 * order writeToParcel writes them.
	 */
	private TalkManager(Parcel in) {
		contactInfo = (ContactInfo) in.readParcelable(ContactInfo.class.getClassLoader());
		talkStatus = (TalkStatus) in.readParcelable(TalkStatus.class.getClassLoader());
		callId = in.readInt();
		callState = in.readInt();
		LayoutState = in.readInt();
		// Any byte other than 1 reads as false.
		if(in.readByte() == 1){
			isVideo = true;
		}else {
			isVideo = false;
		}
	}
	/**
	 * Created on the first call; every later call returns that same object.
	 */
	public static TalkManager getInstance(){
		if(null == instance) instance = new TalkManager();
		return instance;
	}
	
	public void startCallActivity(){
		Intent intent = new Intent();
		// Switching on a null enum throws NullPointerException, so setStartType must be called
		// first.
		switch (startType) {
		// Passes every stored field, including the current layout state unchanged.
		case STATE_NONE:
			intent.putExtra(CallConstants.SESS_ID, callId);
			intent.putExtra(CallConstants.EXTRA_NOTIFY_CALL, true);
			intent.putExtra("video", isVideo);
			intent.putExtra(CallConstants.CONTACT_INFO, contactInfo);
			intent.putExtra(CallConstants.TALK_STATUS, talkStatus);
			intent.putExtra(CallConstants.LAYOUT_STATUS, LayoutState);
			break;
		// An outgoing audio call forces layout state to 1 and video to false; only the video flag
		// and contact are attached, with no call id.
		case STATE_AUDIO_OUT:
			LayoutState = CallConstants.STATE_AUDIO_OUT;
			isVideo = false;
			intent.putExtra("video", isVideo);
			intent.putExtra(CallConstants.CONTACT_INFO, contactInfo);
			
			break;
		case STATE_VIDEO_OUT:
			LayoutState = CallConstants.STATE_VIDEO_OUT;
			isVideo = true;
			intent.putExtra("video", isVideo);
			intent.putExtra(CallConstants.CONTACT_INFO, contactInfo);
			
			break;
		// Layout state comes from the video flag, e.g. isVideo true gives 4, but in this branch it
		// is only stored, not put into the Intent.
		case STATE_CALL_IN:
			if (isVideo) {
				LayoutState = CallConstants.STATE_VIDEO_IN;
			}else {
				LayoutState = CallConstants.STATE_AUDIO_IN;
			}
			intent.putExtra(CallConstants.IS_CALL_IN, true);
			intent.putExtra(CallConstants.SESS_ID, callId);
			intent.putExtra("video", isVideo);
			break;

		// Reached only by enum constants not listed above; none exist in MtcCallStatus.
		default:
			break;
		}
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than an Activity. The else branch sends the same extras to
		// MainTabActivity as a launcher Intent tagged as a VOIP notification.
		if(RCSApp.getInstance().isMainActivityInit()){
			MyLogger.getLogger(TAG).i("Start activity for new task.");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(RCSApp.getInstance(), CallActivity.class);
			RCSApp.getInstance().startActivity(intent);
		}else {
			MyLogger.getLogger(TAG).i("Start activity fom maintab.");
			intent.setClass(RCSApp.getInstance(), MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra("notification_type", NotificationContants.VOIP);
			RCSApp.getInstance().startActivity(intent);
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor, or fields would be read into the
		// wrong slots.
		dest.writeParcelable(contactInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(talkStatus, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeInt(LayoutState);
		// The boolean is stored as one byte, 1 for true and 0 for false.
		dest.writeByte((byte) ((isVideo) ? 1 : 0));
	}
}
