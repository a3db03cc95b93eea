/*
 * Parses a public account's menu from XML in the constructor. Top-level menus go into a list held
 * by a MenuInfoEntity, each with an optional list of submenus, and an account block fills a
 * PublicAccountsEntity through PublicAccountListResp.parsePublicAccountsEntity. The instance flags
 * subMenuElementFlag and isAccount track which element the parser is inside, so a commandid,
 * title, type or priority tag goes to the last top-level menu or to that menu's last submenu.
 */
package com.bellarix.PublicAccount.sdk.data.response.parser;

import android.text.TextUtils;

import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PublicAccountsMenuResp {
	private LinkedList<MenuInfoEntity.menu> menus=null;  //-菜单栏列表
	private MenuInfoEntity entity = null; 
	private PublicAccountsEntity accountEntity = null;  // -公众号基本信息
	/**
	 * These are instance fields, so unlike the static flags in HistoryMsgResp they start false for
	 * each new object.
	 */
	private boolean subMenuElementFlag = false;         // -标识是否是子菜单的节点标识.
	private boolean isAccount = false;                  // -是否是公众账号 
	
	public PublicAccountsEntity getAccountEntity() {
		return accountEntity;
	}
	public void setAccountEntity(PublicAccountsEntity mAccountEntity) {
		this.accountEntity = mAccountEntity;
	}
	
	public PublicAccountsMenuResp(String xmlString) throws Exception {
		if (xmlString == null) {
			throw new Exception("XML content is null!");
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			
			InputStream is = new ByteArrayInputStream(xmlString.getBytes());
			parser.setInput(is, "utf-8");
			
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String pName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
	
				case XmlPullParser.START_TAG:
					// Both menutimestamp and menulist create the entity on first need, so either
					// can come first and both land on one MenuInfoEntity. With neither, getEntity
					// stays null.
					if ("menutimestamp".equals(pName)) {
						if(entity == null){
							entity = new MenuInfoEntity();
						}
						entity.setMenutimestamp(parser.nextText());
					}
					if ("menulist".equals(pName)) {
						if(entity == null){
							entity = new MenuInfoEntity();
						}
							// Each menulist replaces both menus and the entity's list, so a second
							// menulist drops the menus read before it.
							menus = new LinkedList<MenuInfoEntity.menu>();
							entity.setMenuList(menus);
					}
					
					//---菜单---
					if(!subMenuElementFlag){ 
						if ("menu".equals(pName)) { //一个菜单开始
							MenuInfoEntity mie = new MenuInfoEntity();
							// menu is an inner class, so each new item needs an enclosing
							// MenuInfoEntity. A throwaway one is made for each item, not the
							// parsed entity.
							MenuInfoEntity.menu m = mie.new menu(); //创建一个新的菜单对象
							menus.addLast(m);
						}
						if ("commandid".equals(pName)) {
							menus.getLast().setCommandid(parser.nextText());
						}
						if ("title".equals(pName)) {
							menus.getLast().setTitle(parser.nextText());
						}
						if ("type".equals(pName)) {
							String typeStr = parser.nextText();
							// An empty type or priority is skipped, here and inside a submenu.
							if(!TextUtils.isEmpty(typeStr)){
								menus.getLast().setType(Integer.valueOf(typeStr));
							}
						}
						if ("priority".equals(pName)) {
							String priorityStr = parser.nextText();
							if(!TextUtils.isEmpty(priorityStr)){
								menus.getLast().setPriority( Integer.valueOf(priorityStr));
							}
						}
						if ("submenu".equals(pName)) { //子菜单开始
							subMenuElementFlag = true;
							LinkedList<MenuInfoEntity.menu> subMenuList= new LinkedList<MenuInfoEntity.menu>(); //创建子菜单的列表
							menus.getLast().setSubMenuList(subMenuList);
						}
					}
					
					//----子菜单----- 
					if(subMenuElementFlag){
						if ("menu".equals(pName)) { //-创建一个新的子菜单对象.
							MenuInfoEntity mie = new MenuInfoEntity();
							MenuInfoEntity.menu sub_m = mie.new menu(); 
							// Submenu items go to the last top-level menu, the one whose submenu
							// tag raised the flag.
							menus.getLast().getSubMenuList().addLast(sub_m);
						}
						if ("commandid".equals(pName)) {
							menus.getLast().getSubMenuList().getLast().setCommandid(parser.nextText());
						}
						if ("title".equals(pName)) {
							menus.getLast().getSubMenuList().getLast().setTitle(parser.nextText());
						}
						if ("type".equals(pName)) {
							String subTypeStr = parser.nextText();
							if(!TextUtils.isEmpty(subTypeStr)){
								menus.getLast().getSubMenuList().getLast().setType( Integer.valueOf(subTypeStr));
							}
						}
						if ("priority".equals(pName)) {
							String subPriorityStr = parser.nextText();
							if(!TextUtils.isEmpty(subPriorityStr)){
								menus.getLast().getSubMenuList().getLast().setPriority( Integer.valueOf(subPriorityStr));
							}
						}
					}
					if("publicaccounts".equals(pName)){
						isAccount = true;
						PublicAccountsEntity mAccountEntity = new PublicAccountsEntity();
						this.accountEntity =  mAccountEntity;
					}
					if(isAccount){
						// The helper's account names share none with the menu names above, so each
						// tag is handled by only one part.
						PublicAccountListResp.parsePublicAccountsEntity(accountEntity, parser, pName);
					}
					break;
				case XmlPullParser.END_TAG:
					// Leaving a submenu sends later menu fields back to the top-level menu.
					if(pName.equalsIgnoreCase("submenu")){
						subMenuElementFlag = false;
					}
					//menulist结束
					if ("menulist".equals(pName)) { 
						// Sets the same list that the menulist start tag already attached.
						entity.setMenuList(menus);
					}
					if("publicaccounts".equalsIgnoreCase(pName)){
						isAccount = false;
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public MenuInfoEntity getEntity() {
		return entity;
	}
	public LinkedList<MenuInfoEntity.menu> getMenus() {
		return menus;
	}
	
	public void setMenus(LinkedList<MenuInfoEntity.menu> menus) {
		this.menus = menus;
	}
	public void setEntity(MenuInfoEntity entity) {
		this.entity = entity;
	}
	
}
