/*
 * Serialises an sms element in the urn:xmpp:sms namespace. Its only child is the escaped
 * corporation, which is omitted when unset. The id field is stored and exposed, but toXML does not
 * write it.
 */
package com.evrerel.ercs.smckx.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class SmsExtension implements PacketExtension
{
	/**
	 * These are public non-final statics, so reassigning one affects every instance. toXML reads
	 * NAMESPACE but writes the sms tag name literally.
	 */
	public static String ELEMENT_NAME = "sms";
	public static String NAMESPACE = "urn:xmpp:sms";	
	public static String ID = "id";
	private String corporation;
	private String id;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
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

	public String getCorporation()
	{
		return corporation;
	}

	public void setCorporation(String corporation)
	{
		this.corporation = corporation;
	}

	@Override
	public CharSequence toXML()
	{
		StringBuilder buf = new StringBuilder();
        buf.append("<sms xmlns=\"" + NAMESPACE + "\">");

        if(corporation != null)
        {
        	buf.append("<corporation>").append(StringUtils.escapeForXML(corporation)).append("</corporation>");
        }

        buf.append("</sms>");
		return buf.toString();
	}
	
}
