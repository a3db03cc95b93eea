/*
 * Mirrors a mail account's IMAP or POP3 folders into the local mail provider through JavaMail and
 * reports progress to UI listeners. getInstance keeps one handler per account uuid. connect opens
 * the account's store and rebuilds the folder array, display names and special-folder indices held
 * in MailConfigDO, which every later call reads through mailConfig.getFolder(type). doRefresh and
 * doMore first save message headers through saveHeaderEntity and then fetch bodies through
 * setContentEntity, pushing the growing list to OnMailUpdateInterface after each step; the detail
 * methods fetch one message's body and report through the static OnReceiveListener. Calls are
 * serialized by the handler's own monitor and by the syn object; doRefresh and doMore take both,
 * and most methods close the folder and its store when they finish, so the next call reconnects.
 */
package com.evrerel.ercs.mail.handler;

import android.content.Context;
import android.util.Log;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.activity.MailBaseMoreActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.interf.OnMailUpdateInterface;
import com.evrerel.ercs.mail.interf.OnReceivedMailInterface;
import com.evrerel.ercs.mail.task.MailAttachmentDownloadTask;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Instances come only from getInstance, since the constructor is private; one instance serves
 * every folder of one account.
 */
public class ReceiveHandler {

    /**
     * Status codes returned by connect and connectWithNotice; connectWithNotice passes any
     * non-zero code to doConnectError together with the config.
     */
    public static final int CONNECT_SUCCESS = 0;
    public static final int AUTHENTICATION_FAILED = 1;
    public static final int NO_NETWORK = 2;
    public static final int OTHER_FAILED = 3;

    /**
     * The logger is keyed by the class's toString, so its tag reads "class " followed by the full
     * class name.
     */
    private MyLogger logger = MyLogger.getLogger(getClass().toString());

    /**
     * Account uuid to handler; the shown methods only put entries and never remove them, so a
     * handler and its listener reference stay reachable for as long as the class is loaded.
     */
    private static Map<String, ReceiveHandler> handlerMap = new HashMap<String, ReceiveHandler>();

    private Context context;
    /**
     * Replaced on every getInstance call for the same uuid, so only the most recent caller
     * receives showMail and doConnectError callbacks.
     */
    private OnMailUpdateInterface onMailUpdateListener;
    /**
     * Static and so shared by every handler; getMailDetail, getMyMailDetail and getMailTopDetail
     * call isGetMailDetailOK on it with no null test, so it must be set through
     * setOnReceiveListener before any of them runs.
     */
    public static OnReceiveListener onReceiveListener;

    /**
     * When a caller sets this to false, the next getMailDetail or getMyMailDetail that finds its
     * message skips one onReceiveBodyText call and sets the flag back to true; all other callbacks
     * still run.
     */
    public static boolean textCallFlag = true;

    private ReceiveHandler() {
    }

    /**
     * Synchronized on the class so two threads asking for a new uuid cannot both create and store
     * a handler. For a known uuid the stored handler is returned with its update listener swapped;
     * otherwise a new one is built with the application context and stored.
     */
    public static synchronized ReceiveHandler getInstance(String uuid, OnMailUpdateInterface onMailUpdateListener) {
        ReceiveHandler handler = null;
        if (handlerMap.containsKey(uuid)) {
            handler = handlerMap.get(uuid);
            handler.onMailUpdateListener = onMailUpdateListener;
            // syn is the lock that doRefresh, doMore and the detail methods synchronize on, so it
            // must exist before any of them runs; creating it here covers both branches.
            if (handler.syn == null) handler.syn = new Object();
        } else {
            handler = new ReceiveHandler();
            // The application context is kept rather than a caller's context because the handler
            // outlives any one screen in handlerMap.
            handler.context = RCSApp.getInstance().getApplicationContext();
            handler.onMailUpdateListener = onMailUpdateListener;
            if (handler.syn == null) handler.syn = new Object();
            handlerMap.put(uuid, handler);
        }
        return handler;
    }

    /**
     * Does nothing unless the folder is open; then closes it, expunging messages flagged DELETED
     * when flag is true, and afterwards closes the store behind it, so the next operation must
     * connect again. Exceptions are logged and swallowed so callers can use this in finally
     * blocks.
     */
    private void close(Folder folder, boolean flag) {
        try {
            if (folder == null) return;

            if (folder.isOpen()) {
                folder.close(flag);
                Store store = folder.getStore();
                if (store != null && store.isConnected()) {
                    store.close();
                }
            }
        } catch (Exception e) {
            logger.d("--on close--");
            logger.e("", e);
        }
    }

    /**
     * Logs the address, user name, receive and SMTP hosts and ports and the receive type after a
     * failed connect; the password is not among the logged fields.
     */
    private void printConfig(MailConfigDO mailConfig) {
        logger.d("addr:" + mailConfig.getMailAddress() + " user:" + mailConfig.getUser() + " rec_host:" + mailConfig.getReceiveHost() + " port:" + mailConfig.getReceivePort() + " type:" + mailConfig.getReceiveType() + " smtp_host:" + mailConfig.getSmtpHost() + " smtp_port:" + mailConfig.getSmtpPort());
    }

    /**
     * Returns an array whose slot 0 is left null; that slot is the starred view labelled in
     * getAllFolderNames and initFolders, and real folders start at index 1. For IMAP, three
     * top-level folders on the server give an array of length 4; for POP3 the array has length 2
     * with INBOX at index 1. Returns null for a null store or when listing fails.
     */
    private Folder[] getAllFolders(Store store, boolean bIsImap) {
        if (store == null) return null;
        Folder[] folders = null;
        try {
            // Connects only when needed, because JavaMail rejects connect on a store that is
            // already connected.
            if (!store.isConnected())
                store.connect();
            if (bIsImap) {
                Folder[] foldersTmp = store.getDefaultFolder().list();
                folders = new Folder[foldersTmp.length + 1];

                for (int i = 1; i < foldersTmp.length + 1; i++) {
                    folders[i] = foldersTmp[i - 1];
                }

            } else {
                folders = new Folder[2];
                Folder folderTmp = store.getFolder("INBOX");
                folders[1] = folderTmp;
            }
        } catch (Exception e) {
            logger.e("", e);
            folders = null;
        }
        return folders;
    }

    /**
     * Turns server folder names into display labels and records which index holds the inbox, sent,
     * draft, deleted and trash folders. An index of -1 means not yet found; once an index is set
     * only that same position can match again, so the first matching folder wins. Example: folders
     * null, "INBOX", "Sent Messages", "Drafts" with all indices -1 give inbox 1, sent 2 and draft
     * 3.
     */
    private String[] getAllFolderNames(MailConfigDO mailConfig, Folder[] folders) {
        if (folders == null) return null;
        String[] folderNames = new String[folders.length];

        // Slot 0 never holds a folder, so it always receives the fixed label of the starred view.
        folderNames[0] = "星号箱";
        for (int i = 1; i < folders.length; i++) {
            folderNames[i] = folders[i].getFullName();
            // A folder with no full name keeps a null entry and claims no special index.
            if (folderNames[i] == null) continue;
            // The inbox test is case-insensitive and always resets the inbox index, unlike the
            // other branches, which respect an index already set.
            if ("inbox".equalsIgnoreCase(folderNames[i])) {
                folderNames[i] = "收件箱";
                mailConfig.setInboxIndex(i);
            } else if ((mailConfig.getSentIndex() == -1 || mailConfig.getSentIndex() == i) && (folderNames[i].contains("发") || folderNames[i].contains("Sent"))) {
                folderNames[i] = "已发送";
                mailConfig.setSentIndex(i);
            } else if ((mailConfig.getDraftIndex() == -1 || mailConfig.getDraftIndex() == i) && (folderNames[i].contains("草") || folderNames[i].contains("Draft"))) {
                folderNames[i] = "草稿箱";
                mailConfig.setDraftIndex(i);
            } else if ((mailConfig.getDeletedIndex() == -1 || mailConfig.getDeletedIndex() == i) && (folderNames[i].contains("删") || folderNames[i].contains("Delete"))) {
                folderNames[i] = "已删除";
                mailConfig.setDeletedIndex(i);
            } else if (mailConfig.getTrashIndex() == -1 && folderNames[i].contains("垃圾")) {
                folderNames[i] = "垃圾邮件";
                mailConfig.setTrashIndex(i);
            }
        }
        return folderNames;
    }

