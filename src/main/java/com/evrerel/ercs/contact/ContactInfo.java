/*
 * A directory contact whose string fields default to empty. Its parcel form carries every public
 * field in one fixed order and leaves out the two display flags of the group member screen. Avatar
 * helpers go through the shared ImageLoader: one static method loads a URL synchronously and
 * returns null on any failure, the other loads it into an ImageView with the default avatar as
 * placeholder, and the instance methods call them with the contact's imag field.
 */
package com.evrerel.ercs.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 通讯录联系人
 */
public class ContactInfo implements Parcelable {

	public String name = "";
	public String uid = "";
	public String tele = "";
	public String fixed_tele = "";
	public String shortnum = "";
	public String email = "";
	public String imacct = "";
	public String imag = "";
	public String position = "";
	public String position_name = "";
	public String organization_path = "";
	public String organizationName = "";
	public String pinyin = "";
	public String pinyin_head = "";
	public String lookupKey = "";
	public int lookupType;
	public int actionType;
	/**
	 * Defaults to 1 on a new contact; a parcelled copy takes the sender's value.
	 */
	public int visibility = 1;
	public int sort_num;
	public int weight;

	/** 群成员界面的显示状态，不序列化 **/
	private boolean showMinus;
	private boolean groupChairMan;

	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
		@Override
		public ContactInfo createFromParcel(Parcel source) {
			return new ContactInfo(source);
		}

		@Override
		public ContactInfo[] newArray(int size) {
			return new ContactInfo[size];
		}
	};

	public ContactInfo() {
	}

	/**
	 * Strings read back may be null if the sender held null, so the empty-string defaults do not
	 * hold for parcelled copies.
	 */
	private ContactInfo(Parcel in) {
		name = in.readString();
		uid = in.readString();
		tele = in.readString();
		fixed_tele = in.readString();
		shortnum = in.readString();
		email = in.readString();
		imacct = in.readString();
		imag = in.readString();
		position = in.readString();
		position_name = in.readString();
		organization_path = in.readString();
		organizationName = in.readString();
		pinyin = in.readString();
		pinyin_head = in.readString();
		lookupKey = in.readString();
		lookupType = in.readInt();
		actionType = in.readInt();
		visibility = in.readInt();
		sort_num = in.readInt();
		weight = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 顺序须与 ContactInfo(Parcel) 一致
		dest.writeString(name);
		dest.writeString(uid);
		dest.writeString(tele);
		dest.writeString(fixed_tele);
		dest.writeString(shortnum);
		dest.writeString(email);
		dest.writeString(imacct);
		dest.writeString(imag);
		dest.writeString(position);
		dest.writeString(position_name);
		dest.writeString(organization_path);
		dest.writeString(organizationName);
		dest.writeString(pinyin);
		dest.writeString(pinyin_head);
		dest.writeString(lookupKey);
		dest.writeInt(lookupType);
		dest.writeInt(actionType);
		dest.writeInt(visibility);
		dest.writeInt(sort_num);
		dest.writeInt(weight);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setShowMinus(boolean showMinus) {
		this.showMinus = showMinus;
	}

	public boolean getShowMinus() {
		return showMinus;
	}

	public void setGroupChairMan(boolean groupChairMan) {
		this.groupChairMan = groupChairMan;
	}

	/**
	 * 异步加载头像，无头像时显示默认头像
	 */
	public void showAvatar(ImageView iv, Context ctx) {
		// Delegates to the static asynchronous loader with this contact's imag and name.
		getAvatarBitmap(iv, imag, name);
	}

	/**
	 * 同步取头像（须在工作线程调用），取不到时返回默认头像
	 */
	public Bitmap getAvatarBitmap(Context ctx) {
		// Blocks while the loader fetches; a null from the loader, for an empty imag, a loader not
		// yet set up or a failure, is replaced by the decoded default drawable.
		Bitmap bitmap = getAvatarBitmap(imag, name);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.public_avatar_s);
		}
		return bitmap;
	}

	/**
	 * 同步取头像，取不到时返回 null
	 */
	public static Bitmap getAvatarBitmap(String url, String name) {
		// Checking isInited first keeps the loader from being called before RCSApp has given it
		// its configuration.
		if (TextUtils.isEmpty(url) || !ImageLoader.getInstance().isInited()) {
			return null;
		}
		try {
			return ImageLoader.getInstance().loadImageSync(url);
		} catch (Exception e) {
			MyLogger.getLogger("ContactInfo").e("load avatar " + url, e);
			return null;
		}
	}

	/**
	 * 异步显示头像，无头像时显示默认头像
	 */
	public static void getAvatarBitmap(ImageView iv, String url, String name) {
		if (iv == null) {
			return;
		}
		if (!ImageLoader.getInstance().isInited()) {
			iv.setImageResource(R.drawable.public_avatar_s);
			return;
		}
		if (TextUtils.isEmpty(url)) {
			// Cancelling matters for recycled list rows: a display still pending for the row's
			// previous contact would otherwise replace the default avatar when it finishes.
			ImageLoader.getInstance().cancelDisplayTask(iv);
			iv.setImageResource(R.drawable.public_avatar_s);
			return;
		}
		// Default avatar while loading, for an empty URI and on failure, with memory and disk
		// caching; these options are built anew on each call.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.public_avatar_s)
				.showImageForEmptyUri(R.drawable.public_avatar_s)
				.showImageOnFail(R.drawable.public_avatar_s)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	@Override
	public String toString() {
		// Lists only some fields; fixed phone, position and organization names, pinyin, lookup
		// data, visibility and sort number are left out.
		return "ContactInfo [name=" + name + ", uid=" + uid + ", tele=" + tele + ", organization_path="
				+ organization_path + ", imag=" + imag + ", email=" + email + ", imacct=" + imacct + ", position="
				+ position + ", shortnum=" + shortnum + ", weight=" + weight + "]";
	}
}
