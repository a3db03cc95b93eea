/*
 * Parses a list of public accounts from XML in the constructor. A static helper fills one account
 * from the current start tag, and HistoryMsgResp and PublicAccountsMenuResp call it during their
 * own parses.
 */
package com.bellarix.PublicAccount.sdk.data.response.parser;

import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PublicAccountListResp {
	private LinkedList<PublicAccountsEntity> accountsList=null; // -公众号列表

	public PublicAccountListResp(String xmlString) throws Exception {
		if (xmlString == null) {
			throw new Exception("XML content is null!");
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			InputStream is = new ByteArrayInputStream(xmlString.getBytes());
			parser.setInput(is, "utf-8");

			int eventType = parser.getEventType();
			PublicAccountsEntity entity = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String pName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event, so the list exists before any tag and
					// stays empty, not null, when no account is found.
					accountsList = new LinkedList<PublicAccountsEntity>();
					break;

				case XmlPullParser.START_TAG:
					if ("publicaccounts".equals(pName)) {
						entity = new PublicAccountsEntity();
					}
					// Field tags match anywhere in the document. One outside a publicaccounts
					// element finds entity null and ends the parse in the outer catch, and an
					// empty or non-numeric recommendlevel ends it the same way.
					if ("name".equals(pName)) {
						entity.setName(parser.nextText());
					}
					if ("pa_uuid".equals(pName)) {
						entity.setPa_uuid(parser.nextText());
					}
					if ("logo".equals(pName)) {
						entity.setLogo(parser.nextText());
					}
					if ("recommendlevel".equals(pName)) {
						entity.setRecommendlevel(Integer.valueOf(parser.nextText()));
					}
					if ("sip_uri".equals(pName)) {
						entity.setSip_uri(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("publicaccounts".equals(pName)) {
						// An account joins the list only at its end tag, so one cut off by an
						// error is left out.
						accountsList.addLast(entity);
						entity = null;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LinkedList<PublicAccountsEntity> getAccountsList() {
		return accountsList;
	}

	/**
	 * Reads the text of a known name into entity, leaving the parser on that element's end tag,
	 * and ignores other names. A bad recommendlevel is only printed. Returns the entity it was
	 * given.
	 */
	public static PublicAccountsEntity parsePublicAccountsEntity(PublicAccountsEntity entity, XmlPullParser parser, String pName) {
		try {
			if ("name".equals(pName)) {
				entity.setName(parser.nextText());
			}
			if ("pa_uuid".equals(pName)) {
				entity.setPa_uuid(parser.nextText());
			}
			if ("logo".equals(pName)) {
				entity.setLogo(parser.nextText());
			}
			if ("recommendlevel".equals(pName)) {
				entity.setRecommendlevel(Integer.valueOf(parser.nextText()));
			}
			if ("sip_uri".equals(pName)) {
				entity.setSip_uri(parser.nextText());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entity;
	}
}