    /**
     * Stores the folder array, chooses names and returns true when the names differ from the
     * stored ones. POP3 gets a fixed four-label list with inbox, sent and draft at 1, 2 and 3;
     * IMAP names come from the server. connect ignores the return value.
     */
    private boolean initFolders(MailConfigDO mailConfig, Store store) {
        Folder[] folders = getAllFolders(store, !mailConfig.isPop3());
        mailConfig.setmFolders(folders);
        String[] folderNames;
        // For POP3 the labels do not come from the server; getAllFolders holds only INBOX at index
        // 1, so getFolder for index 2 or 3 depends on how MailConfigDO handles an index past that
        // array.
        if (mailConfig.isPop3()) {
            folderNames = new String[]{"星号箱", "收件箱", "发件箱", "草稿箱"};
            mailConfig.setInboxIndex(1);
            mailConfig.setSentIndex(2);
            mailConfig.setDraftIndex(3);
        } else {
            folderNames = getAllFolderNames(mailConfig, folders);
        }
        String[] oldFolderNames = mailConfig.getmFolderNames();
        // Names count as unchanged only when both arrays exist, lengths match and every entry is
        // equal; a null on either side falls to the else branch and stores the new array, which
        // may itself be null.
        if (oldFolderNames != null && folderNames != null && oldFolderNames.length == folderNames.length) {
            for (int i = 0; i < oldFolderNames.length; i++) {
                if (!oldFolderNames[i].equals(folderNames[i])) {
                    mailConfig.setmFolderNames(folderNames);
                    return true;
                }
            }
            return false;
        } else {
            mailConfig.setmFolderNames(folderNames);
            return true;
        }
    }

    /**
     * Checks in order: a missing or empty user gives OTHER_FAILED, no network gives NO_NETWORK,
     * and only then is the store connected and the folder list rebuilt. Because folders are
     * rebuilt on every success, Folder references taken before this call belong to the old array,
     * which is why callers re-read getFolder afterwards.
     */
    public int connect(MailConfigDO mailConfig) {
        if (mailConfig.getUser() == null || mailConfig.getUser().isEmpty()) {
            return OTHER_FAILED;
        } else if (!(NetworkUtil.isNetworkAvailable(context))) {
            return NO_NETWORK;
        } else {
            try {
                Store store = mailConfig.getStore();
                store.connect();
                initFolders(mailConfig, store);
                return CONNECT_SUCCESS;
            } catch (AuthenticationFailedException e) {
                String strTemp = e.toString();
                try {
                    // The exception text is re-read by taking its ISO-8859-1 bytes and decoding
                    // them as GBK, so server replies in that charset appear readable in the log; a
                    // decoding failure is logged and otherwise ignored.
                    logger.e(new String(strTemp.getBytes("ISO8859_1"), "GBK"));
                } catch (UnsupportedEncodingException e1) {
                    logger.e("", e1);
                }
                logger.e("", e);
                //记录日志
                printConfig(mailConfig);
                return AUTHENTICATION_FAILED;
            } catch (Exception e) {
                logger.e("", e);
                //记录日志
                printConfig(mailConfig);
                return OTHER_FAILED;
            }
        }
    }

    /**
     * Same result as connect, but a failure is also pushed to the update listener so the screen
     * can show it; doRefresh and doMore use this form.
     */
    public int connectWithNotice(MailConfigDO mailConfig) {
        int status = connect(mailConfig);
        if (status != CONNECT_SUCCESS && onMailUpdateListener != null) {
            onMailUpdateListener.doConnectError(status, mailConfig);
        }
        return status;
    }

    /**
     * POP3 UIDs are the server's string ids; IMAP UIDs are longs turned into decimal strings, so
     * the same string form is compared against stored ids for both protocols. The folder must
     * match the protocol flag or the cast throws ClassCastException.
     */
    private String getUid(Folder folder, MimeMessage mm, boolean isImap) throws MessagingException {
        String uid;
        if (!isImap) {
            uid = ((POP3Folder) folder).getUID(mm);
        } else {
            uid = String.valueOf(((IMAPFolder) folder).getUID(mm));
        }
        return uid;
    }

    /**
     * Copies the server's new and answered flags into the stored MailState and writes the row only
     * when at least one bit changed. Example: stored new true and server no longer new sets
     * newFlag false and triggers one updateMail. A MessagingException while reading flags is
     * logged and any bit already changed is still written.
     */
    private void updateFlag(String uuid, MimeMessage mm, MailEntity mailEntity) {
        boolean isChanged = false;
        ReceiveFormat rf = new ReceiveFormat(mm);
        MailState ms = new MailState(mailEntity.getMailState());
        try {
            if (ms.isNewFlag() != rf.isNew()) {
                ms.setNewFlag(rf.isNew());
                isChanged = true;
            }
            if (ms.isReplyFlag() != rf.isAnswered()) {
                ms.setReplyFlag(rf.isAnswered());
                isChanged = true;
            }
        } catch (MessagingException e) {
            logger.e("", e);
        }

        if (isChanged) {
            mailEntity.setMailState(ms.getMailState());
            MailProviderManager.getInstance(context).updateMail(uuid, mailEntity);
        }
    }

    /**
     * Removes local rows of this folder whose UIDs no longer exist on the server. JavaMail's
     * getMessagesByUID returns one entry per requested UID with null where the UID is gone, so
     * index i of the result lines up with idReceivedList. Every stored id must parse as a long, or
     * NumberFormatException propagates to the caller.
     */
    private synchronized void syncDelete(IMAPFolder folder, String uuid, int type) throws MessagingException {
        MailProviderManager manager = MailProviderManager.getInstance(context);
        List<String> idReceivedList = manager.getMailIdByType(uuid, type);
        long[] lUids = new long[idReceivedList.size()];
        for (int i = 0; i < idReceivedList.size(); i++) {
            lUids[i] = Long.valueOf(idReceivedList.get(i));
        }
        Message[] messages = folder.getMessagesByUID(lUids);
        if (messages == null || messages.length == 0) {
            // An empty result means none of the stored UIDs were found, so every stored row for
            // this folder is removed.
            for (int i = 0; i < idReceivedList.size(); i++) {
                manager.deleteMailByID(uuid, idReceivedList.get(i));
            }
        } else {
            for (int i = 0; i < messages.length; i++) {
                if (messages[i] == null) {
                    manager.deleteMailByID(uuid, idReceivedList.get(i));
                }
            }
        }
    }

    /**
     * Refreshes the new and answered bits of up to 30 messages, from index start downward.
     * Example: start 99 gives end 70 and checks indices 99 to 70; start 5 gives end 0 and checks
     * six. Messages with no local row are skipped, since only updateFlag is applied.
     */
    private synchronized void syncState(MailConfigDO mailConfig, IMAPFolder folder, Message[] message, int start, int type, boolean isImap) throws MessagingException, InterruptedException {
        MailProviderManager manager = MailProviderManager.getInstance(context);
        int end = start - 30 + 1;
        if (end < 0)
            end = 0;

        for (int i = start; i >= end; i--) {
            MimeMessage mm = (MimeMessage) message[i];
            String uid = getUid(folder, mm, isImap);
            MailEntity mailTmp = manager.getMailById(mailConfig.getUuid(), uid);
            if (mailTmp != null) {
                updateFlag(mailConfig.getUuid(), mm, mailTmp);
            }

            // Thread.sleep throws InterruptedException when the worker thread is interrupted, so
            // this gives the loop a cancellation point on every message.
            Thread.sleep(1);
        }
    }

