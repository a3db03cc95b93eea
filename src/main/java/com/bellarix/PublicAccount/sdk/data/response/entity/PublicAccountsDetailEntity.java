/*
 * Holds the full profile of an account. It has descriptive strings such as name, intro, company,
 * and logo and QR-code links, the menu version string and the SIP URI. It also has integer codes
 * for subscription, menu type, recommendation, account type and notify. It implements Parcelable
 * and overrides toString to print every field. The parcel layout is the nine strings in
 * alphabetical field order followed by the five ints. The Parcel constructor reads them back in
 * the same order, so the declaration order here has no effect on it.
 */
package com.bellarix.PublicAccount.sdk.data.response.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PublicAccountsDetailEntity implements Parcelable{
	
	private String logo;/*链接地址*/
	
	private String pa_uuid;
	
	private String name;//公共账号名称
	
	private String intro;//简介

	private String company;//公司
	
	private String updatetime;//更新时间
	
	private String qrcode;//二维码链接地址
	
	/**
	 * This int code is not checked anywhere here. It is 0 when never set and is carried through
	 * the parcel unchanged.
	 */
	private int subscribestatus;
	
	private int menutype;//菜单类型
	
	private int recommendlevel;//推荐等级
	
	private int type;//公共账号类型

	private String menutimestamp;//公共账号menu版本
	
	/**
	 * This field is declared with the others, but its getter and setter sit at the end of the
	 * class. It is still included in both toString and the parcel.
	 */
	private int notify;
	
	private String sip_uri;

	public String getSip_uri() {
		return sip_uri;
	}

	public void setSip_uri(String sip_uri) {
		this.sip_uri = sip_uri;
	}

	public int getSubscribestatus() {
		return subscribestatus;
	}

	public void setSubscribestatus(int subscribestatus) {
		this.subscribestatus = subscribestatus;
	}

	public int getMenutype() {
		return menutype;
	}

	public void setMenutype(int menutype) {
		this.menutype = menutype;
	}

	public int getRecommendlevel() {
		return recommendlevel;
	}

	public void setRecommendlevel(int recommendlevel) {
		this.recommendlevel = recommendlevel;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMenutimestamp() {
		return menutimestamp;
	}

	public void setMenutimestamp(String menutimestamp) {
		this.menutimestamp = menutimestamp;
	}

	public String getPa_uuid() {
		return pa_uuid;
	}

	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public String getLogo() {
		return logo;
	}


	public void setLogo(String logo) {
		this.logo = logo;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getIntro() {
		return intro;
	}


	public void setIntro(String intro) {
		this.intro = intro;
	}


	public String getCompany() {
		return company;
	}


	public void setCompany(String company) {
		this.company = company;
	}


	public String getUpdatetime() {
		return updatetime;
	}


	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}


	public String getQrcode() {
		return qrcode;
	}


	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

	
	public PublicAccountsDetailEntity() {
	}

	
	/**
	 * Lists all fourteen fields; string concatenation prints a null string as "null".
	 */
	@Override
	public String toString() {
		return "PublicAccountsDetailEntity [logo=" + logo + ", pa_uuid="
				+ pa_uuid + ", name=" + name + ", intro=" + intro
				+ ", company=" + company + ", updatetime=" + updatetime
				+ ", qrcode=" + qrcode + ", subscribestatus=" + subscribestatus
				+ ", menutype=" + menutype + ", recommendlevel="
				+ recommendlevel + ", type=" + type + ", notify=" + notify
				+ ", menutimestamp=" + menutimestamp + ", sip_uri=" + sip_uri
				+ "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.company);
		dest.writeString(this.intro);
		dest.writeString(this.logo);
		dest.writeString(this.menutimestamp);
		dest.writeString(this.name);
		dest.writeString(this.pa_uuid);
		dest.writeString(this.qrcode);
		dest.writeString(this.sip_uri);
		dest.writeString(this.updatetime);
		// The ints follow all the strings, and writeInt stores each one as four bytes. The
		// constructor must read them in this same order (notify, menutype, recommendlevel,
		// subscribestatus, type), or values land in the wrong fields.
		dest.writeInt(this.notify);
		dest.writeInt(this.menutype);
		dest.writeInt(this.recommendlevel);
		dest.writeInt(this.subscribestatus);
		dest.writeInt(this.type);
	}

	/**
	 * Android uses this required public static field to rebuild instances from a Parcel.
	 */
	public static final Creator<PublicAccountsDetailEntity> CREATOR = new Creator<PublicAccountsDetailEntity>() {
		public PublicAccountsDetailEntity createFromParcel(Parcel source) {
			return new PublicAccountsDetailEntity(source);
		}

		public PublicAccountsDetailEntity[] newArray(int size) {
			return new PublicAccountsDetailEntity[size];
		}
	};

	protected PublicAccountsDetailEntity(Parcel in) {
		this.company = in.readString();
		this.intro = in.readString();
		this.logo = in.readString();
		this.menutimestamp = in.readString();
		this.name = in.readString();
		this.pa_uuid = in.readString();
		this.qrcode = in.readString();
		this.sip_uri = in.readString();
		this.updatetime = in.readString();
		this.notify = in.readInt();
		this.menutype = in.readInt();
		this.recommendlevel = in.readInt();
		this.subscribestatus = in.readInt();
		this.type = in.readInt();
	}

	public int getNotify() {
		return notify;
	}

	public void setNotify(int notify) {
		this.notify = notify;
	}
}
