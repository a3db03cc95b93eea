/*
 * Shows and removes the single ongoing conference notification. It always uses one fixed id, so a
 * new post replaces the old one and cancelNotification removes it. A lazily created singleton
 * fetches the application context from RCSApp on each call. Tapping the notification opens
 * MainTabActivity with a conference marker extra.
 */
package com.evrerel.ercs.teleconference;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.NotificationContants;

/**
 * Notification manager for conference
 */
public class ConferenceNotificationMgr {

    private static ConferenceNotificationMgr instance = null;

    public static ConferenceNotificationMgr getInstance() {
        if (instance == null) {
            instance = new ConferenceNotificationMgr();
        }
        return instance;
    }

    private ConferenceNotificationMgr() {
    }

    /**
     * Show the ongoing conference notification
     */
    public void showConferenceNotification() {
        Context mContext = RCSApp.getInstance();
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.conference_notification_small_icon);
        builder.setContentTitle(mContext.getString(R.string.conference_title));
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Ongoing stops the user from swiping the notification away, so it stays until
        // cancelNotification runs.
        builder.setOngoing(true);
        builder.getNotification().flags |= Notification.FLAG_NO_CLEAR;
        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.app_icon_samll));
        builder.setContentText(mContext.getString(R.string.enter_conference));
        builder.setTicker(mContext.getString(R.string.conference_tick));
        builder.setAutoCancel(false);
        // The same constant is both the notification id and the PendingIntent request code, which
        // ties the tap action to this notification.
        int notificationId = NotificationContants.REQUEST_CODE_CONFERENCE;
        Intent intent = new Intent(mContext, MainTabActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // ACTION_MAIN with the LAUNCHER category, plus the notification_type extra, marks the
        // launch as coming from the conference notification.
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("notification_type", NotificationContants.CONFERENCE);
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code instead of keeping the old ones.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Cancelling before notify turns a repeated call into a fresh post rather than an update
        // of the existing one.
        nm.cancel(notificationId);
        nm.notify(notificationId, builder.build());
    }

    /**
     * Close notification
     */
    public void cancelNotification() {
        int notificationId = NotificationContants.REQUEST_CODE_CONFERENCE;
        NotificationManager nm = (NotificationManager) RCSApp.getInstance().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancelling an id that has nothing posted has no effect, so this can run when no
        // conference is shown.
        nm.cancel(notificationId);
    }
}
