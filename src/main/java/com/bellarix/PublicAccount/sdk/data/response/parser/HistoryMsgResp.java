/*
 * Builds a message history from one XML string, parsed in a single pull-parser pass inside the
 * constructor. Start tags open records (message, media item, article list, article, account), and
 * later field tags fill the last record opened, so each record must open before its fields arrive.
 * The flags isMedia, isArticle and isAccount pick which record a shared name such as title or
 * pa_uuid fills, and end tags clear them. Account fields go through
 * PublicAccountListResp.parsePublicAccountsEntity.
 */
package com.bellarix.PublicAccount.sdk.data.response.parser;

import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaBasic;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistoryMsgResp {
	/**
	 * These flags are static. Every instance shares them, and each parse clears them before it
	 * starts, even after a parse that stopped early.
	 */
	private static boolean isMedia = false; // 是否是多媒体元素
	private static boolean isArticle = false; // 是否是多图文元素
	private static boolean isAccount = false; // 是否是公众账号
	private LinkedList<MsgContentEntity> messagesList = null; // -历史消息列表
	private PublicAccountsEntity accountEntity = null; // -公众账号详细

	public PublicAccountsEntity getAccountEntity() {
		return accountEntity;
	}

	public void setAccountEntity(PublicAccountsEntity mAccountEntity) {
		this.accountEntity = mAccountEntity;
	}

	/**
	 * Throws only for a null msg. Any later exception is printed and swallowed, so the object
	 * keeps whatever was read before it, and messagesList stays null if no msglist tag was
	 * reached.
	 */
	public HistoryMsgResp(String msg) throws Exception {
		if (msg == null) {
			throw new Exception("XML content is null!");
		}
		isMedia = isArticle = isAccount = false;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			InputStream is = new ByteArrayInputStream(msg.getBytes());
			parser.setInput(is, "utf-8");

			// nextText leaves the parser on the element's end tag, so the next() here steps past
			// it, and only container end tags reach the END_TAG case.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				String pName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// A new msglist replaces the list and drops earlier messages. A msg_content
					// before any msglist finds the list null and ends the parse in the outer
					// catch.
					if ("msglist".equals(pName)) {
						messagesList = new LinkedList<MsgContentEntity>();
					}
					// ----------一条消息------
					if ("msg_content".equals(pName)) {// -一条消息开始.
						MsgContentEntity mMsg = new MsgContentEntity();
						messagesList.addLast(mMsg);
					}
					// media_type and the media and article tag names match ignoring case, while
					// the field names must match exactly.
					if ("media_type".equalsIgnoreCase(pName)) {
						messagesList.getLast().setMedia_type(parser.nextText());
					}
					if ("create_time".equals(pName)) {
						messagesList.getLast().setCreate_time(parser.nextText());
					}
					if ("msg_uuid".equals(pName)) {
						messagesList.getLast().setMsg_uuid(parser.nextText());
					}
					if ("sms_digest".equals(pName)) {
						messagesList.getLast().setSms_digest(parser.nextText());
					}
					if ("text".equals(pName)) {
						messagesList.getLast().setText(parser.nextText());
					}
					// --------多媒体元素----如果是多媒体消息有-------
					if ("pic".equalsIgnoreCase(pName)) { // 图片
						MediaBasic pic = new MediaBasic();
						messagesList.getLast().setBasic(pic);
						isMedia = true;
						isArticle = false;
					}
					if ("audio".equalsIgnoreCase(pName)) { // 音频
						MediaBasic audio = new MediaBasic();
						messagesList.getLast().setBasic(audio);
						isMedia = true;
						isArticle = false;
					}
					if ("video".equalsIgnoreCase(pName)) {
						MediaBasic video = new MediaBasic();
						messagesList.getLast().setBasic(video);
						isMedia = true;
						isArticle = false;
					}
					// --------多图文元素----如果是多图文有-------
					if ("article".equalsIgnoreCase(pName)) {
						LinkedList<MediaArticle> articleList = new LinkedList<MediaArticle>();
						messagesList.getLast().setArticleList(articleList);
						isArticle = true;
						isMedia = false;
					}

					if ("mediaarticle".equalsIgnoreCase(pName)) {
						MediaArticle mediaArticle = new MediaArticle();
						messagesList.getLast().getArticleList().addLast(mediaArticle);
					}
					// --多图文--
					if (isArticle) {
						if ("author".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setAuthor(parser.nextText());
						}
						if ("thumb_link".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setThumb_link(parser.nextText());
						}
						if ("original_link".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setOriginal_link(parser.nextText());
						}
						if ("media_uuid".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setMedia_uuid(parser.nextText());
						}
						if ("digest".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setDigest(parser.nextText());
						}
						if ("title".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setTitle(parser.nextText());
						}
						if ("source_link".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setSource_link(parser.nextText());
						}
						if ("main_text".equals(pName)) {
							messagesList.getLast().getArticleList().getLast().setMain_text(parser.nextText());
						}
					}
					// ----------多媒体-------
					if (isMedia) {
						if ("thumb_link".equals(pName)) {
							messagesList.getLast().getBasic().setThumb_link(parser.nextText());
						}
						if ("original_link".equals(pName)) {
							messagesList.getLast().getBasic().setOriginal_link(parser.nextText());
						}
						if ("media_uuid".equals(pName)) {
							messagesList.getLast().getBasic().setMedia_uuid(parser.nextText());
						}
						if ("title".equals(pName)) {
							messagesList.getLast().getBasic().setTitle(parser.nextText());
						}
						if ("filesize".equals(pName)) {
							messagesList.getLast().getBasic().setFilesize(parser.nextText());
						}
						if ("duration".equals(pName)) {
							messagesList.getLast().getBasic().setDuration(parser.nextText());
						}
						if ("filetype".equals(pName)) {
							messagesList.getLast().getBasic().setFiletype(parser.nextText());
						}
						if ("createtime".equals(pName)) {
							messagesList.getLast().getBasic().setCreatetime(parser.nextText());
						}
						if ("pa_uuid".equals(pName)) {
							messagesList.getLast().getBasic().setPa_uuid(parser.nextText());
						}
					}
					// --------------------
					if (isMedia == false && isAccount == false) {
						if ("pa_uuid".equals(pName)) {
							messagesList.getLast().setPa_uuid(parser.nextText());
						}
					}

					// --------------------------
					if ("publicaccounts".equals(pName)) {
						isAccount = true;
						PublicAccountsEntity mAccountEntity = new PublicAccountsEntity();
						this.accountEntity = mAccountEntity;
					}
					if (isAccount) {
						// Runs for every start tag while isAccount is set, the publicaccounts tag
						// included. The helper acts only on its five names and ignores the rest.
						PublicAccountListResp.parsePublicAccountsEntity(accountEntity, parser, pName);
					}
					break;
				case XmlPullParser.END_TAG:
					// End tags only lower flags and leave records in place, so a field after the
					// msg_content end tag still fills the last message.
					if ("article".equalsIgnoreCase(pName)) {
						isArticle = false;
					}
					if ("video".equalsIgnoreCase(pName)) {
						isMedia = false;
					}
					if ("audio".equalsIgnoreCase(pName)) {
						isMedia = false;
					}
					if ("pic".equalsIgnoreCase(pName)) {
						isMedia = false;
					}
					if ("publicaccounts".equalsIgnoreCase(pName)) {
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

	/**
	 * @return 消息列表
	 */
	public LinkedList<MsgContentEntity> getMessages() {
		return messagesList;
	}

	/**
	 * @param messages 消息列表
	 */
	public void setMessages(LinkedList<MsgContentEntity> messages) {
		this.messagesList = messages;
	}
}
