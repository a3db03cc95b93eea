/*
 * Builds the letter extension's XML from three optional settings; there is no parser here, only
 * setters and toXML.
 */
package com.evrerel.ercs.smckx.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Marks a message as a letter (鸡毛信). A read report carries the id of the letter read and
 * <read/>.
 */
public class LetterExtension implements PacketExtension
{
	public static String ELEMENT_NAME = "letter";
	public static String NAMESPACE = "urn:xmpp:letter";
	public static String ID = "id";
	public static String READ = "read";
	private String corporation;
	private String id;
	private boolean read;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public void setCorporation(String corporation)
	{
		this.corporation = corporation;
	}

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
		// Children appear in a fixed order (corporation, id, read), and each is written only when
		// set, so id 42 marked read gives <letter
		// xmlns="urn:xmpp:letter"><id>42</id><read>1</read></letter>.
		buf.append("<letter xmlns=\"" + NAMESPACE + "\">");
		if (corporation != null)
		{
			buf.append("<corporation>").append(StringUtils.escapeForXML(corporation)).append("</corporation>");
		}
		if (id != null)
		{
			buf.append("<id>").append(StringUtils.escapeForXML(id)).append("</id>");
		}
		// An unread letter is shown by leaving out the read element rather than by writing 0.
		if (read)
		{
			buf.append("<read>1</read>");
		}
		buf.append("</letter>");
		return buf.toString();
	}
}
