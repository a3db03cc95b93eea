/*
 * Callback through which a fetched detail text is handed back.
 */
package com.evrerel.ercs.notification.callback;

public interface GetDetailCallback {
    void showDetail(String detail);
}
