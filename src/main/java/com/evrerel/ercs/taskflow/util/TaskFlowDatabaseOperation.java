/*
 * Declares only a context field and private integer constants named for message statuses and query
 * modes, with no constructor and no methods.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;

public class TaskFlowDatabaseOperation {
    private Context mContext;
    private static final int STATUS_COMPLETE = 7;
    private static final int STATUS_EDIT_DEADLINE = 8;
    private static final int STATUS_EDIT_NAME = 32;
    private static final int STATUS_TEXT = 1;
    private static final int STATUS_PIC = 2;
    private static final int STATUS_AUDIO = 3;
    private static final int FIRSTQUERY = 0;
    private static final int OTHERQUERY = 1;

}
