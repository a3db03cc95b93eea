/*
 * IQ for the entity-configuration query. entityType decides whether the child element carries a
 * version string or a list of configuration items. Callers create an Item through getItemType,
 * fill it in, then add it with addItem or addItems. getChildElementXML writes the namespaced query
 * element.
 */
package com.evrerel.ercs.smack.packet;

import com.evrerel.ercs.smack.IEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 实体配置类
 */
public class EntityConfigure extends IQ implements IEntity<EntityConfigure.Item> {

	public static final int TYPE_VERSION = 0;
	public static final int TYPE_LIST = 1;

	/**
	 * Defaults to 0, which is TYPE_VERSION.
	 */
	private int entityType;
	private String version = null;

	private final List<Item> items = new LinkedList<>();

	public int getEntityType() {
		return entityType;
	}

	@Override
	public Item getItemType() {
		// Returns a fresh empty Item that is not added to the list; the caller must pass it to
		// addItem.
		return new Item();
	}

	@Override
	public void addItem(Item item) {
		items.add(item);
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * A null collection is ignored; each element, including a null one, is appended in iteration
	 * order.
	 */
	public void addItems(Collection<Item> items) {
		if (items == null) {
			return;
		}
		for (Item item : items) {
			addItem(item);
		}
	}

	public List<Item> getItems() {
		// Read-only view over the live list, so items added later still appear in it.
		return Collections.unmodifiableList(items);
	}

	@Override
	public CharSequence getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append("http://jabber.org/protocol/econfig").append("\">");
		// With version "2" this yields a version element containing 2; a null version gives an
		// empty version element. Any entityType other than 0 or 1 leaves the query element empty.
		if (TYPE_VERSION == entityType) {
			buf.append("<version>");
			if (this.version != null) {
				buf.append(this.version);
			}
			buf.append("</version>");
		} else if (TYPE_LIST == entityType) {
			buf.append("<list name=\"config\">");
			if (items != null) {
				for (Item item : items) {
					buf.append(item.toXML());
				}
			}
			buf.append("</list>");
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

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
		 * Writes a self-closing item element. optAttribute leaves out null fields, so an Item with
		 * only a name set has just a name attribute.
		 */
		public XmlStringBuilder toXML() {
			final XmlStringBuilder xml = new XmlStringBuilder();
			xml.halfOpenElement("item");
			xml.optAttribute("name", name);
			xml.optAttribute("type", type);
			xml.optAttribute("value", value);
			xml.optAttribute("desc", desc);
			xml.closeEmptyElement();
			return xml;
		}

	}

}
