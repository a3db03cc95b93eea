/*
 * Holds one lazily created instance that keeps the most recently stored DiscoverItems. getItemJID
 * scans those items and returns the entity ID of the first one whose name equals the given name.
 * It returns null when nothing matches or no items are stored.
 */
package com.evrerel.ercs.smack;

import java.util.Iterator;

import org.jivesoftware.smackx.disco.packet.DiscoverItems;

/**
 * 保存服务器的各个组件信息
 */
public class DiscoverdServices {

	private static DiscoverdServices services;
	private DiscoverItems discoverItems;

	private DiscoverdServices() {
		// Starts with an empty item set, so lookups made before setDiscoverItems return null.
		this.discoverItems = new DiscoverItems();
	}

	public static DiscoverdServices getInstance() {
		if (services == null) {
			services = new DiscoverdServices();
		}
		return services;
	}

	/**
	 * Accepts null; getItemJID then returns null for every name.
	 */
	public void setDiscoverItems(DiscoverItems items) {
		this.discoverItems = items;
	}

	public DiscoverItems getDiscoverItems() {
		return discoverItems;
	}

	public String getItemJID(String itemName) {
		String jabberid = null;
		if (discoverItems != null) {
			Iterator<DiscoverItems.Item> iterator = discoverItems.getItems().iterator();
			DiscoverItems.Item item = null;
			while (iterator.hasNext()) {
				item = iterator.next();
				String name = item.getName();
				// Unnamed items are skipped, so they can never match.
				if (name == null || name.isEmpty()) {
					continue;
				}
				if (name.equals(itemName)) {
					jabberid = item.getEntityID();
					break;
				}
			}
		}
		return jabberid;
	}

}
