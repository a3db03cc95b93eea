/*
 * Result values a contact selection step can report, from SUCCESS to the containment checks.
 */
package com.evrerel.ercs.contact.adapter.base;

public enum SelectResultType {
    SUCCESS,
    MAX_NUM,
    CONTAIN,    //已包含
    NOT_CONTAIN  //不包含
}
