/*
 * Reads and changes single bits of a mailState integer: new is bit 0, then reply, forward,
 * important, received, task and deleted up to bit 6. Setters change only the integer held here,
 * and the result is read back through getMailState. The deleted bit can be read but not set.
 */
package com.evrerel.ercs.mail.db;

/**
 * 邮件状态，mailState列中的各个标志位
 */
public class MailState {

    private static final int NEW = 1;
    private static final int REPLY = 1 << 1;
    private static final int FORWARD = 1 << 2;
    private static final int IMPORTANT = 1 << 3;
    private static final int RECEIVED = 1 << 4;
    private static final int TASK = 1 << 5;
    private static final int DELETED = 1 << 6;

    private int mailState;

    public MailState(int mailState) {
        this.mailState = mailState;
    }

    public int getMailState() {
        return mailState;
    }

    private boolean is(int bit) {
        // Any non-zero masked result counts as set: state 9 (binary 1001) has new and important.
        return (mailState & bit) != 0;
    }

    private void set(int bit, boolean on) {
        // Setting ORs the bit in and clearing ANDs with its complement, leaving other bits alone:
        // set(IMPORTANT, false) on 9 gives 1.
        mailState = on ? (mailState | bit) : (mailState & ~bit);
    }

    public boolean isNewFlag() {
        return is(NEW);
    }

    public void setNewFlag(boolean flag) {
        set(NEW, flag);
    }

    public boolean isReplyFlag() {
        return is(REPLY);
    }

    public void setReplyFlag(boolean flag) {
        set(REPLY, flag);
    }

    public boolean isForwardFlag() {
        return is(FORWARD);
    }

    public void setForwardFlag(boolean flag) {
        set(FORWARD, flag);
    }

    public boolean isImportantFlag() {
        return is(IMPORTANT);
    }

    public void setImportantFlag(boolean flag) {
        set(IMPORTANT, flag);
    }

    public boolean isReceivedFlag() {
        return is(RECEIVED);
    }

    public void setReceivedFlag(boolean flag) {
        set(RECEIVED, flag);
    }

    public boolean isTaskFlag() {
        return is(TASK);
    }

    public void setTaskFlag(boolean flag) {
        set(TASK, flag);
    }

    public boolean isDeletedFlag() {
        return is(DELETED);
    }
}