    /**
     * Fetches messages of folder index type that are newer than anything stored, saving at most 10
     * headers, then, if bShowNotice is set and fewer than 10 were saved, backfills older unstored
     * messages until 10 have been counted. Bodies are then fetched for everything saved outside
     * the draft folder, and for IMAP the flags and deletions are synced. Returns the saved
     * entities, or null when nothing was saved or the connection, folder or message list is
     * missing.
     */
    public synchronized List<MailEntity> doRefresh(MailConfigDO mailConfig, boolean bShowNotice, int type) throws InterruptedException {
        // The monitor of this handler and the syn object are both held, so refreshes, paging and
        // detail fetches for one account never overlap on the shared folder objects.
        synchronized (syn) {
            List<MailEntity> list = new ArrayList<MailEntity>();
            boolean isImap;
            if (!mailConfig.isPop3()) {
                isImap = true;
            } else {
                isImap = false;
            }

            Folder folder = null;

            logger.d("doRefresh");

            try {
                long startTime = new Date().getTime();

                //获得收件箱
                int status = connectWithNotice(mailConfig);
                // A failed connect has already been reported through doConnectError, so the caller
                // only sees null.
                if (status != CONNECT_SUCCESS) return null;

                // type is an index into the folder array built by connect, for example the inbox
                // index recorded by initFolders.
                folder = mailConfig.getFolder(type);
                if (folder == null) return null;
                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }

                // The array is in folder order, so the scans below treat the last index as the
                // newest message.
                Message[] message = folder.getMessages();
                if (message == null || message.length <= 0)
                    return null;

                long conTime = new Date().getTime();
                logger.d("列表连接时间：" + (conTime - startTime));

                MailProviderManager manager = MailProviderManager.getInstance(context);
                List<String> idAll = new ArrayList<String>();
                // Deleted-list ids and this folder's ids are merged so that a message stored under
                // either one stops the newest-first scan.
                List<String> idDeletedList = manager.getMailIdByType(mailConfig.getUuid(), RcsContract.Mail.TYPE_DELETED);
                List<String> idReceivedList = manager.getMailIdByType(mailConfig.getUuid(), type);
                // IMAP drafts and sent mail are matched by Message-ID, not UID, because
                // addMessages appends them to the server and returns only the Message-ID. The same
                // test must stay in step with the scan loop below and the backfill loop.
                if (isImap && (type == mailConfig.getDraftIndex() || type == mailConfig.getSentIndex())) {
                    idReceivedList = manager.getMailMessageIdByType(mailConfig.getUuid(), type);
                }
                if (idDeletedList != null && idDeletedList.size() > 0)
                    idAll.addAll(idDeletedList);
                if (idReceivedList != null && idReceivedList.size() > 0)
                    idAll.addAll(idReceivedList);

                // end starts one past start, which leaves an empty range when the newest message
                // is already stored.
                int start = message.length - 1;
                if (start < 0) return null;
                int end = start + 1;
                //保存之前存到本地的最新的那封邮件id之前的邮件
                if (idAll != null && idAll.size() > 0) {
                    for (int i = start; i >= 0; i--) {
                        MimeMessage mm = (MimeMessage) message[i];
                        // This id test must match the one used to load idReceivedList: Message-ID
                        // for IMAP drafts and sent mail, UID otherwise.
                        if (isImap && (type == mailConfig.getDraftIndex() || type == mailConfig.getSentIndex())) {
                            String messageId = mm.getMessageID();
                            if (idAll.contains(messageId)) {
                                break;
                            }
                            end = i;
                        } else {
                            String uid = getUid(folder, mm, isImap);
                            if (idAll.contains(uid))
                                break;
                            end = i;
                        }
                    }
                } else {
                    // With nothing stored yet, only the newest 10 messages are taken; 4 messages
                    // give end 0 and all four are taken.
                    end = start - 10 + 1;
                    if (end < 0)
                        end = 0;
                }


                //每次等到只存比之前最新的那一条新一条数据存数据库，并显示数据
                long timeA = new Date().getTime();


                if (start >= end) {
                    // Caps the batch at 10 by moving start down to end + 9. Example: end 20 and
                    // start 49 give start 29, so indices 20 to 29 are saved and the newer ones
                    // wait for a later refresh; start also bounds syncState below.
                    int t = end + 10 - 1;
                    if (t <= start) {
                        start = t;
                    }

                    for (int i = end; i <= start; i++) {
                        MimeMessage mm = (MimeMessage) message[i];
                        ReceiveFormat receiveFormat = new ReceiveFormat(mm);
                        // Messages flagged deleted are skipped unless the deleted folder itself is
                        // shown, and drafts unless the draft folder is shown; saveHeaderEntity
                        // repeats both tests.
                        if (type != mailConfig.getDeletedIndex() && receiveFormat.isDeleted())
                            continue;
                        if (type != mailConfig.getDraftIndex() && receiveFormat.isDraft())
                            continue;

                        // Reopens the folder if a callback or an earlier step left it closed,
                        // since UID and header reads need an open folder.
                        if (!folder.isOpen()) {
                            folder.open(Folder.READ_WRITE);
                        }

                        String uid = getUid(folder, mm, isImap);
                        MailEntity mail = saveHeaderEntity(mailConfig, folder, mm, uid, type);
                        //如果是草稿的话要把内容彻底获取下来
                        if (type == mailConfig.getDraftIndex() && mail != null) {
                            setContentEntity(mailConfig, mail);
                        }
                        if (mail != null) {
                            list.add(mail);
                            if (onMailUpdateListener != null) {
                                // The same list object is passed on every call, so the screen can
                                // redraw from the full list after each header.
                                onMailUpdateListener.showMail(list, MailBaseMoreActivity.REFRESH);
                            }
                        }
                        logger.d("add mail uid: " + uid);
                        Thread.sleep(1);
                    }
                }

                // Parsed as list == null || (size < 10 && bShowNotice); the list is never null
                // here, so the backfill runs only when notices are wanted and fewer than 10
                // headers were saved.
                if (list == null || list.size() < 10 && bShowNotice == true) {
                    int count = list.size();
                    // count includes messages already stored, so the backfill stops once 10
                    // messages below end have been counted in total. Example: 3 new headers saved
                    // leave room for 7 more counted messages.
                    for (int i = end - 1; i >= 0 && count < 10; i--) {
                        MimeMessage mm = (MimeMessage) message[i];

                        if (!folder.isOpen()) {
                            folder.open(Folder.READ_WRITE);
                        }

                        ReceiveFormat receiveFormat = new ReceiveFormat(mm);
                        if (type != mailConfig.getDeletedIndex() && receiveFormat.isDeleted())
                            continue;
                        if (type != mailConfig.getDraftIndex() && receiveFormat.isDraft())
                            continue;
                        String uid = getUid(folder, mm, isImap);
                        // POP3 deletions are kept as records, so a message whose UID is in the
                        // deleted list is not fetched again.
                        if (idDeletedList != null && idDeletedList.contains(uid)) {
                            continue;
                        }

                        // Already-stored messages still count towards the 10 so that the backfill
                        // does not walk the whole folder.
                        if (isImap && (type == mailConfig.getDraftIndex() || type == mailConfig.getSentIndex())) {
                            if (idReceivedList != null && idReceivedList.contains(mm.getMessageID())) {
                                count++;
                                continue;
                            }
                        } else {
                            if (idReceivedList != null && idReceivedList.contains(uid)) {
                                count++;
                                continue;
                            }
                        }
                        count++;
                        long saveA = new Date().getTime();
                        MailEntity mail = saveHeaderEntity(mailConfig, folder, mm, uid, type);
                        //如果是草稿的话要把内容彻底获取下来
                        if (type == mailConfig.getDraftIndex() && mail != null) {
                            setContentEntity(mailConfig, mail);
                        }
                        if (mail != null) {
                            list.add(mail);
                            if (onMailUpdateListener != null) {
                                onMailUpdateListener.showMail(list, MailBaseMoreActivity.REFRESH);
                            }
                        }
                        logger.i("add mail uid: " + uid);
                        long saveB = new Date().getTime();
                        long ba = saveB - saveA;
                        Thread.sleep(1);
                        logger.d("-----------保存一条数据耗时：:" + String.valueOf(ba));
                    }
                }

                //显示部分数据消耗时间
                long timeB = new Date().getTime();
                long a = timeB - timeA;

                // Second pass: headers are already saved and shown, and bodies are now fetched one
                // by one, from the last added entity back to the first.
                if (list.size() > 0) {
                    logger.d("size is: " + list.size());
                    OnReceivedMailInterface onReceived = mailConfig.getOnReceivedMailInterface();
                    // Drafts already received their bodies in the header loops, so the draft
                    // folder skips this pass.
                    if (mailConfig.getDraftIndex() == type)
                        ;
                    else {
                        if (onMailUpdateListener != null) {
                            logger.d("begin show mail");
                            onMailUpdateListener.showMail(list, MailBaseMoreActivity.REFRESH);
                        }
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (!folder.isOpen()) {
                                folder.open(Folder.READ_WRITE);
                            }
                            MailEntity mail = list.get(i);
                            // Downloads the body and attachment list over the connection; a
                            // failure leaves the loop and reaches the generic catch, which still
                            // hands the list to SaveMail.
                            setContentEntity(mailConfig, mail);
                            // Rows are written only when an OnReceivedMailInterface is set, the
                            // same rule saveHeaderEntity uses for inserting them.
                            if (onReceived != null) {
                                MailProviderManager.getInstance(context).updateMail(mail.getUuid(), mail);
                                MailProviderManager.getInstance(context).addMailAttach(mail.getUuid(), mail.getMailRemoteId(), mail.getAttachment());
                            }
                            if (onMailUpdateListener != null) {
                                onMailUpdateListener.showMail(list, MailBaseMoreActivity.REFRESH);
                            }
                        }
                    }
                }

                logger.d("-----------收件总耗时:" + String.valueOf(a));
                // Flag and deletion sync use IMAP UIDs and IMAPFolder casts, so they run for IMAP
                // accounts only.
                if (!mailConfig.isPop3()){

                    syncState(mailConfig, (IMAPFolder) folder, message, start, type, isImap);
                    // The trash folder is left out of deletion sync, so its local rows are kept
                    // even when the server copies are gone.
                    if (mailConfig.getTrashIndex() != type)
                        syncDelete((IMAPFolder) folder, mailConfig.getUuid(), type);
                }

            } catch (InterruptedException e) {
                // Rethrown so the calling thread can stop; the finally block still closes the
                // folder.
                throw e;
            } catch (Exception e) {
                logger.e("", e);
                logger.d("receive mail or save mail failed:" + e.getMessage());

                // On failure the entities gathered so far are passed to SaveMail, and the partial
                // list is returned rather than null.
                if (list.size() > 0) {
                    OnReceivedMailInterface onReceived = mailConfig.getOnReceivedMailInterface();
                    if (onReceived != null)
                        onReceived.SaveMail(mailConfig.getUuid(), list);
                }
                if (list.size() > 0)
                    return list;
                return null;
            } finally {
                // Closes without expunge and also closes the store, so the next call starts with a
                // fresh connect.
                close(folder, false);
            }

