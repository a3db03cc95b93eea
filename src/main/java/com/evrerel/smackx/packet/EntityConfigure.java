/*
 * Models an econfig IQ whose payload is either a version string or a named list of configuration
 * items, chosen by entityType. Callers set entityType and then fill the version or the items.
 * getChildElementXML reads those fields to write the query element, and the provider fills the
 * same fields when it parses a reply. The item list is private and is handed out only as a
 * read-only view.
 */
package com.evrerel.smackx.packet;

import com.evrerel.smackx.IEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class EntityConfigure extends IQ implements IEntity<EntityConfigure.Item> {
    public EntityConfigure() {
    }

    /**
     * Selects which payload getChildElementXML writes. It defaults to 0, so a fresh instance
     * serializes in the version form.
     */
    private int entityType;
    public final static int TYPE_VERSION = 0;
    public final static int TYPE_LIST = 1;

    public int getEntityType() {
        return entityType;
    }

    public static class Item {

        public Item() {
        }

        private String name;
        private String type;
        private String value;
        private String desc;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        /**
         * Writes a self-closing item element. optAttribute leaves out any attribute whose value is
         * null, so an Item with only a name set gives an item element with a single name
         * attribute.
         */
        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item");
            xml.optAttribute("name", name);
            xml.optAttribute("type", type);
            xml.optAttribute("value", value);
            xml.optAttribute("desc", desc);
            xml.closeEmptyElement();
            return xml;
        }
    }

    @Override
    public Item getItemType() {
        return new Item();
    }

    @Override
    public void addItem(Item item) {
        items.add(item);
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    /*
    <query xmlns="http://jabber.org/protocol/econfig">
         <version>1</version>
    </query>
*/
    private String version = null;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private final List<Item> items = new LinkedList<Item>();

    /**
     * A null collection is ignored. Otherwise each element goes through addItem in iteration
     * order, duplicates included.
     */
    public void addItems(Collection<Item> items) {
        if (items == null)
            return;
        for (Item item:items) {
            addItem(item);
        }
    }

    /**
     * Read-only view over the live list, so items added later still show through it.
     */
    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public CharSequence getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://jabber.org/protocol/econfig\">");
        // TYPE_VERSION writes an empty version element when no version is set. Any entityType
        // other than the two constants yields an empty query element.
        if (entityType == TYPE_VERSION) {
            buf.append("<version>");
            if (version != null) {
                buf.append(version);
            }
            buf.append("</version>");
        } else if (entityType == TYPE_LIST) {
            buf.append("<list name=\"config\">");
            if (items != null) {
                for (Item item : items ) {
                    buf.append(item.toXML());
                }
            }
            buf.append("</list>");
        }
        buf.append("</query>");
        return buf.toString();
    }
}
