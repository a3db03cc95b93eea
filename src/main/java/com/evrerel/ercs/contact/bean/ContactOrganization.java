package com.evrerel.ercs.contact.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrerel.ercs.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 公司所有部门的上下级关系，包含联系人
 */
public class ContactOrganization implements Parcelable {
	/**
	 * Only read and written through the accessors; it is not written to the parcel, so it is lost
	 * when the object is passed as a Parcelable.
	 */
	private int actionType;
	
	/**
	 * @return the actionType
	 */
	public int getActionType() {
		return actionType;
	}

	/**
	 * @param actionType the actionType to set
	 */
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/** 部门名字 **/
	private String mName = "";

	/** 该部门自己的机构ID **/
	private String mTag;

	/**
	 * 父部门的机构ID
	 */
	private String mParentsTag;

	/** 标记当前组织是否还有子节点 **/
	private boolean mHaveChilds;

	/** 标记当前组织下直接的联系人 **/
	private List<ContactInfo> contactList;

	/** 标记当前组织下直接的子部门 **/
	private List<ContactOrganization> organizationList;

	/** 部门的序号，用作排序 **/
	private int sort_num = 0;

	/**
	 * Instantiates a new contact organization.
	 */
	public ContactOrganization() {
		super();
	}

	/**
	 * Instantiates a new contact organization.
	 *
	 * @param source
	 *            the source
	 */
	public ContactOrganization(Parcel source) {
		// Fields must be read in exactly the order writeToParcel writes them: name, tag, parent
		// tag, sort number, bundle, contacts, sub-organizations.
		mName = source.readString();
		mTag = source.readString();
		mParentsTag = source.readString();
		sort_num = source.readInt();

		// The child flag travels inside a Bundle under the key "mHaveChilds", which must match the
		// key used in writeToParcel.
		Bundle bundle = source.readBundle();
		mHaveChilds = bundle.getBoolean("mHaveChilds");

		// After unparcelling, both lists are non-null, unlike an object built with the no-argument
		// constructor.
		contactList = new ArrayList<ContactInfo>();
		source.readTypedList(contactList, ContactInfo.CREATOR);

		organizationList = new ArrayList<ContactOrganization>();
		// Reads the sub-departments recursively through this class's own CREATOR, so the parcel
		// holds the whole subtree under this node.
		source.readTypedList(organizationList, ContactOrganization.CREATOR);

	}

	/**
	 * Have childs.
	 *
	 * @return true, if successful
	 */
	public boolean haveChilds() {
		return mHaveChilds;
	}

	/**
	 * Sets the have childs.
	 *
	 * @param haveChilds
	 *            the new have childs
	 */
	public void setHaveChilds(boolean haveChilds) {
		mHaveChilds = haveChilds;
	}

	/**
	 * Sets the name.
	 *
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Sets the tag.
	 *
	 * @param tag
	 *            the new tag
	 */
	public void setTag(String tag) {
		this.mTag = tag;
	}

	/**
	 * Gets the tag.
	 *
	 * @return the tag
	 */
	public String getTag() {
		return mTag;
	}

	/**
	 * Sets the parent tag.
	 *
	 * @param parentTag
	 *            the new parent tag
	 */
	public void setParentTag(String parentTag) {
		this.mParentsTag = parentTag;
	}

	/**
	 * Gets the parent tag.
	 *
	 * @return the parent tag
	 */
	public String getParentTag() {
		return mParentsTag;
	}

	/**
	 * Sets the sortnum.
	 *
	 * @param sortnum
	 *            the new sortnum
	 */
	public void setSortnum(int sortnum) {
		this.sort_num = sortnum;
	}

	/**
	 * Gets the sortnum.
	 *
	 * @return the sortnum
	 */
	public int getSortnum() {
		return sort_num;
	}

	/**
	 * Gets the contact list.
	 *
	 * @return the contact list
	 */
	public List<ContactInfo> getContactList() {
		// May return null when the object was built with the no-argument constructor and no list
		// was set.
		return contactList;
	}

	/**
	 * Sets the contact list.
	 *
	 * @param contactList
	 *            the new contact list
	 */
	public void setContactList(List<ContactInfo> contactList) {
		this.contactList = contactList;
	}

	/**
	 * Gets the organization list.
	 *
	 * @return the organization list
	 */
	public List<ContactOrganization> getOrganizationList() {
		// Created lazily so callers can always add to the returned list.
		if (organizationList == null) {
			organizationList = new ArrayList<ContactOrganization>();
		}

		return organizationList;
	}

	/**
	 * Sets the organization list.
	 *
	 * @param organizationList
	 *            the new organization list
	 */
	public void setOrganizationList(List<ContactOrganization> organizationList) {
		this.organizationList = organizationList;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Includes the contact and sub-organization lists, so the text covers the whole subtree.
		return "ContactOrganization [mName=" + mName + ", mTag=" + mTag
				+ ", mParentsTag=" + mParentsTag + ", mHaveChilds="
				+ mHaveChilds + ", contactList=" + contactList
				+ ", organizationList=" + organizationList + ", sort_num="
				+ sort_num + "]";
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mTag);
		dest.writeString(mParentsTag);
		dest.writeInt(sort_num);

		// The wrapping Bundle must stay in step with the read side; replacing it with writeInt
		// would need the same change in the constructor.
		Bundle bundle = new Bundle();
		bundle.putBoolean("mHaveChilds", mHaveChilds);
		dest.writeBundle(bundle);

		dest.writeTypedList(contactList);
		// Each child writes its own children in turn, so the parcel size grows with the whole
		// subtree.
		dest.writeTypedList(organizationList);

	}

	/** The Constant CREATOR. */
	public static final Parcelable.Creator<ContactOrganization> CREATOR = new Parcelable.Creator<ContactOrganization>() {

		@Override
		public ContactOrganization createFromParcel(Parcel source) {
			return new ContactOrganization(source);
		}

		@Override
		public ContactOrganization[] newArray(int size) {
			return new ContactOrganization[size];
		}

	};
}
