/*
 * Builds a tree for the contact list. Each node carries a display text and value, and may also
 * carry a department (ContactOrganization) or a contact (ContactInfo), plus view flags for
 * checkbox, expansion, lookup type and last position. The node owns its children list, but the
 * link upward is a separate parent field. Building the tree therefore takes both add on the parent
 * and setParent on the child. getLevel, isRoot, isParent and isParentCollapsed all walk up through
 * parent, so they reflect only setParent calls, not add.
 */
package com.evrerel.ercs.contact.bean;

import com.evrerel.ercs.contact.ContactInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Node implements Serializable {
	private static final long serialVersionUID = -2374889477692572139L;
	
	/**
	 * Created eagerly, so getChildren never returns null; add, remove and clear change this list
	 * in place, and getChildren hands out this same list rather than a copy.
	 */
	private List<Node> children = new ArrayList<Node>();
	
	/**
	 * Null marks a root. It is set only through setParent; add does not set it, so a child added
	 * without setParent still reports level 0 and isRoot true.
	 */
	private Node parent;
	private ContactOrganization organization;
	private ContactInfo contactinfo;
	private String text;
	private String value;
	private boolean isLeafNode = false;
	private boolean isParentNode = false;
	/**
	 * Stays -1 until setIcon is called; no constructor sets it.
	 */
	private int icon = -1;
	private boolean isChecked = false;
	/**
	 * Defaults to true, so a new root counts as open and isParentCollapsed returns false for it
	 * until setExpanded(false) is called.
	 */
	private boolean isExpanded = true;
	private boolean hasCheckBox = true;
	private boolean isCollect = false;
	private boolean isLast = false;
	/**
	 * Set only by the constructor that takes it or by setLookupType; every other constructor
	 * leaves it at 0.
	 */
	private int lookupType;

	public Node(String text, String value, boolean isParentNode) {
		super();
		this.text = text;
		this.value = value;
		this.isParentNode = isParentNode;
	}

	public Node(String text, String value, boolean isLeafNode, ContactInfo contactinfo) {
		super();
		this.text = text;
		this.value = value;
		this.isLeafNode = isLeafNode;
		this.contactinfo = contactinfo;
	}

	public Node(String text, String value, boolean isLeafNode, ContactInfo contactinfo, boolean isCollect) {
		super();
		this.text = text;
		this.value = value;
		this.isLeafNode = isLeafNode;
		this.contactinfo = contactinfo;
		this.isCollect=isCollect;
	}


	public Node(String text, String value, boolean isLeafNode,
				ContactInfo contactInfo, int lookupType ) {
		super();
		this.text = text;
		this.value = value;
		this.isLeafNode = isLeafNode;
		// 查看类型
		this.lookupType= lookupType;
		this.contactinfo = contactInfo;
	}
	/**
	 * 创建分组或逻辑分组节点用
	 * @param text
	 * @param organization
	 */
	public Node(String text, ContactOrganization organization) {
		super();
		this.text = text;
		this.organization = organization;
	}

	/**
	 * 创建分组节点用
	 * @param text
	 * @param isLeafNode
	 * @param isParentNode
	 * @param organization
	 */
	public Node(String text, boolean isLeafNode,boolean isParentNode,ContactOrganization organization) {
		super();
		this.text = text;
		this.isLeafNode = isLeafNode;
		this.isParentNode=isParentNode;
		this.organization = organization;
	}

	/**
	 * 创建分组节点用
	 * @param text
	 * @param value
	 * @param isLeafNode
	 * @param isParentNode
	 * @param contactInfo
	 * @param isLast
	 */
	public Node(String text, String value, boolean isLeafNode,
			boolean isParentNode, ContactInfo contactInfo,boolean isLast) {
		super();
		this.text = text;
		this.value = value;
		this.isLeafNode = isLeafNode;
		this.contactinfo = contactInfo;
		this.isParentNode = isParentNode;
		this.isLast=isLast;
	}



	public Node(String text,String value) {
		super();
		this.text=text;
		this.value=value;
	}

	public Node(String text, boolean isLeafNode) {
		super();
		this.text = text;
		this.isLeafNode = isLeafNode;
	}

	public Node(String text) {
		super();
		this.text=text;
	}

	public int getLookupType() {
		return lookupType;
	}

	public void setLookupType(int lookupType) {
		this.lookupType = lookupType;
	}

	public boolean isParentNode() {
		return isParentNode;
	}

	public void setParentNode(boolean isParentNode) {
		this.isParentNode = isParentNode;
	}

	public boolean isLeafNode() {
		return isLeafNode;
	}

	/**
	 * Sets the same flag that isLeafNode and isLeaf read.
	 */
	public void setLeafNode(boolean isLeafNode) {
		this.isLeafNode = isLeafNode;
	}
	
	public boolean isCollect() {
		return isCollect;
	}
	
	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

	public ContactOrganization getOrganization() {
		return organization;
	}

	public void setOrganization(ContactOrganization organization) {
		this.organization = organization;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public Node getParent() {
		return parent;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setContactInfo(ContactInfo contactinfo) {
		this.contactinfo = contactinfo;
	}

	public ContactInfo getContactInfo() {
		return contactinfo;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * 获取它的所有子节点,并不包括孙子节点
	 */
	public List<Node> getChildren() {
		return children;
	}

	/*
	 * 添加一个子节点
	 */
	public void add(Node node) {
		// contains compares with equals, which Node does not override, so only the very same
		// instance is skipped; two separate nodes with equal text and value can both be added.
		if (!children.contains(node)) {
			children.add(node);
		}
	}
	/**
	 * 清除所有子节点
	 */
	public void clear() {
		children.clear();
	}
	/*
	 * 删除一个子节点
	 */
	public void remove(Node node) {
		if (children.contains(node)) {
			children.remove(node);
		}
	}
	/*
	 * 删除子节点
	 */
	public void remove(int location) {
		// Removes by index, so an index outside 0..size-1 throws IndexOutOfBoundsException,
		// whereas remove(Node) silently ignores a node that is not a child.
		children.remove(location);
	}
	/*
	 * 获取该Node的level，是相对于根节点而言
	 */
	public int getLevel() {
		// Counts parent links up to the root. For example, a contact under a department under a
		// root gets 2: the root is 0 and the department is 1. The recursion depth equals the
		// level.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public boolean hasCheckBox() {
		return hasCheckBox;
	}

	/**
	 * Reads the same flag as isLeafNode and never looks at children, so a node with children can
	 * still report true.
	 */
	public boolean isLeaf() {
		return isLeafNode();
	}

	public boolean isExpanded() {
		return this.isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	/*
	 * 如果改父节点是闭合的则返回true，任何一个父节点闭合，即认为是true
	 */
	public boolean isParentCollapsed() {
		// Only the root's own isExpanded is read; below the root, the node's own flag is ignored
		// and each ancestor is checked instead. Example: root A is expanded, its child B is
		// collapsed and C is under B. C sees B collapsed and returns true. B sees A expanded and
		// recurses to A, which returns !true = false.
		if (parent == null)
			/* 这个节点已经是根节点，是否闭合由它自己决定 */
			return !isExpanded;
		/*
		 * 只要他所有的父节点中有任何一个闭合即返回true，其余情况返回false
		 */
		if (parent.isExpanded())
			return parent.isParentCollapsed();
		else
			return true;
	}


	/** 当前节点node是否是参数Node的子节点的子节点... */
	public boolean isParent(Node node) {
		// Walks up the chain and tests each ancestor with equals, which is identity here. The
		// result is true when the argument is the parent, grandparent and so on, and false for the
		// node itself or for any node when called on a root.
		if (parent == null)
			return false;
		if (node.equals(parent))
			return true;
		return parent.isParent(node);
	}

	public boolean isLast() {
		return isLast;
	}

	public void setIsLast(boolean islast) {
		this.isLast = islast;
	}
}
