/*
 * Turns a query IQ into an EntityConfigure by pulling parser events until the closing query tag. A
 * version element marks the result as a version type and stores its text. Each item element marks
 * it as a list type and adds one entry built from the name, type, value and desc attributes.
 */
package com.evrerel.ercs.smack.provider;

import com.evrerel.ercs.smack.packet.EntityConfigure;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class EntityConfigureProvider implements IQProvider
{
	public EntityConfigureProvider()
	{
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		EntityConfigure entityConfigure = new EntityConfigure();
		boolean done = false;

		// These hold one item's attributes from its start tag until its end tag builds the Item.
		// They are reassigned at every item start, so an attribute missing from an item comes
		// through as null, as XmlPullParser returns for an absent attribute.
		String name = "";
		String type = "";
		String value = "";
		String desc = "";
		while (!done)
		{
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG && "version".equals(parser.getName()))
			{
				entityConfigure.setEntityType(EntityConfigure.TYPE_VERSION);
				// nextText reads up to the version end tag and consumes it along with the text.
				entityConfigure.setVersion(parser.nextText());
			}
			else if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName()))
			{
				entityConfigure.setEntityType(EntityConfigure.TYPE_LIST);
				name = parser.getAttributeValue("", "name");
				type = parser.getAttributeValue("", "type");
				value = parser.getAttributeValue("", "value");
				desc = parser.getAttributeValue("", "desc");
			}
			else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName()))
			{
				EntityConfigure.Item item = new EntityConfigure.Item();
				item.setName(name);
				item.setDesc(desc);
				item.setType(type);
				item.setValue(value);
				entityConfigure.addItem(item);
			}
			else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName()))
			{
				// Only an end tag named query stops the loop, so elements with other names are
				// passed over without ending the parse.
				done = true;
			}
			else if (eventType == XmlPullParser.END_TAG && "version".equals(parser.getName()))
			{
			}
		}

		return entityConfigure;
	}
}
