/*
 * Lists the adapter kinds that a ContactBaseAdapter can report from getType.
 */
package com.evrerel.ercs.contact.adapter.base;

public enum AdapterType {
    SELECT_CONTACT,
    SEARCH_CONTACT,
    MY_DEPARTMENT,
    ORGANIZATION,
    GROUP_CHAT_LIST,
    COMMON,
}
