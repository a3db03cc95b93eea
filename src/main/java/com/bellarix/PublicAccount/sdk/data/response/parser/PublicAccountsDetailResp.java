/*
 * Parses one public account's details from XML in the constructor and stores each value twice: in
 * this object's own fields, read through its getters, and in a PublicAccountsDetailEntity returned
 * by getEntity. Tags are matched by name wherever they appear, with no check on nesting, so a
 * later tag with the same name overwrites an earlier one. The setters change only the fields, not
 * the entity.
 */
package com.bellarix.PublicAccount.sdk.data.response.parser;

import android.text.TextUtils;

import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PublicAccountsDetailResp {
	/**
	 * Created along with the object, so getEntity never returns null, even when parsing fails at
	 * the first tag.
	 */
	private PublicAccountsDetailEntity entity = new PublicAccountsDetailEntity();
	private String sip_uri;
	/**
	 * These int fields keep 0 when their tag is missing, empty or never reached.
	 */
	private int subscribestatus;
	private int menutype;
	private int recommendlevel;
	private int type;
	private String menutimestamp;
	private String pa_uuid;
	private String logo;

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

	private String name;
	private String intro;
	private String company;
	private String updatetime;
	private String qrcode;

	/**
	 * Throws only for null input. Parse errors are printed and swallowed, leaving the fields and
	 * the entity with what was read before the error.
	 */
	public PublicAccountsDetailResp(String xmlString) throws Exception {
		if (xmlString == null) {
			throw new Exception("XML content is null!");
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			InputStream is = new ByteArrayInputStream(xmlString.getBytes());
			parser.setInput(is, "utf-8");

			// nextText leaves the parser on the element's end tag, so the next() here moves past
			// it.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String pName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					// Empty numeric text is skipped, so the int field stays 0 and the entity's
					// setter is not called. Text that is not a number makes Integer.valueOf throw,
					// which ends the whole parse in the outer catch. For example, an empty
					// menutype leaves menutype at 0, while a menutype of x also drops every tag
					// after it.
					if ("menutype".equals(pName)) {
						String menutypeStr = parser.nextText();
						if (!TextUtils.isEmpty(menutypeStr)) {
							menutype = Integer.valueOf(menutypeStr);
							entity.setMenutype(menutype);
						}
					}
					if ("sip_uri".equals(pName)) {
						// String values are stored as read, with no emptiness check, so an empty
						// tag sets an empty string.
						this.sip_uri = parser.nextText();
						entity.setSip_uri(sip_uri);
					}
					if ("subscribestatus".equals(pName)) {
						String subStr = parser.nextText();
						if (!TextUtils.isEmpty(subStr)) {
							subscribestatus = Integer.valueOf(subStr);
							entity.setSubscribestatus(subscribestatus);
						}
					}
					if ("type".equals(pName)) {
						String typeStr = parser.nextText();
						if (!TextUtils.isEmpty(typeStr)) {
							type = Integer.valueOf(typeStr);
							entity.setType(type);
						}
					}
					if ("menutimestamp".equals(pName)) {
						menutimestamp = parser.nextText();
						entity.setMenutimestamp(menutimestamp);
					}
					if ("recommendlevel".equals(pName)) {
						String levelStr = parser.nextText();
						if (!TextUtils.isEmpty(levelStr)) {
							recommendlevel = Integer.valueOf(levelStr);
							entity.setRecommendlevel(recommendlevel);
						}
					}
					if ("company".equals(pName)) {
						company = parser.nextText();
						entity.setCompany(company);
					}
					if ("intro".equals(pName)) {
						intro = parser.nextText();
						entity.setIntro(intro);
					}
					if ("logo".equals(pName)) {
						logo = parser.nextText();
						entity.setLogo(logo);
					}
					if ("name".equals(pName)) {
						this.name = parser.nextText();
						entity.setName(name);
					}
					if ("pa_uuid".equals(pName)) {
						pa_uuid = parser.nextText();
						entity.setPa_uuid(pa_uuid);
					}
					if ("qrcode".equals(pName)) {
						qrcode = parser.nextText();
						entity.setQrcode(qrcode);
					}
					if ("updatetime".equals(pName)) {
						updatetime = parser.nextText();
						entity.setUpdatetime(updatetime);
					}
				// START_TAG has no break and falls into default, which only breaks.
				default:
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the entity filled during construction, the same instance each time.
	 */
	public PublicAccountsDetailEntity getEntity() {
		return entity;
	}
}
