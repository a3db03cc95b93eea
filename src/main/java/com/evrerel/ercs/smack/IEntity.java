/*
 * Contract for an entity that hands out new items of type T and collects them.
 */
package com.evrerel.ercs.smack;

public interface IEntity<T> {
    T getItemType();

    void addItem(T item);
}
