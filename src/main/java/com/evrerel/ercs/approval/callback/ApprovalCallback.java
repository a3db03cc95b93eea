package com.evrerel.ercs.approval.callback;

public interface ApprovalCallback {
    /**
     * Receives the raw reply of the approval servlet ({status, msg}), or null on failure.
     */
    void onUpdate(String result);
}
