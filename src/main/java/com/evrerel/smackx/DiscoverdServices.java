/*
 * Holds one process-wide service discovery result and finds an item's entity ID by its name. The
 * instance is created on the first getInstance call with an empty DiscoverItems, which
 * setDiscoverItems can later replace.
 */
package com.evrerel.smackx;

import java.util.List;

import org.jivesoftware.smackx.disco.packet.DiscoverItems;

public class DiscoverdServices {
	private static DiscoverdServices services;
	private DiscoverItems discoverItems;
	private DiscoverdServices(){
		discoverItems = new DiscoverItems();
	}
	public static DiscoverdServices getInstance(){
		if(services == null){
			services = new DiscoverdServices();
		}
		return services;
	}
	
	public void setDiscoverItems(DiscoverItems items){
		this.discoverItems = items;
	}
	public DiscoverItems getDiscoverItems(){
		return this.discoverItems;
	}
	
	/**
	 * Returns the entity ID of the first item whose name equals name exactly, skipping items with
	 * null or empty names. It returns null when nothing matches, when the stored items are null,
	 * or when name is null.
	 */
	public String getItemJID(String name){
		String jid = null;
		if(discoverItems != null){
			List<DiscoverItems.Item> items = discoverItems.getItems();
			for(DiscoverItems.Item item : items){
				String itemName = item.getName();
				if(itemName != null && !itemName.isEmpty()){
					if(itemName.equals(name)){
						jid = item.getEntityID();
						break;
					}
				}
			}
		}
		return jid;
	}
}
