/*
 * Generic contract for an entity that collects items of type T and reports its item type.
 */
package com.evrerel.smackx;

public interface IEntity<T> {
	
	void addItem(T item);
	T getItemType();

}
