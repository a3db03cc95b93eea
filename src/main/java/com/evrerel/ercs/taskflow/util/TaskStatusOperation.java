/*
 * Copies a task message's text to the system clipboard.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class TaskStatusOperation {
    public static final String CLIP_TEXT = "clip_text";
    public static final String CLIP_PICTURE = "clip_picture";
    public static final String CLIP_AUDIO = "clip_audio";
    private static final int STATUS_TEXT = 1;
    private static final int STATUS_PIC = 2;
    private static final int STATUS_AUDIO = 3;
    private static final int FIRST_STATUS = 0;


    /**
     * Only types 0 and 1 produce a plain-text clip labelled CLIP_TEXT. Picture, audio and any
     * other type leave the clipboard unchanged.
     */
    public static void copyMessage(Context context, int statusType, String content) {
        ClipData clipData = null;
        switch (statusType) {
            case FIRST_STATUS:
                clipData = ClipData.newPlainText(CLIP_TEXT, content);
                break;
            case STATUS_TEXT:
                clipData = ClipData.newPlainText(CLIP_TEXT, content);
                break;
            default:
                break;
        }
        if (clipData != null) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context
                    .CLIPBOARD_SERVICE);
            cm.setPrimaryClip(clipData);
        }
    }
}