            if (list.size() > 0)
                return list;
            return null;

        }
    }


    /**
     * Loads the next page of up to 10 older headers below the currentIndex messages already shown,
     * then fetches their bodies. Example: 100 messages and currentIndex 20 give curr 79 and end
     * 70, so indices 79 down to 70 are saved. Returns null when nothing was saved, the connection
     * fails or the page would start below index 0.
     */
    public synchronized List<MailEntity> doMore(MailConfigDO mailConfig, int currentIndex, boolean bShowNotice, int type) throws InterruptedException {
        // Takes the same two locks as doRefresh, so paging never runs during a refresh of the same
        // account.
        synchronized (syn) {
            List<MailEntity> list = new ArrayList<MailEntity>();
            boolean isImap;
            if (!mailConfig.isPop3()) {
                isImap = true;
            } else {
                isImap = false;
            }

            Folder folder = null;
            try {
                long startTime = new Date().getTime();
                //获得收件箱
                int status = connectWithNotice(mailConfig);
                if (status != CONNECT_SUCCESS) return null;


                folder = mailConfig.getFolder(type);
                if (folder == null) return null;
                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }

                Message[] message = folder.getMessages();
                if (message == null)
                    return null;

                long conTime = new Date().getTime();
                MyLogger.getLogger(getClass().toString()).e("列表连接时间：" + (conTime - startTime));

                long timeA = new Date().getTime();
                //保存到本地的总个数
                int curr = message.length - 1 - currentIndex;

                // For POP3 the locally deleted records hide messages that are still on the server,
                // so their count is subtracted as well. Example: curr 79 and 5 deleted records
                // give 74.
                if (!isImap) {
                    MailProviderManager manager = MailProviderManager.getInstance(context);
                    List<String> idDeletedList = manager.getMailIdByType(mailConfig.getUuid(), RcsContract.Mail.TYPE_DELETED);
                    if (idDeletedList != null && idDeletedList.size() > 0)
                        curr -= idDeletedList.size();
                }
                if (curr < 0) return null;

                // Ten messages per page: curr 74 gives end 65, while curr 3 gives a negative end,
                // clamped to 0, for a page of four.
                int end = (curr + 1) - 10;
                if (end < 0) {
                    end = 0;
                }

                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }

                for (int i = curr; i >= end; i--) {
                    MimeMessage mm = (MimeMessage) message[i];
                    String uid = getUid(folder, mm, isImap);
                    long saveA = new Date().getTime();

                    MailEntity mail = saveHeaderEntity(mailConfig, folder, mm, uid, type);
                    if (mail != null) {
                        list.add(mail);
                        if (onMailUpdateListener != null) {
                            onMailUpdateListener.showMail(list, MailBaseMoreActivity.GETMORE);
                        }
                    }
                    logger.d("add mail uid: " + uid);
                    long saveB = new Date().getTime();
                    long ba = saveB - saveA;
                    Thread.sleep(1);
                }

                long timeB = new Date().getTime();
                long a = timeB - timeA;
                logger.d("-----------收件总耗时:" + String.valueOf(a));
                // The folder and store are closed after the header pass; the body loop reopens the
                // folder through its isOpen guard.
                close(folder, false);

                if (list.size() > 0) {
                    OnReceivedMailInterface onReceived = mailConfig.getOnReceivedMailInterface();
                    //保存之后需要显示的
                    if (onMailUpdateListener != null)
                        onMailUpdateListener.showMail(list, MailBaseMoreActivity.GETMORE);
                    // Bodies are fetched in page order, from newest to oldest, updating rows only
                    // when an OnReceivedMailInterface is set.
                    for (int i = 0; i < list.size(); i++) {
                        MailEntity mail = list.get(i);

                        if (!folder.isOpen()) {
                            folder.open(Folder.READ_WRITE);
                        }
                        setContentEntity(mailConfig, mail);
                        if (onReceived != null) {
                            logger.d("save mail uid: " + mail.getMailRemoteId());
                            MailProviderManager.getInstance(context).updateMail(mail.getUuid(), mail);
                            MailProviderManager.getInstance(context).addMailAttach(mail.getUuid(), mail.getMailRemoteId(), mail.getAttachment());
                        }
                        if (onMailUpdateListener != null) {
                            logger.d("show mail uid: " + mail.getMailRemoteId());
                            onMailUpdateListener.showMail(list, MailBaseMoreActivity.GETMORE);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // No finally block here, so each exit path closes the folder itself before
                // rethrowing or returning.
                close(folder, false);
                MyLogger.getLogger("all").e("", e);
                throw e;
            } catch (Exception e) {
                close(folder, false);
                logger.e("", e);
                logger.d("receive mail or save mail failed:" + e.getMessage());

                // As in doRefresh, a failure still hands any saved headers to SaveMail and returns
                // them.
                if (list.size() > 0) {
                    OnReceivedMailInterface onReceived = mailConfig.getOnReceivedMailInterface();
                    if (onReceived != null)
                        onReceived.SaveMail(mailConfig.getUuid(), list);
                }
            }

            if (list.size() > 0)
                return list;
            return null;
        }
    }

    /**
     * Sets or clears one flag on the IMAP message with the given UID, then closes the folder with
     * expunge and closes the store, so a DELETED flag removes the message at once. A missing
     * folder triggers one connect and a second lookup. A uid that does not parse as a long returns
     * silently through the NumberFormatException branch.
     */
    public synchronized void setFlag(MailConfigDO mailConfig, String uid, Flags.Flag flag, boolean flagValue, int type) {
        // The store is read before any connect, and that reference is the one closed at the end.
        Store store = mailConfig.getStore();

        IMAPFolder imapFolder = (IMAPFolder) mailConfig.getFolder(type);
        if (imapFolder == null) {
            connect(mailConfig);
            imapFolder = (IMAPFolder) mailConfig.getFolder(type);
            if (imapFolder == null) return;
        }

        MimeMessage mm = null;
        try {
            if (!imapFolder.isOpen())
                imapFolder.open(Folder.READ_WRITE);
            // getMessageByUID returns null for a UID not on the server, in which case no flag is
            // set but the folder and store are still closed.
            mm = (MimeMessage) imapFolder.getMessageByUID(Long.valueOf(uid));

            if (mm != null) {
                mm.setFlag(flag, flagValue);
                logger.e("---------------flag is set");
            }
            imapFolder.close(true);
            store.close();
        } catch (MessagingException e) {
            logger.e("", e);
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Scans newest to oldest. Once every uid is matched it closes the folder with expunge, and
     * the store, and returns; otherwise close(true) with expunge runs when the scan ends.
     */
    public synchronized void setFlag(MailConfigDO mailConfig, List<String> uids, Flags.Flag flag, boolean flagValue, int type) {
        IMAPFolder imapFolder = (IMAPFolder) mailConfig.getFolder(type);
        if (imapFolder == null) {
            connect(mailConfig);
            imapFolder = (IMAPFolder) mailConfig.getFolder(type);
            if (imapFolder == null) return;
        }

        MimeMessage mm = null;
        Message[] message = null;
        try {
            if (!imapFolder.isOpen())
                imapFolder.open(Folder.READ_WRITE);
            // If opening or listing fails, message stays null and nothing is flagged.
            message = imapFolder.getMessages();
        } catch (MessagingException e2) {
            logger.e("", e2);
        }

        if (message != null) {
            try {
                int start = message.length - 1;
                int count = 0;
                for (int i = start; i >= 0; i--) {
                    mm = (MimeMessage) message[i];
                    String uid = getUid(imapFolder, mm, !mailConfig.isPop3());
                    // Compares string UIDs, so the list must hold decimal IMAP UIDs in the same
                    // form getUid produces.
                    if (uids.contains(uid)) {
                        mm.setFlag(flag, flagValue);
                        count++;
                        // Duplicates in uids, or uids not present in the folder, keep count below
                        // uids.size(), so the scan then runs to the oldest message.
                        if (count == uids.size()) {
                            // The early exit closes both folder and store, whereas the path after
                            // a full scan closes only the folder and leaves the store connected.
                            close(imapFolder, true);
                            logger.e("---------------flag is set");
                            return;
                        }
                    }
                }
                imapFolder.close(true);
            } catch (MessagingException e) {
                logger.e("", e);
            }
        }
    }

    /**
     * Finds the IMAP UID of the message whose Message-ID equals messageid, scanning from newest to
     * oldest, and returns it as a decimal string. Returns null when no message matches, the folder
     * is missing or a MessagingException occurs; the finally block closes folder and store on
     * every path.
     */
    public synchronized String getRemoteId(MailConfigDO mailConfig, int folderId, String messageid) {
        IMAPFolder imapFolder = (IMAPFolder) mailConfig.getFolder(folderId);
        if (imapFolder != null) {
            // connect rebuilds the folder array, but this method keeps using the folder reference
            // it read before connecting.
            if (!imapFolder.getStore().isConnected())
                connect(mailConfig);
            try {
                if (!imapFolder.isOpen()) {
                    imapFolder.open(Folder.READ_WRITE);
                }
                Message[] message = imapFolder.getMessages();
                int last = message.length - 1;
                for (int i = last; i >= 0; i--) {
                    MimeMessage msg = (MimeMessage) message[i];
                    if (msg.getMessageID() != null && msg.getMessageID().equals(messageid)) {
                        return String.valueOf(imapFolder.getUID(message[i]));
                    }
                }

            } catch (MessagingException e) {
                logger.e("", e);
            } finally {
                close(imapFolder, false);
            }
        }
        return null;
    }

    /**
     * Appends msg to the IMAP folder at folderId and returns its Message-ID, which doRefresh uses
     * to recognize drafts and sent mail stored this way. Returns null when the folder cannot be
     * found or the append fails. The folder is left open afterwards.
     */
    public synchronized String addMessages(MailConfigDO mailConfig, MimeMessage msg, int folderId) {
        String sResult = null;

        try {

            IMAPFolder imapFolder = (IMAPFolder) mailConfig.getFolder(folderId);
            if (imapFolder == null) {
                connect(mailConfig);
                imapFolder = (IMAPFolder) mailConfig.getFolder(folderId);
                if (imapFolder == null) return sResult;
            }


            if (!imapFolder.isOpen()) {
                imapFolder.open(Folder.READ_WRITE);
            }

            MimeMessage[] newMessages = new MimeMessage[]{msg};
            // The AppendUID results the server may return are not used, so the caller must match
            // the message by Message-ID.
            imapFolder.appendUIDMessages(newMessages);
            sResult = msg.getMessageID();
        } catch (Exception e) {
            logger.e("", e);
        }

        return sResult;
    }

    /**
     * Fetches one IMAP message's full body by its stored remote UID, saves body, attachments and
     * the received bit, and reports through onReceiveListener. Unlike getMailDetail it does not
     * take the syn lock. id is the stored mail id passed to getMailById; a connect failure returns
     * with no callback.
     */
    public void getImapMailDetail(MailConfigDO mailConfig, String id, int currentIndex, int type) {
        int status = connect(mailConfig);
        if (status == CONNECT_SUCCESS) {
            IMAPFolder imapFolder = (IMAPFolder) mailConfig.getFolder(type);
            if (imapFolder != null) {
                try {
                    if (!imapFolder.isOpen())
                        imapFolder.open(Folder.READ_WRITE);

                    MailProviderManager manager = MailProviderManager.getInstance(context);
                    MailEntity mail = manager.getMailById(mailConfig.getUuid(), id);

                    long start = new Date().getTime();
                    //测试时间
                    long contime = new Date().getTime();
                    logger.d("单次收件，建立连接：" + (contime - start));

                    // The stored remote id must parse as a long; otherwise the exception reaches
                    // the catch below, which reports failure.
                    MimeMessage mm = (MimeMessage) imapFolder.getMessageByUID(Long.valueOf(mail.getMailRemoteId()));

                    ReceiveFormat receiveFormat = new ReceiveFormat(mm);

                    start = System.currentTimeMillis();
                    receiveFormat.getMailTextContent(id, mm, true, true);
                    contime = System.currentTimeMillis();
                    logger.d("getMailTextContent: " + (contime - start) + "ms");
                    String bodyText = receiveFormat.getBodyText();
                    mail.setHtmlBody(bodyText);
                    // An empty attachment list is stored as null, so listeners receive null rather
                    // than an empty list.
                    mail.setAttachment(receiveFormat.getAttachment().size() > 0 ? receiveFormat.getAttachment() : null);
                    long textTime = new Date().getTime();
                    if (onReceiveListener != null) {
                        logger.d("接受邮件内容耗时：" + (textTime - contime));
                        onReceiveListener.onReceiveBodyText(bodyText);
                        onReceiveListener.onReceiveAttachment(mail.getAttachment());
                        onReceiveListener.isGetMailDetailOK(true, "");
                    }
                    // The stored state is read again and only the received bit is set on it before
                    // the row is written.
                    MailEntity mailtmp = manager.getMailById(mailConfig.getUuid(), id);
                    int state = mailtmp.getMailState();
                    MailState ms = new MailState(state);
                    ms.setReceivedFlag(true);
                    mail.setMailState(ms.getMailState());

                    manager.updateMail(mailConfig.getUuid(), mail);
                    manager.addMailAttach(mail.getUuid(), mail.getMailRemoteId(), mail.getAttachment());
                    long endTime = new Date().getTime();
                    logger.d("接受邮件总耗时：" + (endTime - start));
                    close(imapFolder, false);
                } catch (Exception e) {
                    logger.e("", e);
                    close(imapFolder, false);
                    // This call has no null test, so the failure path needs a listener to be set.
                    onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");
                }
            }
        }
    }

    /**
     * 联网获取邮件详情
     *
     * @param mailConfig
     * @param id         UID
     */
    public void getMailDetail(MailConfigDO mailConfig, String id, int currentIndex, int type) {

        // The syn lock keeps this from interleaving with refresh or paging on the same folder
        // objects.
        synchronized (syn) {

            int status = connect(mailConfig);
            if (status != CONNECT_SUCCESS) {
                // Connect failures are reported right away, with the same reason text as fetch
                // failures.
                onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");

                return;
            }

            Folder folder = mailConfig.getFolder(type);
            if (folder == null) return;

            MimeMessage mm = null;
            try {
                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }
                MailProviderManager manager = MailProviderManager.getInstance(context);

                MailEntity mail = manager.getMailById(mailConfig.getUuid(), id);

                long start = new Date().getTime();
                //测试时间

                Message[] message = folder.getMessages();
                long contime = new Date().getTime();
                logger.d("单次收件，建立连接：" + (contime - start));

                // Scans from newest to oldest comparing UIDs, which works for both protocols
                // because getUid yields the same string form that is stored.
                for (int i = message.length - 1; i >= 0; i--) {
                    mm = (MimeMessage) message[i];
                    String uid = getUid(folder, mm, !mailConfig.isPop3());
                    if (!uid.equals(id)) continue;

                    ReceiveFormat receiveFormat = new ReceiveFormat(mm);

                    start = System.currentTimeMillis();

                    // Attachment collection is switched on before parsing, so getAttachment
                    // returns the message's attachments.
                    receiveFormat.setGetAttach(true);
                    receiveFormat.getMailTextContent(id, mm, false, true);
                    contime = System.currentTimeMillis();
                    logger.e("getMailTextContent: " + (contime - start) + "ms");
                    String bodyText = receiveFormat.getBodyText();
                    mail.setHtmlBody(bodyText);
                    mail.setBodySummary(receiveFormat.getBodySummaryText());
                    long textTime = new Date().getTime();
                    if (onReceiveListener != null) {
                        // A false textCallFlag swallows exactly one body callback and re-arms the
                        // flag.
                        if (!textCallFlag) {
                            textCallFlag = true;
                        } else {
                            logger.e("接受邮件内容耗时：" + (textTime - contime));
                            onReceiveListener.onReceiveBodyText(bodyText);
                        }
                    }

                    // The attachment flag follows the parsed list, so a message whose parts yield
                    // no attachments is stored with the flag false.
                    if (receiveFormat.getAttachment().size() > 0) {
                        mail.setAttachment(receiveFormat.getAttachment());
                        mail.setAttachmentFlag(true);
                    } else {
                        mail.setAttachment(null);
                        mail.setAttachmentFlag(false);
                    }

                    if (onReceiveListener != null) {
                        onReceiveListener.onReceiveAttachment(mail.getAttachment());
                    }
                    // Attachment rows are written whether or not an OnReceivedMailInterface is
                    // set, unlike the refresh path.
                    MailProviderManager.getInstance(context).addMailAttach(mail.getUuid(), mail.getMailRemoteId(), mail.getAttachment());

                    MailEntity mailtmp = manager.getMailById(mailConfig.getUuid(), id);
                    int state = mailtmp.getMailState();
                    MailState ms = new MailState(state);
                    ms.setReceivedFlag(true);
                    mail.setMailState(ms.getMailState());

                    manager.updateMail(mailConfig.getUuid(), mail);
                    break;
                }

                long endTime = new Date().getTime();
                logger.e("接受邮件总耗时：" + (endTime - start));
                // Success is reported even when no message matched id, in which case nothing was
                // written.
                onReceiveListener.isGetMailDetailOK(true, "");

            } catch (Exception e) {
                logger.e("", e);
                close(folder, false);
                onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");
            } finally {
                // For POP3, invalidate(true) drops the cached content and headers of the message
                // object, releasing the memory the fetch used.
                if (mm instanceof POP3Message) {
                    ((POP3Message) mm).invalidate(true);
                }
            }
        }
    }

    /**
     * Like getMailDetail, but the body is built by getMyBody from the message together with the
     * HTML body already stored. When the parse reports the message as not fully received, the
     * method returns with no listener callback.
     */
    public void getMyMailDetail(MailConfigDO mailConfig, String id, int currentIndex, int type) {

        synchronized (syn) {

            int status = connect(mailConfig);
            if (status != CONNECT_SUCCESS) {
                onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");

                return;
            }

            Folder folder = mailConfig.getFolder(type);
            if (folder == null) return;

            MimeMessage mm = null;
            try {
                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }
                MailProviderManager manager = MailProviderManager.getInstance(context);
                long start = new Date().getTime();
                //测试时间

                Message[] message = folder.getMessages();
                long contime = new Date().getTime();
                logger.d("单次收件，建立连接：" + (contime - start));

                for (int i = message.length - 1; i >= 0; i--) {
                    mm = (MimeMessage) message[i];
                    String uid = getUid(folder, mm, !mailConfig.isPop3());
                    if (!uid.equals(id)) continue;

                    ReceiveFormat receiveFormat = new ReceiveFormat(mm);
                    MailEntity mail = manager.getMailById(mailConfig.getUuid(), id);
                    start = System.currentTimeMillis();

                    receiveFormat.setGetAttach(true);
                    receiveFormat.getMyBody(mm, mail.getHtmlBody());

                    // This return skips both the state update and isGetMailDetailOK, though the
                    // finally block still runs.
                    if (!receiveFormat.isReceived()) {
                        return;
                    }

                    contime = System.currentTimeMillis();
                    logger.e("getMailTextContent: " + (contime - start) + "ms");
                    String bodyText = receiveFormat.getBodyText();
                    mail.setHtmlBody(bodyText);
                    long textTime = new Date().getTime();
                    if (onReceiveListener != null) {
                        if (!textCallFlag) {
                            textCallFlag = true;
                        } else {
                            logger.e("接受邮件内容耗时：" + (textTime - contime));
                            onReceiveListener.onReceiveBodyText(bodyText);
                        }
                    }

                    if (receiveFormat.getAttachment().size() > 0) {
                        mail.setAttachment(receiveFormat.getAttachment());
                        mail.setAttachmentFlag(true);
                    } else {
                        mail.setAttachment(null);
                        mail.setAttachmentFlag(false);
                    }

                    MailEntity mailtmp = manager.getMailById(mailConfig.getUuid(), id);
                    int state = mailtmp.getMailState();
                    MailState ms = new MailState(state);

                    // The received bit, attachment rows and attachment callback are written only
                    // the first time; a message already marked received keeps its stored row.
                    if (!ms.isReceivedFlag()) {
                        ms.setReceivedFlag(true);
                        mail.setMailState(ms.getMailState());
                        manager.updateMail(mailConfig.getUuid(), mail);

                        MailProviderManager.getInstance(context).addMailAttach(mail.getUuid(), mail.getMailRemoteId(), mail.getAttachment());
                        if (onReceiveListener != null) {
                            onReceiveListener.onReceiveAttachment(mail.getAttachment());
                        }
                    }
                    break;
                }

                long endTime = new Date().getTime();
                logger.e("接受邮件总耗时：" + (endTime - start));
                onReceiveListener.isGetMailDetailOK(true, "");

            } catch (Exception e) {
                logger.e("", e);
                close(folder, false);
                onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");
            } finally {
                if (mm instanceof POP3Message) {
                    ((POP3Message) mm).invalidate(true);
                }
            }
        }
    }


    /**
     * Fetches one message by UID with attachments turned off. Messages over 10,000,000 bytes are
     * read through POP3 TOP, so that branch works only for POP3; for IMAP the cast throws and the
     * catch reports failure. Only a message not yet marked received is updated.
     */
    public void getMailTopDetail(MailConfigDO mailConfig, String id, int currentIndex, int type) {

        synchronized (syn) {

            int status = connect(mailConfig);
            if (status != CONNECT_SUCCESS) {
                onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");

                return;
            }

            Folder folder = mailConfig.getFolder(type);
            if (folder == null) return;

            MimeMessage mm = null;
            try {
                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }
                MailProviderManager manager = MailProviderManager.getInstance(context);
                long start = new Date().getTime();
                //测试时间

                Message[] message = folder.getMessages();
                long contime = new Date().getTime();
                logger.d("单次收件，建立连接：" + (contime - start));

                for (int i = message.length - 1; i >= 0; i--) {
                    mm = (MimeMessage) message[i];
                    String uid = getUid(folder, mm, !mailConfig.isPop3());
                    if (!uid.equals(id)) continue;

                    ReceiveFormat receiveFormat = new ReceiveFormat(mm);
                    MimeBodyPart part = null;
                    Log.e("how", "size:" + mm.getSize());
                    // The size is the server-reported byte count; only above 10,000,000 is the
                    // partial read used.
                    if (mm.getSize() > 10000000) {  //过大的邮件只取头部和正文前300行
                        com.sun.mail.pop3.POP3Message pop3Message = (com.sun.mail.pop3.POP3Message) mm;
                        InputStream istream = pop3Message.top(300);
                        part = new MimeBodyPart(istream);
                    }
                    start = System.currentTimeMillis();

                    receiveFormat.setGetAttach(false);
                    if (part != null) {
                        receiveFormat.getMailTextContent(id, part, false);
                    } else {
                        receiveFormat.getMailTextContent(id, mm, true);
                    }
                    contime = System.currentTimeMillis();
                    logger.e("getMailTextContent: " + (contime - start) + "ms");
                    String bodyText = receiveFormat.getBodyText();
                    MailEntity mail = manager.getMailById(mailConfig.getUuid(), id);
                    int state = mail.getMailState();
                    MailState ms = new MailState(state);
                    // A message already marked received is left untouched and only the success
                    // callback fires.
                    if (!ms.isReceivedFlag()) {
                        mail.setHtmlBody(bodyText);
                        mail.setBodySummary(receiveFormat.getBodySummaryText());
                        long textTime = new Date().getTime();
                        if (onReceiveListener != null) {
                            logger.e("接受邮件内容耗时：" + (textTime - contime));
                            onReceiveListener.onReceiveBodyText(bodyText);
                        }

                        //完整邮件才取附件
                        if (mm.getSize() < 50000) {
                            //全部取完毕的才发送邮件附件
                            if (!receiveFormat.isReceived()) {
                                // Returning here skips the success callback and also leaves the
                                // body already set on the entity unwritten.
                                return;
                            }
                            ms.setReceivedFlag(true);
                            mail.setMailState(ms.getMailState());

                            if (receiveFormat.getAttachment().size() > 0) {
                                mail.setAttachment(receiveFormat.getAttachment());
                                mail.setAttachmentFlag(true);
                            } else {
                                mail.setAttachment(null);
                                mail.setAttachmentFlag(false);
                            }
                            manager.addMailAttach(mail.getUuid(), mail.getMailRemoteId(), mail.getAttachment());
                            // The state is written by its own call and then again as part of
                            // updateMail below.
                            manager.updateMailState(mail.getUuid(), mail.getMailRemoteId(), ms);
                            onReceiveListener.onReceiveAttachment(mail.getAttachment());

                        }
                        //取到信后更新缓存
                        manager.updateMail(mailConfig.getUuid(), mail);
                    }
                    break;
                }

                long endTime = new Date().getTime();
                logger.e("接受邮件总耗时：" + (endTime - start));
                onReceiveListener.isGetMailDetailOK(true, "");

            } catch (Exception e) {
                logger.e("", e);
                close(folder, false);
                onReceiveListener.isGetMailDetailOK(false, "邮件获取失败");
            } finally {
                if (mm instanceof POP3Message) {
                    ((POP3Message) mm).invalidate(true);
                }
            }
        }
    }


    /**
     * IMAP only. fileIndex selects the attachment within the message. Returns null on connect or
     * fetch failure.
     */
    public String saveAttachment(MailAttachmentDownloadTask attachmentDownloadTask, MailConfigDO mailConfig, MailEntity mail, int fileIndex, int type) {

        String filePath = null;

        // The cast requires an IMAP folder, and the folder is looked up first, with connect only
        // when it is missing.
        IMAPFolder folder = (IMAPFolder) mailConfig.getFolder(type);
        if (folder == null) {
            int status = connect(mailConfig);
            if (status != CONNECT_SUCCESS) return filePath;
            folder = (IMAPFolder) mailConfig.getFolder(type);
            if (folder == null) return filePath;
        }

        try {
            if (!folder.isOpen()) {
                folder.open(Folder.READ_WRITE);
            }
            // The stored remote id must parse as a long UID; any failure closes the folder and
            // store and returns null.
            MimeMessage mm = (MimeMessage) folder.getMessageByUID(Long.valueOf(mail.getMailRemoteId()));

            ReceiveFormat receiveFormat = new ReceiveFormat(mm);
            logger.d("begin format.saveAttachMent");
            // File writing and progress reporting through the download task happen inside
            // ReceiveFormat; the folder stays open afterwards on success.
            filePath = receiveFormat.saveAttachment(attachmentDownloadTask, mail, mm, fileIndex);

        } catch (Exception e) {
            logger.e("", e);
            close(folder, false);
        }
        return filePath;
    }


    /**
     * POP3 inbox deletions are recorded under list type 100 rather than removed, because the
     * server copy remains and refresh must skip it. IMAP removes the local row at once, then in a
     * background thread copies the message to the deleted folder, if the account has one and
     * the message does not already sit in deleted, draft or trash, and sets DELETED through
     * setFlag.
     */
    public void deleteMail(final MailConfigDO mailConfig, String uuid, final String id, final int type) {

        if (mailConfig.isPop3()) {
            if (type == mailConfig.getInboxIndex()) {
                // Here the row is kept as a deleted record rather than removed, so doRefresh and
                // doMore can skip or count it.
                MailProviderManager.getInstance(context).deleteReceiveMail(uuid, id, RcsContract.Mail.TYPE_DELETED);

            } else {
                MailProviderManager.getInstance(context).deleteMailByID(uuid, id);
            }
        } else {
            // The local row goes first so the list can update without waiting for the server round
            // trips in the thread below.
            MailProviderManager.getInstance(context).deleteMailByID(uuid, id);
            new Thread(new Runnable() {
                public void run() {
                    // Holds the handler's lock like doRefresh and setFlag, so no refresh closes the
                    // shared folder while the message is copied.
                    synchronized (ReceiveHandler.this) {
                        try {
                            // Copying is skipped when the message already sits in the deleted,
                            // draft or trash folder; the DELETED flag below is still set.
                            if (type != mailConfig.getDeletedIndex() && type != mailConfig.getDraftIndex() && type != mailConfig.getTrashIndex()) {
                                logger.d("begin copy message to deleted");
                                IMAPFolder folderDelete = mailConfig.getDeletedIndex() == -1 ? null
                                        : (IMAPFolder) mailConfig.getFolder(mailConfig.getDeletedIndex());
                                IMAPFolder folder = (IMAPFolder) mailConfig.getFolder(type);
                                if (folder == null) {
                                    connect(mailConfig);
                                    folder = (IMAPFolder) mailConfig.getFolder(type);
                                    // connect rebuilds the folder array, so the deleted folder is
                                    // looked up again to avoid a reference from the old array.
                                    folderDelete = mailConfig.getDeletedIndex() == -1 ? null
                                            : (IMAPFolder) mailConfig.getFolder(mailConfig.getDeletedIndex());
                                    if (folder == null) return;
                                }

                                if (!folder.isOpen())
                                    folder.open(Folder.READ_WRITE);

                                // id must be a decimal IMAP UID; one that does not parse as a long
                                // throws NumberFormatException, which the MessagingException catch
                                // does not handle.
                                long[] uids = new long[]{Long.valueOf(id)};
                                Message[] message = folder.getMessagesByUID(uids);
                                if (folderDelete != null)
                                    folder.copyMessages(message, folderDelete);
                                logger.d("end copy message to deleted");
                            }

                            // setFlag is synchronized on this handler, which this thread already
                            // holds, so the call re-enters the lock. Converting through
                            // Long.valueOf normalizes the id, for example "007" becomes "7";
                            // setFlag then closes with expunge, removing the message from the
                            // source folder.
                            setFlag(mailConfig, String.valueOf(Long.valueOf(id)), Flags.Flag.DELETED, true, type);
                        } catch (MessagingException e) {
                            logger.e("", e);
                        }
                    }
                }

            }).start();

        }

    }

    /**
     * Fills in the body-related fields of an entity whose headers were saved. POP3 only reads the
     * top of the message for a summary; IMAP parses the full text and attachments and sets the
     * received bit. Any parse or connection failure is thrown to the caller, whose loop handles
     * it.
     */
    public void setContentEntity(MailConfigDO mailConfig, MailEntity mail) throws Exception {
        boolean isImap;
        if (!mailConfig.isPop3()) {
            isImap = true;
        } else {
            isImap = false;
        }
        ReceiveFormat receiveFormat = new ReceiveFormat(mail.getMm());
        if (!isImap) {
            receiveFormat.getMailTopMessage(mail.getMm());
        } else {
            boolean isChangeText = true;
            // Draft bodies are parsed with the text-change option off, so the saved draft keeps
            // its text as written.
            if (mail.getMailType() == mailConfig.getDraftIndex()) isChangeText = false;
            receiveFormat.setGetAttach(true);
            receiveFormat.getMailTextContent(mail.getUuid(), mail.getMm(), isImap, isChangeText);
            mail.setHtmlBody(receiveFormat.getBodyText());
            MailState ms = new MailState(mail.getMailState());
            ms.setReceivedFlag(true);
            mail.setMailState(ms.getMailState());
            mail.setAttachment(receiveFormat.getAttachment());
            boolean attachFlag = receiveFormat.isAttachflag();
            mail.setAttachmentFlag(attachFlag);
        }
        // The summary is flattened to one line: "Hi\r\nthere " becomes "Hi  there" after each CR
        // and LF turns into a space and trim removes the ends.
        String bodySummary = receiveFormat.getBodySummaryText().replace("\r", " ").replace("\n", " ").trim();
        mail.setBodySummary(bodySummary);
    }

    //调用的方法中要添加try catch
    public MailEntity saveHeaderEntity(MailConfigDO mailConfig, Folder folder, MimeMessage mm, String uid, int type) throws Exception {

        MailEntity mail = new MailEntity();
        mail.setMm(mm);
        String uuid = mailConfig.getUuid();
        try {
            boolean isImap;
            if (!mailConfig.isPop3()) {
                isImap = true;
            } else {
                isImap = false;
            }

            if (!folder.isOpen()) {
                folder.open(Folder.READ_WRITE);
            }
            ReceiveFormat receiveFormat = new ReceiveFormat(mm);

            if (type != mailConfig.getDeletedIndex() && receiveFormat.isDeleted()) return null;
            if (type != mailConfig.getDraftIndex() && receiveFormat.isDraft()) return null;

            mail.setUuid(uuid);
            mail.setMailRemoteId(uid);

            String subject = receiveFormat.getSubject();
            mail.setSubject(subject);


            // A failure while reading addresses, date or Message-ID is logged and the entity is
            // still saved with whatever was read before it.
            try {
                String from = receiveFormat.getFrom();
                mail.setFrom(from);

                String to = receiveFormat.getMailAddress("TO");
                mail.setTo(to);
                String cc = receiveFormat.getMailAddress("CC");
                mail.setCc(cc);
                receiveFormat.setDateFormat("HH:mm");
                long time = receiveFormat.getSentLongDate(mailConfig);


                mail.setTime(time);

                // The Message-ID is stored because IMAP drafts and sent mail are matched by it
                // instead of by UID.
                String messageId = mm.getMessageID();
                mail.setMailMessageId(messageId);
            } catch (MessagingException e) {
                logger.e("mail push, subject: " + subject, e);

            }

            int mailState = mail.getMailState();
            MailState ms = new MailState(mailState);
            //联系人信息直接放在邮件实体中，使用时直接从数据库邮件中读取，因此不需要分析返回的group、address和名字
            mail = checkMailInContact(mailConfig, mail);

            //邮件附件标志
            receiveFormat.setAttachFlag(mm);
            boolean attachFlag = receiveFormat.isAttachflag();
            mail.setAttachmentFlag(attachFlag);


            // A subject starting with the bracketed task prefix marks the mail as a task.
            if (subject != null && subject.startsWith("[任务]")) ms.setTaskFlag(true);

            if (!isImap) {
                // POP3 has no server-side seen flag, so every new POP3 header starts as new.
                ms.setNewFlag(true);
            } else {
                ((IMAPMessage) mm).setPeek(true);
                ms.setNewFlag(receiveFormat.isNew());
                ms.setReplyFlag(receiveFormat.isAnswered());
            }

            mail.setMailState(ms.getMailState());
            mail.setMailType(type);

            OnReceivedMailInterface onReceived = mailConfig.getOnReceivedMailInterface();
            MailProviderManager manager = MailProviderManager.getInstance(context);
            // Insertion into the provider is tied to the OnReceivedMailInterface; without one the
            // entity is only returned to the caller.
            if (mail != null) {
                if (onReceived != null)
                    manager.addMail(uuid, mail);
            }
            return mail;

        } catch (MessagingException e) {
            logger.e("mail push, subject: " + mail.getSubject(), e);
            return null;
        } catch (InterruptedException e) {
            // Rethrown so interruption of the refresh thread is not swallowed by the catch-all
            // below.
            throw e;
        } catch (Exception e) {
            logger.e("", e);
            return null;
        }
    }


    //联系人信息直接放在邮件实体中，使用时直接从数据库邮件中读取
    private MailEntity checkMailInContact(MailConfigDO mailConfig, MailEntity mail) {
        ContactsUtil util = ContactsUtil.getInstance(context);

        ContactInfo contact;
        MailProviderManager manager = MailProviderManager.getInstance(context);
        String uuid = mail.getUuid();

        //发件人
        if (null != mail.getFrom() && !mail.getFrom().equals("")) {
            String addr = mail.getFromAddr();

            String name = manager.getNameByAddress(uuid, addr);
            if (name != null) {
                String g = MailGlobal.getMyName(mailConfig, addr, name);
                String from = g + "<" + addr + ">";
                mail.setFrom(from);
            } else {
                contact = util.getContactByEmail(addr);
                if (contact != null) {
                    String g = MailGlobal.getMyName(mailConfig, addr, contact.name);
                    String from = g + "<" + addr + ">";
                    manager.addMailContact(uuid, addr, contact.name);

                    mail.setFrom(from);
                }
            }

        }
        //抄送
        if (null != mail.getCc() && !mail.getCc().equals("")) {
            String[] aryCc = MailEntity.getSplitAddresses(mail.getCc());
            // The name array is indexed with the address index, so both splits must return the
            // same number of entries.
            String[] aryCcName = MailEntity.getSplitNames(mail.getCc());
            if (null != aryCc && aryCc.length > 0) {

                StringBuilder sb = new StringBuilder();
                for (int n = 0; n < aryCc.length; n++) {
                    // Addresses failing the e-mail check are dropped, but the separator is still
                    // appended for their position.
                    if (Utility.checkEmail(aryCc[n])) {
                        String name = manager.getNameByAddress(uuid, aryCc[n]);
                        if (name != null) {
                            String g = MailGlobal.getMyName(mailConfig, aryCc[n], name);
                            sb.append(g + "<" + aryCc[n] + ">");
                        } else {
                            contact = util.getContactByEmail(aryCc[n]);
                            if (contact != null) {
                                String g = MailGlobal.getMyName(mailConfig, aryCc[n], contact.name);
                                sb.append(g + "<" + aryCc[n] + ">");
                                manager.addMailContact(uuid, aryCc[n], contact.name);
                            } else {
                                String g = MailGlobal.getMyName(mailConfig, aryCc[n], aryCcName[n]);
                                sb.append(g + "<" + aryCc[n] + ">");
                                manager.addMailContact(uuid, aryCc[n], aryCcName[n]);
                            }
                        }
                    }

                    // Entries are joined with the provider's separator, which later code uses to
                    // split the stored field again.
                    if (n < aryCc.length - 1) {
                        sb.append(MailProviderManager.separator);
                    }

                }
                mail.setCc(sb.toString());
            }
        }

        //收信人
        if (null != mail.getTo() && !mail.getTo().equals("")) {
            String[] aryTo = MailEntity.getSplitAddresses(mail.getTo());

            String[] aryToName = MailEntity.getSplitNames(mail.getTo());
            if (null != aryTo && aryTo.length > 0) {

                StringBuilder sb = new StringBuilder();
                for (int n = 0; n < aryTo.length; n++) {
                    if (Utility.checkEmail(aryTo[n])) {
                        String name = manager.getNameByAddress(uuid, aryTo[n]);
                        if (name != null) {
                            String g = MailGlobal.getMyName(mailConfig, aryTo[n], name);
                            sb.append(g + "<" + aryTo[n] + ">");
                        } else {
                            contact = util.getContactByEmail(aryTo[n]);
                            if (contact != null) {
                                String g = MailGlobal.getMyName(mailConfig, aryTo[n], contact.name);
                                sb.append(g + "<" + aryTo[n] + ">");
                                manager.addMailContact(uuid, aryTo[n], contact.name);
                            } else {
                                String g = MailGlobal.getMyName(mailConfig, aryTo[n], aryToName[n]);
                                sb.append(g + "<" + aryTo[n] + ">");
                                manager.addMailContact(uuid, aryTo[n], aryToName[n]);
                            }
                        }
                    }


                    if (n < aryTo.length - 1)
                        sb.append(MailProviderManager.separator);//划分邮件中各收件人

                }
                mail.setTo(sb.toString());
            }
        }


        return mail;

    }

    /**
     * Callbacks for a single-message fetch: body text, attachment list, and a final outcome
     * carrying an empty reason on success or a failure text.
     */
    public interface OnReceiveListener {

        /**
         * 带超链接的正文信息初始化。
         */
        public void onReceiveBodyText(String bodyText);

        /**
         * 附件信息初始化。
         */
        public void onReceiveAttachment(List<AttachEntity> attachList);

        public void isGetMailDetailOK(boolean isOK, String reason);
    }

    /**
     * Reads the static listener, so every handler returns the same one.
     */
    public OnReceiveListener getOnReceiveListener() {
        return ReceiveHandler.onReceiveListener;
    }

    /**
     * Writes the static field, so setting it through any handler replaces the listener for all
     * accounts.
     */
    public void setOnReceiveListener(OnReceiveListener monReceiveListener) {
        ReceiveHandler.onReceiveListener = monReceiveListener;
    }

    /**
     * Lock object for syn blocks, created in getInstance; synchronized (syn) would throw
     * NullPointerException if it were still null.
     */
    private Object syn;

}
