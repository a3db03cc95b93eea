/*
 * Carries four in-call flags (front camera, camera off, muted, speaker) as a Parcelable so they
 * can travel in an Intent. Each flag is written as one byte, 1 for true and 0 for false, and read
 * back in the same order.
 */
package com.cyvabex.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TalkStatus implements Parcelable{

	/**
	 * These defaults are always overwritten, since both constructors assign all four flags.
	 */
	private boolean mIsFrontCamera = false;
	private boolean mIsCameraOff = false;
	private boolean mIsMuted = false;
	private boolean mIsSpeaker = false;
	
	public static final Parcelable.Creator<TalkStatus> CREATOR = new Parcelable.Creator<TalkStatus>() {

		@Override
		public TalkStatus[] newArray(int arg0) {
			return new TalkStatus[arg0];
		}

		@Override
		public TalkStatus createFromParcel(Parcel arg0) {
			return new TalkStatus(arg0);
		}
	};
	/**
	 * Bytes are read in the order front camera, camera off, muted, speaker; any value other than 1
	 * gives false.
	 */
	private TalkStatus(Parcel in)
	{
		if(in.readByte() == 1){
			mIsFrontCamera = true;
		}else {
			mIsFrontCamera = false;
		}
		if(in.readByte() == 1){
			mIsCameraOff = true;
		}else {
			mIsCameraOff = false;
		}
		if(in.readByte() == 1){
			mIsMuted = true;
		}else {
			mIsMuted = false;
		}
		if(in.readByte() == 1){
			mIsSpeaker = true;
		}else {
			mIsSpeaker = false;
		}
	}

	public TalkStatus(boolean isFrontCamera, boolean isCameraOff,
			boolean isMuted, boolean isSpeaker) {
		mIsFrontCamera = isFrontCamera;
		mIsCameraOff = isCameraOff;
		mIsMuted = isMuted;
		mIsSpeaker = isSpeaker;
	}

	public boolean isFrontCamera() {
		return mIsFrontCamera;
	}

	public void setFrontCamera(boolean mIsFrontCamera) {
		this.mIsFrontCamera = mIsFrontCamera;
	}

	public boolean isCameraOff() {
		return mIsCameraOff;
	}

	public void setCameraOff(boolean mIsCameraOff) {
		this.mIsCameraOff = mIsCameraOff;
	}

	public boolean isMuted() {
		return mIsMuted;
	}

	public void setMuted(boolean mIsMuted) {
		this.mIsMuted = mIsMuted;
	}

	public boolean isSpeaker() {
		return mIsSpeaker;
	}

	public void setSpeaker(boolean mIsSpeaker) {
		this.mIsSpeaker = mIsSpeaker;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The order must match the private Parcel constructor; swapping two lines would exchange
		// those flags on the receiving side.
		dest.writeByte((byte) (mIsFrontCamera ? 1 : 0));
		dest.writeByte((byte) (mIsCameraOff ? 1 : 0));
		dest.writeByte((byte) (mIsMuted ? 1 : 0));
		dest.writeByte((byte) (mIsSpeaker ? 1 : 0));
	}

}
