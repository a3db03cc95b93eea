package com.evrerel.ercs.notification;

import com.evrerel.ercs.notification.activity.NotificationActivity;

/**
 * Target of the "收到新提醒" reminder notifications (started by class name from
 * PublicAccountsUtils and OfficeApprovalUtils): the notice list screen.
 */
public class PublicAccountsNotificationActivity extends NotificationActivity {
}
