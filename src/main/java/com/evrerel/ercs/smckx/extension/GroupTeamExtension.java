/*
 * Builds an outgoing x element in the pubacct namespace. Its msg child always carries the fixed
 * msgbiztype EEC_DEVTEAM_NOTIFY_PUSH, followed by an optional msg_id and an optional msg_content
 * block. Callers fill these through setMsgId and setMsgContent before serialising, and toXML reads
 * both at call time. The nested MsgContent renders its own fragment. Every text value is
 * XML-escaped, and null fields are left out entirely instead of being written as empty elements.
 */
package com.evrerel.ercs.smckx.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class GroupTeamExtension implements PacketExtension
{
	private String ELEMENT_NAME = "x";
	private String NAMESPACE =  "http://jabber.org/protocol/pubacct";
	
	private MsgContent msgContent;
	private String msg_Id;
	
	@Override
	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace()
	{
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML()
	{
		StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">")
        .append("<msg><msgbiztype>EEC_DEVTEAM_NOTIFY_PUSH</msgbiztype>");
        
        // Without an id the msg element is still written, holding just the business type.
        if(getMsgId() != null)
        {
        	buf.append("<msg_id>").append(StringUtils.escapeForXML(getMsgId())).append("</msg_id>");
        }
        
        if(getMsgContent() != null)
        {
        	// The fragment is appended as-is because MsgContent.toXml already escapes its own
        	// values.
        	buf.append(getMsgContent().toXml());
        }
        
        buf.append("</msg></").append(getElementName()).append(">");
		return buf.toString();
	}

	public MsgContent getMsgContent()
	{
		return msgContent;
	}

	public void setMsgContent(MsgContent msgContent)
	{
		this.msgContent = msgContent;
	}
	
	public String getMsgId()
	{
		return msg_Id;
	}

	public void setMsgId(String msgId)
	{
		this.msg_Id = msgId;
	}

	/**
	 * All fields are optional. The four-argument constructor sets sender, reply type, create time
	 * and group code, and the summary, image ids and image measure come only from their setters.
	 */
	public static class MsgContent
	{
		private String sender;/*消息发送者*/ 
		private String reply_type;/*回复类型*/ 
		private String reply_summary;/*回复简要信息*/ 
		private String create_time;/*消息发送时间*/ 
		private String groupcode;/*群组号*/
		
		private String notify_imgs;/*图片id*/ 
		private String imgs_measure;/*屏幕占比*/
		
		
		public MsgContent()
		{
		}
		
		public MsgContent(String sender, String reply_type, String create_time, String groupcode)
		{
			this.sender = sender;
			this.reply_type = reply_type;
			this.create_time = create_time;
			this.groupcode = groupcode;
		}

		public void setReplySummary(String reply_summary)
		{
			this.reply_summary = reply_summary;
		}
		
		public void setImg(String notify_imgs)
		{
			this.notify_imgs = notify_imgs;
		}
		
		public void setImgMeasure(String imgs_measure)
		{
			this.imgs_measure = imgs_measure;
		}
		
		/**
		 * Each non-null field is written as its own escaped child in a fixed order. For example, a
		 * sender alone gives <msg_content><sender>…</sender></msg_content>, and with every field
		 * null the result is just an empty msg_content pair.
		 */
		public String toXml()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<msg_content>");
			
			if(sender != null)
			{
				buf.append("<sender>").append(StringUtils.escapeForXML(sender)).append("</sender>");
			}
			
			if(reply_type != null)
			{
				buf.append("<reply_type>").append(StringUtils.escapeForXML(reply_type)).append("</reply_type>");
			}
			
			if(reply_summary != null)
			{
				buf.append("<reply_summary>").append(StringUtils.escapeForXML(reply_summary)).append("</reply_summary>");
			}
			
			if(create_time != null)
			{
				buf.append("<create_time>").append(StringUtils.escapeForXML(create_time)).append("</create_time>");
			}
			
			if(groupcode != null)
			{
				buf.append("<groupcode>").append(StringUtils.escapeForXML(groupcode)).append("</groupcode>");
			}
			
			if(notify_imgs != null)
			{
				buf.append("<notify_imgs>").append(StringUtils.escapeForXML(notify_imgs)).append("</notify_imgs>");
			}
			
			if(imgs_measure != null)
			{
				buf.append("<imgs_measure>").append(StringUtils.escapeForXML(imgs_measure)).append("</imgs_measure>");
			}
		
			buf.append("</msg_content>");
			
			return buf.toString();
		}
		
	}
}
