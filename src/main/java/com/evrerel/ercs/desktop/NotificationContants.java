/*
 * Integer constants for notifications: type codes to go with the NOTIFICATION_TYPE key, from
 * DEFAULT_CODE -1 up to VOIP 7, and a separate request-code range from 100 to 106.
 */
package com.evrerel.ercs.desktop;

public class NotificationContants {

    public static final int DEFAULT_CODE = -1;
    public static final int CONFERENCE = 0;
    public static final int TASKFLOW = 1;
    public static final int VIEWCHATLIST = 2;
    public static final int STARTCHAT = 3;
    public static final int STARTGROUPCHAT = 4;
    public static final int MAILSINGLE = 5;
    public static final int MAILMULTI = 6;
    public static final int VOIP = 7;
    
    public final static String NOTIFICATION_TYPE = "notification_type";
    
    /**
     * The request codes start at 100, so none of them equals a type code.
     */
    public final static int REQUEST_CODE_DEFAULT = 100;
    public final static int REQUEST_CODE_CONFERENCE = 101;
    public final static int REQUEST_CODE_TASKFLOW = 102;
    public final static int REQUEST_CODE_CHAT = 103;
    public final static int REQUEST_CODE_MAIL = 104;
    public final static int REQUEST_CODE_VOIP = 105;
    public final static int REQUEST_CODE_DOWNLOAD = 106;
}
