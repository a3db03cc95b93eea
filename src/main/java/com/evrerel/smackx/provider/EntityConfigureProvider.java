/*
 * Reads an econfig query reply event by event into an EntityConfigure. It takes a version
 * element's text or collects item elements into the list, and stops at the closing query tag.
 */
package com.evrerel.smackx.provider;

import com.evrerel.smackx.packet.EntityConfigure;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析 econfig 查询结果（版本号或配置项列表）
 */
public class EntityConfigureProvider implements IQProvider {

    public EntityConfigureProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        EntityConfigure entityConfigure = new EntityConfigure();
        boolean done = false;
        // The current item's attributes are held across events: they are read at the item's start
        // tag and turned into an Item at its end tag. A self-closing item, which the parser
        // reports as both, therefore still yields one Item.
        String name = "";
        String type = "";
        String value = "";
        String desc = "";
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                // The entity type follows whichever element came last, so a reply holding a
                // version followed by items ends as TYPE_LIST.
                entityConfigure.setEntityType(EntityConfigure.TYPE_VERSION);
                entityConfigure.setVersion(parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                entityConfigure.setEntityType(EntityConfigure.TYPE_LIST);
                // An attribute missing from the tag comes back as null and stays null in the Item.
                name = parser.getAttributeValue("", "name");
                type = parser.getAttributeValue("", "type");
                value = parser.getAttributeValue("", "value");
                desc = parser.getAttributeValue("", "desc");
            } else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                EntityConfigure.Item item = new EntityConfigure.Item();
                item.setName(name);
                item.setDesc(desc);
                item.setType(type);
                item.setValue(value);
                entityConfigure.addItem(item);
            } else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                done = true;
            }
        }
        return entityConfigure;
    }
}
