/*
 * Helpers that link mail to tasks. refreshMail resolves the current profile's mail account and
 * refreshes its inbox on a new background thread. generateSendMail copies a stored mail by ID into
 * an outgoing mail that is addressed to the selected contacts and set to the account's sent folder
 * index.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.text.TextUtils;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.Date;

public class MailToTaskUtil {

    private static final int EDIT_TYPE = 0;
    private static final int CREATE_TYPE = 1;

    public static void refreshMail() {
        final String uuid = MailConfigDO.getUUid(ProfileDO.getInstance().email);
        final MailConfigDO mailConfig = MailConfigDO.getInstance(uuid);
        // No thread starts when the profile email maps to no account ID or the account has no
        // config.
        if (TextUtils.isEmpty(uuid) || mailConfig == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReceiveHandler rc = ReceiveHandler.getInstance(uuid, null);
                try {
                    rc.doRefresh(mailConfig, false, mailConfig.getInboxIndex()); //开始获取服务器的邮件
                } catch (InterruptedException e1) {
                    MyLogger.getLogger("all").e("", e1);
                }
            }
        }).start();

    }

    public static MailEntity generateSendMail(Context mContext, String uuid, String id, ArrayList<ContactInfo> selectedList, int type) {
        MyLogger.getLogger("all").d("uuid=" + uuid + ",id=" + id);

        MailEntity oldMail = new MailEntity();
        oldMail = MailProviderManager.getInstance(mContext).getMailById(uuid, id);
        MailConfigDO mailConfig = MailConfigDO.getInstance(uuid);
        // Changes below go to the copy; oldMail is read only for its subject.
        MailEntity newMail = oldMail.deepMailCopy();
        newMail.setMailRemoteId(null);
        // With CREATE_TYPE the subject gets the prefix [任务] ("[Task]"); with EDIT_TYPE it is
        // copied unchanged.
        if (type == CREATE_TYPE) {
            newMail.setSubject("[任务]" + oldMail.getSubject());
        } else if (type == EDIT_TYPE) {
            newMail.setSubject(oldMail.getSubject());
        }
        newMail.setTime(new Date().getTime());
        newMail.setFrom("<" + mailConfig.getMailAddress() + ">");

        String to = "";
        // Example: contacts named A and B with emails ea and eb give "A<ea>,B<eb>". A single
        // contact with an empty email makes the whole method return null, and an empty list leaves
        // To empty.
        for (int i = 0; i < selectedList.size(); i++) {
            ContactInfo c = selectedList.get(i);
            if (TextUtils.isEmpty(c.email)) {
                return null;
            }
            to += c.name + "<" + c.email + ">";
            if (i < selectedList.size() - 1) to += ",";
        }

        newMail.setTo(to);
        newMail.setCc("");


        newMail.setTextType(false);
        newMail.setMailType(mailConfig.getSentIndex());

        return newMail;
    }
}
