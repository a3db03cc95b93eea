/*
 * An empty interface: implementing it adds no message data-access methods.
 */
package com.evrerel.ercs.dao;

public interface MessageDao {
}
