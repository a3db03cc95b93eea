/*
 * Models a menu as a list of entries, each of which may hold its own list of child entries, plus
 * one menutimestamp string for the whole menu. It is not Parcelable and offers only getters and
 * setters.
 */
package com.bellarix.PublicAccount.sdk.data.response.entity;

import java.util.LinkedList;

public class MenuInfoEntity {
		
	private LinkedList<menu> menuList;
	private String menutimestamp;
	
	/**
	 * This is a non-static inner class, so every menu instance holds a reference to an enclosing
	 * MenuInfoEntity and must be created through one, as outer.new menu().
	 */
	public class menu {
		
		private String commandid;
		
		private String title;
		
		private int type;
		
		private int priority;
		
		private LinkedList<menu> subMenuList;

		public String getCommandid() {
			return commandid;
		}

		public void setCommandid(String commandid) {
			this.commandid = commandid;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public LinkedList<menu> getSubMenuList() {
			return subMenuList;
		}

		public void setSubMenuList(LinkedList<menu> subMenuList) {
			this.subMenuList = subMenuList;
		}
		
	}

	public LinkedList<menu> getMenuList() {
		return menuList;
	}

	public void setMenuList(LinkedList<menu> menuList) {
		this.menuList = menuList;
	}

	public String getMenutimestamp() {
		return menutimestamp;
	}

	public void setMenutimestamp(String menutimestamp) {
		this.menutimestamp = menutimestamp;
	}
	
}
