/*
 * Parses one message's XML into a MsgContentEntity with a pull parser in a single loop over start
 * and end tags. Plain fields are copied straight onto the entity. Article, audio, video and pic
 * elements switch the loop into a mode that hands every later start tag to parseChildXml or
 * parseMediaBasic until the matching end tag. Those helpers write into static fields that
 * parseMsgXml resets at the start of each call, so one parse must finish before another begins.
 */
package com.bellarix.PublicAccount.sdk.data;

import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaBasic;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MsgContent {
	public static MsgContentEntity entity = null;
	/**
	 * parseMediaBasic fills this single object, so two media elements in one message write into
	 * the same fields.
	 */
	private static MediaBasic basicEntity = null;
	private static boolean isArticle = false;
	private static boolean isMedia = false;
	private static LinkedList<MediaArticle> msgList = null;

	public static MsgContentEntity parseMsgXml(String str) throws Exception {
		if (str == null) {
			throw new Exception("XML content is null!");
		}
		MsgContentEntity entity = new MsgContentEntity();
		basicEntity = new MediaBasic();
		isArticle = false;
		isMedia = false;
		msgList = null;
		try {
			XmlPullParser xmlParse = XmlPullParserFactory.newInstance()
					.newPullParser();
			InputStream stream = new ByteArrayInputStream(str.getBytes());
			// 将有关流传给xmlPullParser
			xmlParse.setInput(stream, "utf-8");
			int eventType = xmlParse.getEventType();
			// 开始解析

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParse.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// A msg_content start replaces the entity created above, so fields read before
					// it are dropped; with several msg_content elements only the last survives.
					if (tag.equalsIgnoreCase("msg_content")) {
						entity = new MsgContentEntity();
						break;
					}
					if (entity != null) {
						if ("media_type".equalsIgnoreCase(tag)) {
							// nextText moves the parser to this element's end tag, so the END_TAG
							// case below never sees the end of a field read this way.
							entity.setMedia_type(xmlParse.nextText());

						}
						if ("create_time".equals(tag)) {
							entity.setCreate_time(xmlParse.nextText());
						}
						if ("msg_uuid".equals(tag)) {
							entity.setMsg_uuid(xmlParse.nextText());
						}
						if ("sms_digest".equals(tag)) {
							entity.setSms_digest(xmlParse.nextText());
						}
						if ("text".equals(tag)) {
							entity.setText(xmlParse.nextText());
						}

						if ("article".equalsIgnoreCase(tag)) {
							isArticle = true;
							isMedia = false;
						}
						if ("audio".equalsIgnoreCase(tag)) {
							isMedia = true;
							isArticle = false;
						}
						if ("video".equalsIgnoreCase(tag)) {
							isMedia = true;
							isArticle = false;
						}
						if ("pic".equalsIgnoreCase(tag)) {
							isMedia = true;
							isArticle = false;
						}
						// Outside media sections pa_uuid belongs to the message itself; inside one
						// it falls through to parseMediaBasic, which stores it on the media
						// entity.
						if (!isMedia) {
							if ("pa_uuid".equals(tag)) {
								entity.setPa_uuid(xmlParse.nextText());
							}
						}

						// The section start tag itself also reaches the helper. Example: for
						// <article><mediaarticle><title>A</title>, the article tag gives an empty
						// list (not stored), mediaarticle gives a one-item list (stored), and
						// title sets that item's title to A.
						if (isArticle) {
							LinkedList<MediaArticle> msgList = parseChildXml(
									xmlParse, tag);
							if (msgList != null && msgList.size() > 0) {
								entity.setArticleList(msgList);
							}
						}
						if (isMedia) {
							basicEntity = parseMediaBasic(xmlParse, tag);
							if (basicEntity != null) {
								entity.setBasic(basicEntity);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("article".equalsIgnoreCase(tag)) {
						isArticle = false;
					}
					if ("video".equalsIgnoreCase(tag)) {
						isMedia = false;
					}
					if ("audio".equalsIgnoreCase(tag)) {
						isMedia = false;
					}
					if ("pic".equalsIgnoreCase(tag)) {
						isMedia = false;
					}
					break;
				}
				eventType = xmlParse.next();
			}
		} catch (XmlPullParserException e) {
			// A malformed document or read error stops parsing, and whatever was filled in up to
			// that point is still returned.
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return entity;
	}

	public static MediaBasic parseMediaBasic(XmlPullParser xmlParse,
			String tagName) {
		// Each call sets at most one field, chosen by the current tag. Other tags, including
		// audio, video and pic themselves, leave the entity untouched, and the same object is
		// returned every time.
		isMedia = true;
		try {
			if ("thumb_link".equals(tagName)) {
				basicEntity.setThumb_link(xmlParse.nextText());

			}

			if ("original_link".equals(tagName)) {
				basicEntity.setOriginal_link(xmlParse.nextText());

			}

			if ("title".equals(tagName)) {
				basicEntity.setTitle(xmlParse.nextText());

			}
			if ("filesize".equals(tagName)) {
				basicEntity.setFilesize(xmlParse.nextText());

			}
			if ("duration".equals(tagName)) {
				basicEntity.setDuration(xmlParse.nextText());

			}
			if ("filetype".equals(tagName)) {
				basicEntity.setFiletype(xmlParse.nextText());

			}
			if ("pa_uuid".equals(tagName)) {

				basicEntity.setPa_uuid(xmlParse.nextText());

			}
			if ("createtime".equals(tagName)) {

				basicEntity.setCreatetime(xmlParse.nextText());

			}
			if ("media_uuid".equals(tagName)) {

				basicEntity.setMedia_uuid(xmlParse.nextText());

			}
		}

		catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return basicEntity;
	}

	private static LinkedList<MediaArticle> parseChildXml(
			XmlPullParser xmlParse, String tagName) {
		isArticle = true;

		try {

			// Each article element starts a new list, so a later article section replaces the
			// earlier list on the entity rather than adding to it.
			if (tagName.equalsIgnoreCase("article")) {
				msgList = new LinkedList<MediaArticle>();
			}

			if (tagName.equalsIgnoreCase("mediaarticle")) {
				MediaArticle artEntity = new MediaArticle();
				msgList.addLast(artEntity);
			}
			// Field tags assume a mediaarticle already opened an item; on an empty list getLast
			// throws NoSuchElementException, which none of these catches handle.
			if ("title".equals(tagName)) {

				msgList.getLast().setTitle(xmlParse.nextText());
			}
			if ("author".equals(tagName)) {

				msgList.getLast().setAuthor(xmlParse.nextText());
			}
			if ("thumb_link".equals(tagName)) {

				msgList.getLast().setThumb_link(xmlParse.nextText());
			}
			if ("original_link".equals(tagName)) {

				msgList.getLast().setOriginal_link(xmlParse.nextText());
			}
			if ("source_link".equals(tagName)) {

				msgList.getLast().setSource_link(xmlParse.nextText());
			}
			if ("article_source_link".equals(tagName)) {

				msgList.getLast().setArticle_Source_Link(xmlParse.nextText());
			}
			if ("media_uuid".equals(tagName)) {
				msgList.getLast().setMedia_uuid(xmlParse.nextText());

			}
			if ("digest".equals(tagName)) {
				msgList.getLast().setDigest(xmlParse.nextText());

			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}

		return msgList;
	}
}
