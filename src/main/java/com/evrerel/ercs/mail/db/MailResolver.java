/*
 * Stores mail accounts, mails, attachments and contacts through the app's content provider. It
 * turns MailConfigDO, MailEntity and AttachEntity objects into ContentValues, and turns cursor
 * rows back into those objects. An account's folder names and its five folder indexes are each
 * packed into one column, joined by "###" on write and split again on read. Mails are keyed by
 * account uuid plus remote id, and attachments by uuid plus that same remote id, so the mail
 * writers insert or replace attachments next to the mail row and the mail readers load them
 * through getMailAttach. On every mail write, flag columns such as isRead and isStar are derived
 * from the mailState bits so that queries can filter on them directly.
 */
package com.evrerel.ercs.mail.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Each method runs its own query or write through the ContentResolver, and the class holds no
 * cached rows, so every read sees the provider's current data. Most readers share one pattern: a
 * null cursor or no matching rows gives null or false, and an exception is logged, with a result
 * that differs from method to method.
 */
public class MailResolver {
    /**
     * Delimiter for the packed folder columns. String.split treats it as a regular expression, but
     * '#' has no special meaning there, so it splits literally; a folder name that contains it
     * would come back as extra entries.
     */
    private static final String SPLIT = "###";
    /**
     * Used only to reach getContentResolver(); every read and write goes through the RcsContract
     * content URIs.
     */
    private Context context;
    private String separator = "!=!";

    protected MailResolver(Context context) {
        this.context = context;
    }

    /**
     * 更新邮件账户
     *
     * @param mailConfig the mail config
     */
    protected void updateMailAccount(MailConfigDO mailConfig) {
        // A null config is ignored without error. The row changed is the one whose uuid equals
        // mailConfig.getUuid(), and the uuid column itself is never rewritten here.
        if (null == mailConfig) return;

        ContentValues values = new ContentValues();
        values.put("user", mailConfig.getUser());
        // The password is stored through DESEncrypt.encrypt, and getAllMailAccount reverses it
        // with DESEncrypt.decrypt, so both paths must keep using the same pair.
        values.put("pwd", DESEncrypt.encrypt(mailConfig.getPassword()));
        values.put("by_name", mailConfig.getByName());
        // Booleans are stored as 1 or 0; getAllMailAccount treats only 1 as true.
        values.put("receive_and_delete", mailConfig.isReceiveAndDelete() ? 1 : 0);
        values.put("syn_delete", mailConfig.isSynDelete() ? 1 : 0);
        values.put("signature", mailConfig.getSignature());
        values.put("mail_name", mailConfig.getMailName());
        values.put("mail_address", mailConfig.getMailAddress());
        values.put("receive_host", mailConfig.getReceiveHost());
        values.put("receive_port", mailConfig.getReceivePort());
        values.put("receive_use_ssl", mailConfig.isReceiveUseSSL() ? 1 : 0);
        values.put("receive_type", mailConfig.getReceiveType());
        values.put("smtp_host", mailConfig.getSmtpHost());
        values.put("smtp_port", mailConfig.getSmtpPort());
        values.put("smtp_use_ssl", mailConfig.isSmtpUseSSL() ? 1 : 0);
        values.put("smtp_use_starttls", mailConfig.isSmtpUseStarttls() ? 1 : 0);
        values.put("socket_factory_port", mailConfig.getSocketFactoryPort());
        // Folder names are joined with SPLIT, so {"INBOX", "Sent"} becomes "INBOX###Sent". When
        // the array is null, folder_name is left out of the values and the update keeps whatever
        // names are already stored.
        String strFolder = "";
        String[] folders = mailConfig.getmFolderNames();
        if (folders != null) {
            for (int j = 0; j < folders.length; j++) {
                if (j > 0) {
                    strFolder += SPLIT;
                }
                strFolder += folders[j];
            }
            values.put("folder_name", strFolder);
        }

        // The five indexes are packed in a fixed order: inbox, sent, draft, deleted, trash. For
        // example, 0,3,1,4,2 becomes "0###3###1###4###2". getAllMailAccount reads them back by
        // position, so this string must always have exactly five numeric parts.
        String strIndex = mailConfig.getInboxIndex() + SPLIT
                + mailConfig.getSentIndex() + SPLIT
                + mailConfig.getDraftIndex() + SPLIT
                + mailConfig.getDeletedIndex() + SPLIT
                + mailConfig.getTrashIndex();

        values.put("folder_index", strIndex);
        // If no row has this uuid, the update changes nothing and creates no row; addMailAccount
        // is the insert path.
        context.getContentResolver().update(RcsContract.MailAccount.CONTENT_URI, values, "uuid=?", new String[]{mailConfig.getUuid()});
    }

    /**
     * 删除邮件账户
     *
     * @param uuid the uuid
     */
    protected void deleteMailAccount(String uuid) {
        // Only the account row is removed. Its mails, attachments and contacts stay until
        // deleteAll is called with the same uuid.
        if (null == uuid) return;

        context.getContentResolver().delete(RcsContract.MailAccount.CONTENT_URI, "uuid=?", new String[]{uuid});
    }

    /**
     * 添加邮件账户
     *
     * @param mailConfig the mail config
     */
    protected void addMailAccount(MailConfigDO mailConfig) {
        if (null == mailConfig) return;

        ContentValues values = new ContentValues();
        // Same column mapping as updateMailAccount, plus the uuid that later updates, deletes and
        // lookups match on.
        values.put("uuid", mailConfig.getUuid());
        values.put("user", mailConfig.getUser());
        values.put("pwd", DESEncrypt.encrypt(mailConfig.getPassword()));
        values.put("by_name", mailConfig.getByName());
        values.put("receive_and_delete", mailConfig.isReceiveAndDelete() ? 1 : 0);
        values.put("syn_delete", mailConfig.isSynDelete() ? 1 : 0);
        values.put("signature", mailConfig.getSignature());
        values.put("mail_name", mailConfig.getMailName());
        values.put("mail_address", mailConfig.getMailAddress());
        values.put("receive_host", mailConfig.getReceiveHost());
        values.put("receive_port", mailConfig.getReceivePort());
        values.put("receive_use_ssl", mailConfig.isReceiveUseSSL() ? 1 : 0);
        values.put("receive_type", mailConfig.getReceiveType());
        values.put("smtp_host", mailConfig.getSmtpHost());
        values.put("smtp_port", mailConfig.getSmtpPort());
        values.put("smtp_use_ssl", mailConfig.isSmtpUseSSL() ? 1 : 0);
        values.put("smtp_use_starttls", mailConfig.isSmtpUseStarttls() ? 1 : 0);
        values.put("socket_factory_port", mailConfig.getSocketFactoryPort());
        // Same packing as in updateMailAccount; a null array leaves folder_name unset in the new
        // row.
        String strFolder = "";
        String[] folders = mailConfig.getmFolderNames();
        if (folders != null) {
            for (int j = 0; j < folders.length; j++) {
                if (j > 0) {
                    strFolder += SPLIT;
                }
                strFolder += folders[j];
            }
            values.put("folder_name", strFolder);
        }

        String strIndex = mailConfig.getInboxIndex() + SPLIT
                + mailConfig.getSentIndex() + SPLIT
                + mailConfig.getDraftIndex() + SPLIT
                + mailConfig.getDeletedIndex() + SPLIT
                + mailConfig.getTrashIndex();

        values.put("folder_index", strIndex);
        // Inserts without checking for an existing row with the same uuid; isMailAccountExist is
        // the check available for that.
        context.getContentResolver().insert(RcsContract.MailAccount.CONTENT_URI, values);
    }

    /**
     * 检查邮件账户是否存在.
     *
     * @param uuid the uuid
     * @return true, if successful
     */
    protected boolean isMailAccountExist(String uuid) {

        Cursor cursor = null;
        try {
            // With a null or empty uuid the query has no filter, so the method then reports
            // whether any account exists at all.
            if (TextUtils.isEmpty(uuid))
                cursor = context.getContentResolver().query(RcsContract.MailAccount.CONTENT_URI, null, null, null, null);
            else
                cursor = context.getContentResolver().query(RcsContract.MailAccount.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);

            if (null == cursor)
                return false;
            // One matching row is enough for true.
            if (cursor.moveToFirst()) {
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
            // A failing query is reported as true, so an error looks the same to the caller as a
            // match.
            return true;
        } finally {
            // Runs on each return path inside the try, so the cursor is also closed after the true
            // result.
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * 邮件地址是否存在
     *
     * @param address 邮件地址
     * @return true, if successful
     */
    protected boolean isMailAddressExist(String address) {

        Cursor cursor = null;
        try {
            // Matches the exact stored mail_address string across all accounts. As in
            // isMailAccountExist, no row gives false and an exception gives true.
            cursor = context.getContentResolver().query(RcsContract.MailAccount.CONTENT_URI, null, "mail_address=?", new String[]{address}, null);

            if (null == cursor)
                return false;
            if (cursor.moveToFirst()) {
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * 邮件是否存在
     *
     * @param uuid     the uuid
     * @param mailType the mail type, 0 for starred mails
     * @return true, if successful
     */
    protected boolean isMailExist(String uuid, int mailType) {

        Cursor cursor = null;
        try {
            String selectArg = String.valueOf(mailType);
            // Type 0 is not a stored type but the starred view: any mail of the account with
            // isStar=1 and mailType below 100. Other types match mailType exactly; for example,
            // mailType 3 selects only rows whose mailType is 3.
            if (mailType == 0)
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND isStar=? AND mailType<100", new String[]{uuid, "1"}, null);
            else
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, null);
            if (null == cursor)
                return false;
            if (cursor.moveToFirst()) {
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
            // As in the other exist checks, an exception yields true.
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * 得到所有邮件账户.
     *
     * @return all mail account
     */
    protected List<MailConfigDO> getAllMailAccount() {
        Cursor cursor = null;
        List<MailConfigDO> list = new ArrayList<>();
        try {
            // Reads every account row with no filter, and each row becomes a new MailConfigDO.
            cursor = context.getContentResolver().query(RcsContract.MailAccount.CONTENT_URI, null, null, null, null);
            // A null cursor gives null, and an empty table also gives null through the else
            // branch, never an empty list.
            if (null == cursor)
                return null;

            if (cursor.moveToFirst()) {
                do {
                    MailConfigDO mailConfig = new MailConfigDO();

                    String aUuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    // Empty strings are skipped like nulls, leaving whatever value a new
                    // MailConfigDO has for that field.
                    if (aUuid != null && !aUuid.equals(""))
                        mailConfig.setUuid(aUuid);

                    String aUser = cursor.getString(cursor.getColumnIndex("user"));
                    if (aUser != null && !aUser.equals(""))
                        mailConfig.setUser(aUser);

                    String aPwd = cursor.getString(cursor.getColumnIndex("pwd"));
                    // Decrypted here so callers get back the value that updateMailAccount and
                    // addMailAccount encrypted.
                    if (aPwd != null && !aPwd.equals(""))
                        mailConfig.setPassword(DESEncrypt.decrypt(aPwd));

                    String aByName = cursor.getString(cursor.getColumnIndex("by_name"));
                    if (aByName != null && !aByName.equals(""))
                        mailConfig.setByName(aByName);

                    // Only a stored 1 maps to true; any other integer maps to false.
                    int aReceiveAndDelete = cursor.getInt(cursor.getColumnIndex("receive_and_delete"));
                    mailConfig.setReceiveAndDelete(aReceiveAndDelete == 1 ? true : false);

                    int aSynDelete = cursor.getInt(cursor.getColumnIndex("syn_delete"));
                    mailConfig.setSynDelete(aSynDelete == 1 ? true : false);

                    String aSignature = cursor.getString(cursor.getColumnIndex("signature"));
                    if (aSignature != null && !aSignature.equals(""))
                        mailConfig.setSignature(aSignature);

                    String aMailName = cursor.getString(cursor.getColumnIndex("mail_name"));
                    if (aMailName != null && !aMailName.equals(""))
                        mailConfig.setMailName(aMailName);

                    String aMailAddress = cursor.getString(cursor.getColumnIndex("mail_address"));
                    if (aMailAddress != null && !aMailAddress.equals(""))
                        mailConfig.setMailAddress(aMailAddress);

                    String aReceiveHost = cursor.getString(cursor.getColumnIndex("receive_host"));
                    if (aReceiveHost != null && !aReceiveHost.equals(""))
                        mailConfig.setReceiveHost(aReceiveHost);

                    // Ports are copied as stored, with no range check, so 0 passes through.
                    int aReceivePort = cursor.getInt(cursor.getColumnIndex("receive_port"));
                    mailConfig.setReceivePort(aReceivePort);

                    int aReceiveUseSSL = cursor.getInt(cursor.getColumnIndex("receive_use_ssl"));
                    mailConfig.setReceiveUseSSL(aReceiveUseSSL == 1 ? true : false);

                    String aReceiveType = cursor.getString(cursor.getColumnIndex("receive_type"));
                    if (aReceiveType != null && !aReceiveType.equals(""))
                        mailConfig.setReceiveType(aReceiveType);

                    String aSmtpHost = cursor.getString(cursor.getColumnIndex("smtp_host"));
                    if (aSmtpHost != null && !aSmtpHost.equals(""))
                        mailConfig.setSmtpHost(aSmtpHost);

                    int aSmtpPort = cursor.getInt(cursor.getColumnIndex("smtp_port"));
                    mailConfig.setSmtpPort(aSmtpPort);

                    int aSmtpUseSSL = cursor.getInt(cursor.getColumnIndex("smtp_use_ssl"));
                    mailConfig.setSmtpUseSSL(aSmtpUseSSL == 1 ? true : false);

                    int aSmtpUseStarttls = cursor.getInt(cursor.getColumnIndex("smtp_use_starttls"));
                    mailConfig.setSmtpUseStarttls(aSmtpUseStarttls == 1 ? true : false);

                    int aSocketFactoryPort = cursor.getInt(cursor.getColumnIndex("socket_factory_port"));
                    mailConfig.setSocketFactoryPort(aSocketFactoryPort);

                    String strFolder = cursor.getString(cursor.getColumnIndex("folder_name"));
                    String[] folders = null;
                    // The split is guarded because folder_name is absent when an account was
                    // written with a null folder array. In that case the exception is logged,
                    // folders stays null, and the config keeps its own default names. An empty
                    // string splits into one empty element, which is still set.
                    try {
                        folders = strFolder.split(SPLIT);
                    } catch (Exception e) {
                        MyLogger.getLogger(MailResolver.class.getName()).e("", e);
                    }
                    if (folders != null && folders.length > 0)
                        mailConfig.setmFolderNames(folders);

                    // The index column is split without a guard, so folder_index must hold five
                    // integers. A null value, fewer than five parts or a non-numeric part throws;
                    // the outer catch logs it, and the method returns the accounts collected
                    // before this row.
                    String strIndex = cursor.getString(cursor.getColumnIndex("folder_index"));
                    String[] str = strIndex.split(SPLIT);
                    mailConfig.setInboxIndex(Integer.parseInt(str[0]));
                    mailConfig.setSentIndex(Integer.parseInt(str[1]));
                    mailConfig.setDraftIndex(Integer.parseInt(str[2]));
                    mailConfig.setDeletedIndex(Integer.parseInt(str[3]));
                    mailConfig.setTrashIndex(Integer.parseInt(str[4]));
                    mailConfig.setReceiveType();
                    list.add(mailConfig);
                } while (cursor.moveToNext());
            } else {
                list = null;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Delete the attachments of a mail.
     *
     * @param uuid         the uuid
     * @param mailRemoteId the mail id
     */
    protected void deleteAttachByID(String uuid, String mailRemoteId) {
        // Attachments are keyed by account uuid plus the mail's remote id, stored in mail_id. This
        // removes every attachment row of that mail, and nothing when no row matches both values.
        context.getContentResolver().delete(RcsContract.MailAttach.CONTENT_URI, "uuid=? AND mail_id=?", new String[]{uuid, mailRemoteId});
    }

    /**
     * Delete mail by id.
     *
     * @param mailId the mail id
     * @param uuid
     */
    protected void deleteMailByID(String uuid, String mailId) {
        // An empty id is ignored. Otherwise the mail row is deleted first and then its
        // attachments, both matched by the same remote id within the account.
        if (TextUtils.isEmpty(mailId))
            return;

        context.getContentResolver().delete(RcsContract.Mail.CONTENT_URI, "mailRemoteId=? AND mailUid=?", new String[]{mailId, uuid});
        deleteAttachByID(uuid, mailId);
    }

    /**
     * Delete mail by messageid
     *
     * @param uuid
     * @param messageId
     */
    protected void deleteMailByMessageID(String uuid, String messageId) {
        if (messageId == null)
            return;

        // The mail is looked up first because attachments are keyed by remote id, not by message
        // id. The lookup has to happen before the delete, or the remote id would already be gone.
        // When no mail matches, nothing is deleted.
        MailEntity tmp = getMailByMessageId(uuid, messageId);

        if (tmp != null) {
            deleteAttachByID(uuid, tmp.getMailRemoteId());
            context.getContentResolver()
                    .delete(RcsContract.Mail.CONTENT_URI, "mailMessageID=? AND mailUid=?",
                            new String[]{messageId, uuid});
        }
    }

    /**
     * Move a received mail to the given type, mark it read and delete its attachments.
     *
     * @param mailId  the mail id
     * @param uuid
     * @param typeDel
     */
    protected void deleteReceiveMail(String uuid, String mailId, int typeDel) {
        if (mailId == null)
            return;

        // The mail is not removed here. It is reloaded, its mailType is set to typeDel and its new
        // flag is cleared, then it is written back through updateMail, which also re-derives the
        // isRead column.
        MailEntity mailTmp = getMailById(uuid, mailId);
        if (mailTmp == null)
            return;
        mailTmp.setMailType(typeDel);
        MailState ms = new MailState(mailTmp.getMailState());
        ms.setNewFlag(false);
        mailTmp.setMailState(ms.getMailState());
        // updateMail may itself write attachments when typeDel equals the account's draft index;
        // the deleteAttachByID call that follows removes them in every case.
        updateMail(uuid, mailTmp);
        deleteAttachByID(uuid, mailId);
    }

    /**
     * Delete all.
     *
     * @param uuid
     */
    protected void deleteAll(String uuid) {
        // A null uuid clears mails, attachments and contacts of all accounts; otherwise only those
        // of the one account. Account rows are not touched here. Note that the mail table names
        // its account column mailUid, while the other two tables use uuid.
        if (uuid == null) {
            context.getContentResolver().delete(RcsContract.Mail.CONTENT_URI, null, null);
            context.getContentResolver().delete(RcsContract.MailAttach.CONTENT_URI, null, null);
            context.getContentResolver().delete(RcsContract.MailContact.CONTENT_URI, null, null);
        } else {
            context.getContentResolver().delete(RcsContract.Mail.CONTENT_URI, "mailUid=?", new String[]{uuid});
            context.getContentResolver().delete(RcsContract.MailAttach.CONTENT_URI, "uuid=?", new String[]{uuid});
            context.getContentResolver().delete(RcsContract.MailContact.CONTENT_URI, "uuid=?", new String[]{uuid});
        }
    }

    /**
     * Update mail attachment by the attachment's id.
     *
     * @param attachment the attachment
     */
    protected void updateMailAttach(int attachmentId, AttachEntity attachment) {
        ContentValues values = new ContentValues();
        values.put("uuid", attachment.getUuid());
        values.put("mail_id", attachment.getMailId());
        values.put("name", attachment.getName());
        // path is written only when it is known, so updating an attachment that has no local path
        // keeps the stored path.
        if (attachment.getLocalPath() != null)
            values.put("path", attachment.getLocalPath());
        values.put("size", attachment.getSize());
        context.getContentResolver().update(RcsContract.MailAttach.CONTENT_URI, values, "id=?", new String[]{String.valueOf(attachment.getId())});
    }

    /**
     * Update mail attachments by id
     *
     * @param uuid
     * @param mailId
     * @param attach
     */
    protected void updateMailAttach(String uuid, String mailId, List<AttachEntity> attach) {
        // Replacement is a delete followed by inserts, so the mail's attachment rows get new row
        // ids. A null or empty list leaves the mail with no attachments: passing an empty list
        // after two stored files deletes both and adds none.
        deleteAttachByID(uuid, mailId);
        addMailAttach(uuid, mailId, attach);
    }

    /**
     * Update mail status information by Remoteid.
     */
    protected void updateMailState(String uuid, String mailId, MailState ms) {
        // Both keys are required. ms must not be null, because its bits are read without a check.
        if (uuid == null || mailId == null)
            return;

        ContentValues values = new ContentValues();
        // The raw bitfield and each derived flag column are written together, so filters such as
        // isStar=1 or isRead=0 agree with mailState. isRead is the inverse of the new flag, so a
        // new mail stores isRead 0.
        values.put("mailState", ms.getMailState());
        values.put("isRead", ms.isNewFlag() ? 0 : 1);
        values.put("isStar", ms.isImportantFlag() ? 1 : 0);
        values.put("isReceived", ms.isReceivedFlag() ? 1 : 0);
        values.put("isReplied", ms.isReplyFlag() ? 1 : 0);
        values.put("isForwarded", ms.isForwardFlag() ? 1 : 0);
        values.put("isDelete", ms.isDeletedFlag() ? 1 : 0);

        context.getContentResolver().update(RcsContract.Mail.CONTENT_URI, values, "mailRemoteId=? AND mailUid=?", new String[]{mailId, uuid});
    }

    /**
     * Adds the mail attachment.
     *
     * @param uuid         the uuid
     * @param mailRemoteId the mail id
     * @param attachment   the attachment
     */
    protected void addMailAttach(String uuid, String mailRemoteId, List<AttachEntity> attachment) {
        // A null or empty list inserts nothing.
        if (attachment == null || attachment.size() <= 0)
            return;

        for (int j = 0; j < attachment.size(); j++) {
            AttachEntity attach = attachment.get(j);
            // Each attachment becomes one row keyed by the uuid and remote id passed in, not by
            // the uuid or mail id held inside the AttachEntity.
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            values.put("mail_id", mailRemoteId);
            values.put("name", attach.getName());
            if (attach.getLocalPath() != null)
                values.put("path", attach.getLocalPath());
            values.put("size", attach.getSize());
            context.getContentResolver().insert(RcsContract.MailAttach.CONTENT_URI, values);
        }
    }

    /**
     * Adds the mail contact.
     *
     * @param uuid        the uuid
     * @param mailAddress the mail address
     * @param mailName    the mail name
     */
    protected void addMailContact(String uuid, String mailAddress, String mailName) {
        // No existence check is done. getMailAllAddress folds repeated addresses into its set, and
        // getNameByAddress uses the first matching row.
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("mail_address", mailAddress);
        values.put("mail_name", mailName);

        context.getContentResolver().insert(RcsContract.MailContact.CONTENT_URI, values);
    }

    /**
     * Gets the mail all address.
     *
     * @return the mail all address
     */
    protected HashSet<String> getMailAllAddress(String aUuid) {
        // Returns null rather than an empty set when the cursor is null, when no contact rows
        // exist, or when an exception leaves the set empty. After a mid-read exception, the
        // addresses read so far are returned.
        Cursor cursor = null;
        HashSet<String> set = new HashSet<>();

        try {
            cursor = context.getContentResolver().query(RcsContract.MailContact.CONTENT_URI, null, "uuid=?", new String[]{aUuid}, null);

            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                do {
                    String aMailAddress = cursor.getString(cursor.getColumnIndex("mail_address"));
                    set.add(aMailAddress);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (set.size() <= 0)
            set = null;
        return set;
    }

    /**
     * Gets the mail name by address.
     *
     * @param aAddress the a address
     * @return the name by address
     */
    protected String getNameByAddress(String uuid, String aAddress) {
        Cursor cursor = null;
        String result = null;
        try {
            // The match is exact on both account and address. If several rows match, the first row
            // the cursor yields supplies the name. A null cursor or no row gives null.
            cursor = context.getContentResolver().query(RcsContract.MailContact.CONTENT_URI, null, "uuid=? AND mail_address=?", new String[]{uuid, aAddress}, null);

            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("mail_name"));
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 判断附件是否存在
     *
     * @param aUuid     uuid
     * @param aMailId   mailid
     * @param aName     附件名称
     * @param aPath     附件路径
     * @param aFileSize 附件大小
     * @return true, if successful
     */
    protected boolean isMailAttachExist(String aUuid, String aMailId, String aName, String aPath, int aFileSize) {
        Cursor cursor = null;
        try {
            // Any attachment row for this account and mail gives true, and a failing query also
            // returns true, as in the other exist checks.
            cursor = context.getContentResolver().query(RcsContract.MailAttach.CONTENT_URI, null, "uuid=? AND mail_id=?", new String[]{aUuid, aMailId}, null);

            if (null == cursor)
                return false;
            if (cursor.moveToFirst()) {
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Loads every attachment row of one mail into AttachEntity objects, including the row id that
     * updateMailAttach(int, AttachEntity) selects on. It returns null instead of an empty list
     * when nothing is stored, so callers such as updateMail test for null as well as for size
     * zero.
     */
    protected List<AttachEntity> getMailAttach(String uuid, String mailId) {
        Cursor cursor = null;
        List<AttachEntity> attach = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(RcsContract.MailAttach.CONTENT_URI, null, "uuid=? AND mail_id=?", new String[]{uuid, mailId}, null);

            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                do {
                    AttachEntity itemAttach = new AttachEntity();
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String auuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    String amailid = cursor.getString(cursor.getColumnIndex("mail_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    int size = cursor.getInt(cursor.getColumnIndex("size"));
                    itemAttach.setId(id);
                    itemAttach.setUuid(auuid);
                    itemAttach.setMailId(amailid);
                    // A null name or path leaves the entity's own value, while the id, uuid, mail
                    // id and size are always set as read.
                    if (name != null)
                        itemAttach.setName(name);
                    if (path != null)
                        itemAttach.setLocalPath(path);
                    itemAttach.setSize(size);
                    attach.add(itemAttach);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // An exception before the first row is added leaves an empty list, which is also turned
        // into null here.
        if (attach.size() <= 0)
            attach = null;
        return attach;
    }

    /**
     * Update mail by id.
     *
     * @param mail the mail
     * @param uuid
     */
    protected void updateMail(String uuid, MailEntity mail) {
        // A remote id is required because, together with uuid, it is the update key. A mail
        // without one is ignored, and no row is created when none matches.
        if (mail == null || mail.getMailRemoteId() == null)
            return;
        ContentValues values = new ContentValues();

        List<AttachEntity> tmp = getMailAttach(uuid, mail.getMailRemoteId());
        // Drafts always rewrite their attachments; other mails only when none are stored yet
        if (mail.getMailType() == MailConfigDO.getInstance(uuid).getDraftIndex() || (tmp == null || tmp.size() == 0) && (mail.getAttachment() != null && mail.getAttachment().size() > 0)) {
            // With the draft branch, a draft whose attachment list is empty or null has its stored
            // attachments deleted and none inserted. A received mail that already has stored
            // attachments keeps them unchanged.
            updateMailAttach(uuid, mail.getMailRemoteId(), mail.getAttachment());
        }
        values.put("textbody", mail.getTextBody());
        values.put("htmlbody", mail.getHtmlBody());
        values.put("bodySummary", mail.getBodySummary());
        values.put("attachflag", mail.isAttachmentFlag() ? 1 : 0);
        values.put("cc", mail.getCc());
        values.put("mailFrom", mail.getFrom());
        values.put("mailRemoteId", mail.getMailRemoteId());
        values.put("mailMessageID", mail.getMailMessageId());
        values.put("mailState", mail.getMailState());
        values.put("subject", mail.getSubject());
        values.put("time", mail.getTime());
        values.put("mailTo", mail.getTo());
        // mailType is rewritten as well, which is how deleteReceiveMail moves a mail from one type
        // to another.
        values.put("mailType", mail.getMailType());

        // The flag columns are re-derived from the new state in the same way as in updateMailState
        // and addMail.
        MailState ms = new MailState(mail.getMailState());
        values.put("isRead", ms.isNewFlag() ? 0 : 1);
        values.put("isStar", ms.isImportantFlag() ? 1 : 0);
        values.put("isReceived", ms.isReceivedFlag() ? 1 : 0);
        values.put("isReplied", ms.isReplyFlag() ? 1 : 0);
        values.put("isForwarded", ms.isForwardFlag() ? 1 : 0);
        values.put("isDelete", ms.isDeletedFlag() ? 1 : 0);
        context.getContentResolver().update(RcsContract.Mail.CONTENT_URI, values, "mailRemoteId=? AND mailUid=?", new String[]{mail.getMailRemoteId(), uuid});
    }

    /**
     * Gets the all mail id.
     *
     * @param uuid the uuid
     * @return the all mail id
     */
    protected List<String> getAllMailId(String uuid) {
        Cursor cursor = null;
        List<String> mail = new ArrayList<String>();

        try {
            // Only the remote id column is fetched, newest first by time. Null or empty ids are
            // skipped, no rows gives null, and an exception returns the ids gathered so far.
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, new String[]{"mailRemoteId"}, "mailUid=?", new String[]{uuid}, "time DESC");
            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                do {
                    String mailId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                    if (mailId != null && !mailId.equals(""))
                        mail.add(mailId);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
            return mail;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mail;
    }

    /**
     * Marks all unread mails of the type as read.
     *
     * @param uuid     the uuid
     * @param mailType the mail type
     */
    protected void setAllMailRead(String uuid, int mailType) {
        // An empty uuid does nothing here, unlike getUnReadCount, where it widens the count to all
        // accounts.
        if (TextUtils.isEmpty(uuid))
            return;

        String selectArg = String.valueOf(mailType);
        Cursor cursor = null;
        try {
            // Type 0 again means the starred view across types below 100, so marking it read
            // touches mails in several folders.
            if (mailType == 0)
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND isStar=? AND mailType<100", new String[]{uuid, "1"}, "time DESC");
            else
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, "time DESC");
            if (null == cursor)
                return;
            if (cursor.moveToFirst()) {
                do {
                    String mailIdString = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                    int state = cursor.getInt(cursor.getColumnIndex("mailState"));
                    MailState mailState = new MailState(state);
                    // Only mails still flagged new are written, with one updateMailState call per
                    // mail. Rows without a remote id are skipped because that id is the update
                    // key. A state with the new flag set is rewritten with that bit cleared and
                    // its other bits kept, and isRead becomes 1.
                    if (mailState.isNewFlag()) {
                        mailState.setNewFlag(false);
                        if (mailIdString != null && !mailIdString.equals(""))
                            updateMailState(uuid, mailIdString, mailState);
                    }
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Lists the remote ids of one exact mailType, newest first. Unlike the mail readers, type 0 is
     * matched literally here, not as the starred view. No rows gives null, and an exception gives
     * a partial list.
     */
    protected List<String> getMailIdByType(String uuid, int mailType) {
        String selectArg = String.valueOf(mailType);
        Cursor cursor = null;

        List<String> mail = new ArrayList<String>();

        try {
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, new String[]{"mailRemoteId"}, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, "time DESC");
            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                do {
                    String mailId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                    if (mailId != null && !mailId.equals(""))
                        mail.add(mailId);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
            return mail;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mail;
    }

    /**
     * Same as getMailIdByType, but limited to rows whose isReceived column is 1. addMail,
     * updateMail and updateMailState derive that column from the received bit of mailState.
     */
    protected List<String> getReceivedMailIdByType(String uuid, int mailType) {
        String selectArg = String.valueOf(mailType);
        Cursor cursor = null;

        List<String> mail = new ArrayList<String>();

        try {
            cursor = context.getContentResolver().query(
                    RcsContract.Mail.CONTENT_URI,
                    new String[]{"mailRemoteId"},
                    "mailUid=? AND mailType=? AND isReceived=?",
                    new String[]{uuid, selectArg, "1"}, "time DESC");
            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                do {
                    String mailId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                    if (mailId != null && !mailId.equals(""))
                        mail.add(mailId);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
            return mail;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mail;
    }

    /**
     * Same query shape as getMailIdByType, but it collects message ids, the key used by
     * getMailByMessageId and deleteMailByMessageID.
     */
    protected List<String> getMailMessageIdByType(String uuid, int mailType) {
        String selectArg = String.valueOf(mailType);
        Cursor cursor = null;

        List<String> mail = new ArrayList<String>();

        try {
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, new String[]{"mailMessageID"}, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, "time DESC");
            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                do {
                    String mailId = cursor.getString(cursor.getColumnIndex("mailMessageID"));
                    if (mailId != null && !mailId.equals(""))
                        mail.add(mailId);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
            return mail;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mail;
    }

    /**
     * Checks whether the page of mails of the type contains any mail.
     *
     * @param uuid     the uuid
     * @param mailType the mail type
     * @return true, if the page is not empty
     */
    protected boolean isMailInGetMore(String uuid, int mailType, int offset, int pageSize) {
        // Runs the same selection and paging as getMailByType and only checks whether the page has
        // a first row.
        String selectArg = String.valueOf(mailType);
        String limit = "";
        // offset is used directly as the SQL OFFSET in rows, not as a page number. For example,
        // offset 20 with pageSize 10 appends " limit 10 offset 20" and skips the 20 newest mails.
        // Two -1 values add no limit. A single negative pageSize gives "limit -1", which SQLite
        // treats as no limit.
        if (offset >= 0 || pageSize >= 0)
            limit = " limit " + pageSize + " offset " + offset;
        Cursor cursor = null;
        try {
            if (mailType == 0)
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND isStar=? AND mailType<100", new String[]{uuid, "1"}, "time DESC" + limit);
            else
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, "time DESC" + limit);
            if (null == cursor)
                return false;
            if (cursor.moveToFirst()) {
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
                return false;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Reached only after an exception, which is reported as a non-empty page.
        return true;
    }

    /**
     * Gets the mail by type.
     *
     * @param uuid     the uuid
     * @param mailType the mail type
     * @return the mail list
     */
    protected List<MailEntity> getMailByType(String uuid, int mailType, int offset, int pageSize) {
        String selectArg = String.valueOf(mailType);
        Cursor cursor = null;
        String limit = "";
        // Same paging rule as isMailInGetMore: offset counts rows. offset=-1 with pageSize=-1, as
        // the two-argument overload passes, returns every mail of the type.
        if (offset >= 0 || pageSize >= 0)
            limit = " limit " + pageSize + " offset " + offset;
        List<MailEntity> mail = new ArrayList<MailEntity>();
        try {
            // Type 0 selects starred mails of types below 100, newest first, so a starred page
            // mixes mails from several folders.
            if (mailType == 0)
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND isStar=? AND mailType<100", new String[]{uuid, "1"}, "time DESC" + limit);
            else
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, "time DESC" + limit);
            if (null == cursor)
                return null;
            // An IllegalStateException while reading rows drops the whole page and returns null.
            // Any other exception is logged by the outer catch, and the mails read so far are
            // returned.
            if (cursor.moveToFirst()) {
                // Gets mail array
                try {
                    do {
                        MailEntity item = new MailEntity();
                        int aDoc_id = cursor.getInt(cursor.getColumnIndex("mailLocalId"));
                        item.setMailLocalId(aDoc_id);
                        // The uuid comes from the argument, not from the mailUid column; the
                        // selection guarantees they are equal.
                        item.setUuid(uuid);

                        // 邮件的id
                        String amailRemoteId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                        if (amailRemoteId != null && !amailRemoteId.equals(""))
                            item.setMailRemoteId(amailRemoteId);

                        // Attachments are loaded with one extra query per mail, keyed by the row's
                        // remote id; getMailAttach returns null for a mail that has none.
                        item.setAttachment(getMailAttach(uuid, amailRemoteId));

                        String aTextbody = cursor.getString(cursor.getColumnIndex("textbody"));
                        if (aTextbody != null && !aTextbody.equals(""))
                            item.setTextBody(aTextbody);

                        String aHtmlbody = cursor.getString(cursor.getColumnIndex("htmlbody"));
                        if (aHtmlbody != null && !aHtmlbody.equals(""))
                            item.setHtmlBody(aHtmlbody);

                        String BodySummary = cursor.getString(cursor.getColumnIndex("bodySummary"));
                        if (BodySummary != null && !BodySummary.equals(""))
                            item.setBodySummary(BodySummary);

                        String aCc = cursor.getString(cursor.getColumnIndex("cc"));
                        if (aCc != null && !aCc.equals(""))
                            item.setCc(aCc);

                        String aFrom = cursor.getString(cursor.getColumnIndex("mailFrom"));
                        if (aFrom != null && !aFrom.equals(""))
                            item.setFrom(aFrom);

                        String aMailMessageId = cursor.getString(cursor.getColumnIndex("mailMessageID"));
                        if (aMailMessageId != null && !aMailMessageId.equals(""))
                            item.setMailMessageId(aMailMessageId);

                        // state
                        item.setMailState(cursor.getInt(cursor.getColumnIndex("mailState")));

                        // title
                        String aSubject = cursor.getString(cursor.getColumnIndex("subject"));
                        if (aSubject != null && !aSubject.equals(""))
                            item.setSubject(aSubject);
                        // time,date
                        item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                        String aTolist = cursor.getString(cursor.getColumnIndex("mailTo"));
                        if (aTolist != null && !aTolist.equals(""))
                            item.setTo(aTolist);
                        item.setMailType(cursor.getInt(cursor.getColumnIndex("mailType")));

                        // Any non-zero attachflag counts as having attachments.
                        item.setAttachmentFlag(cursor.getInt(cursor.getColumnIndex("attachflag")) == 0 ? false : true);
                        mail.add(item);
                    } while (cursor.moveToNext());
                } catch (IllegalStateException e) {
                    mail = null;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // A page past the last mail returns null through the no-row branch, not an empty list.
        return mail;
    }

    /**
     * Gets the newest mails of the type.
     *
     * @param uuid
     * @param mailType
     * @param time
     * @param pageSize
     * @return the mail list
     */
    protected List<MailEntity> getRefreshMailByType(String uuid, int mailType,
                                                    long time, int pageSize) {
        // Returns the newest pageSize mails of the type with no offset; a negative pageSize
        // removes the limit. The selection and the starred rule for type 0 match getMailByType.
        String selectArg = String.valueOf(mailType);
        Cursor cursor = null;

        String limit = "";
        if (pageSize >= 0)
            limit = " limit " + pageSize;
        List<MailEntity> mail = new ArrayList<MailEntity>();
        try {
            if (mailType == 0)
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND isStar=? AND mailType<100", new String[]{uuid, "1"}, "time DESC" + limit);
            else
                cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailUid=? AND mailType=?", new String[]{uuid, selectArg}, "time DESC" + limit);

            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                // Gets mail array
                do {
                    MailEntity item = new MailEntity();
                    int aDoc_id = cursor.getInt(cursor.getColumnIndex("mailLocalId"));
                    item.setMailLocalId(aDoc_id);

                    // Here the uuid is read from the mailUid column, so a row with an empty value
                    // leaves the entity's uuid unset.
                    String auuid = cursor.getString(cursor.getColumnIndex("mailUid"));
                    if (auuid != null && !auuid.equals(""))
                        item.setUuid(auuid);
                    // 邮件的id
                    String amailRemoteId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                    if (amailRemoteId != null && !amailRemoteId.equals(""))
                        item.setMailRemoteId(amailRemoteId);

                    item.setAttachment(getMailAttach(uuid, amailRemoteId));

                    String aTextbody = cursor.getString(cursor.getColumnIndex("textbody"));
                    if (aTextbody != null && !aTextbody.equals(""))
                        item.setTextBody(aTextbody);

                    String aHtmlbody = cursor.getString(cursor.getColumnIndex("htmlbody"));
                    if (aHtmlbody != null && !aHtmlbody.equals(""))
                        item.setHtmlBody(aHtmlbody);

                    String BodySummary = cursor.getString(cursor.getColumnIndex("bodySummary"));
                    if (BodySummary != null && !BodySummary.equals(""))
                        item.setBodySummary(BodySummary);

                    String aCc = cursor.getString(cursor.getColumnIndex("cc"));
                    if (aCc != null && !aCc.equals(""))
                        item.setCc(aCc);

                    String aFrom = cursor.getString(cursor.getColumnIndex("mailFrom"));
                    if (aFrom != null && !aFrom.equals(""))
                        item.setFrom(aFrom);

                    String aMailMessageId = cursor.getString(cursor.getColumnIndex("mailMessageID"));
                    if (aMailMessageId != null && !aMailMessageId.equals(""))
                        item.setMailMessageId(aMailMessageId);

                    // state
                    item.setMailState(cursor.getInt(cursor.getColumnIndex("mailState")));

                    // title
                    String aSubject = cursor.getString(cursor.getColumnIndex("subject"));
                    if (aSubject != null && !aSubject.equals(""))
                        item.setSubject(aSubject);
                    // time,date
                    item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    String aTolist = cursor.getString(cursor.getColumnIndex("mailTo"));
                    if (aTolist != null && !aTolist.equals(""))
                        item.setTo(aTolist);
                    item.setMailType(cursor.getInt(cursor.getColumnIndex("mailType")));

                    item.setAttachmentFlag(cursor.getInt(cursor.getColumnIndex("attachflag")) == 0 ? false : true);
                    mail.add(item);
                } while (cursor.moveToNext());
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mail;
    }

    /**
     * Gets the mail by type.
     *
     * @param uuid     the uuid
     * @param mailType the mail type
     * @return the mail list
     */
    protected List<MailEntity> getMailByType(String uuid, int mailType) {
        return getMailByType(uuid, mailType, -1, -1);
    }

    /**
     * Gets the mail unread count.
     *
     * @param uuid
     * @return the unread count
     */
    protected int getUnReadCount(String uuid) {
        Cursor cursor = null;
        int unReadCount = 0;
        // With a null or empty uuid, the account clause is dropped and unread mails of every
        // account are counted. filterArg is built to match the placeholders in each case, so uuid
        // u gives "mailUid=? AND isRead=?" with {u, "0"}.
        String filter = "";
        String[] filterArg = new String[]{"0"};
        if (uuid != null && !uuid.equals("")) {
            filter = "mailUid=? AND ";
            filterArg = new String[]{uuid, "0"};
        }

        String columns = "count(' + RcsContract.Mail.MAIL_ISREAD + ')";
        try {
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, new String[]{columns}, filter + "isRead=?", filterArg, null);
            // The count arrives as a single row whose first column is read; a null cursor or an
            // exception leaves 0.
            if (cursor != null && cursor.moveToNext()) {
                unReadCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return unReadCount;
    }

    /**
     * Gets the local id of a mail.
     *
     * @param uuid         the uuid
     * @param mailRemoteId the mail id
     * @return the local id, -1 if not found
     */
    protected int getLocalIdByRemoteId(String uuid, String mailRemoteId) {
        Cursor cursor = null;
        // There are three outcomes: the stored mailLocalId; -1 when the cursor is null or no row
        // matches; and 0 when an exception is caught before a row is read.
        int mailLocalId = 0;
        try {
            // If several rows share the remote id, the newest one by time is taken.
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailRemoteId=? AND mailUid=?", new String[]{mailRemoteId, uuid}, "time DESC");
            if (null == cursor)
                return -1;
            if (cursor.moveToFirst()) {
                mailLocalId = cursor.getInt(cursor.getColumnIndex("mailLocalId"));
            } else {
                if (cursor != null)
                    cursor.close();
                return -1;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mailLocalId;
    }

    /**
     * Gets the mail by id.
     *
     * @param uuid         the uuid
     * @param mailRemoteId the mail id
     * @return the mail
     */
    protected MailEntity getMailById(String uuid, String mailRemoteId) {
        Cursor cursor = null;

        // The entity is created before the query, so an exception after a row is found returns a
        // partly filled MailEntity instead of null. Null comes only from a null cursor or no
        // match.
        MailEntity item = new MailEntity();
        try {
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, "mailRemoteId=? AND mailUid=?", new String[]{mailRemoteId, uuid}, "time DESC");
            if (null == cursor)
                return null;
            if (cursor.moveToFirst()) {
                int aDoc_id = cursor.getInt(cursor.getColumnIndex("mailLocalId"));
                item.setMailLocalId(aDoc_id);

                // Attachments are fetched with the remote id given as the argument, the same key
                // the query matched on.
                item.setAttachment(getMailAttach(uuid, mailRemoteId));

                String aTextbody = cursor.getString(cursor.getColumnIndex("textbody"));
                if (aTextbody != null && !aTextbody.equals(""))
                    item.setTextBody(aTextbody);

                String aHtmlbody = cursor.getString(cursor.getColumnIndex("htmlbody"));
                if (aHtmlbody != null && !aHtmlbody.equals(""))
                    item.setHtmlBody(aHtmlbody);

                String BodySummary = cursor.getString(cursor.getColumnIndex("bodySummary"));
                if (BodySummary != null && !BodySummary.equals(""))
                    item.setBodySummary(BodySummary);

                String aCc = cursor.getString(cursor.getColumnIndex("cc"));
                if (aCc != null && !aCc.equals(""))
                    item.setCc(aCc);

                String aFrom = cursor.getString(cursor.getColumnIndex("mailFrom"));
                if (aFrom != null && !aFrom.equals(""))
                    item.setFrom(aFrom);

                // 邮件的id
                item.setMailRemoteId(mailRemoteId);
                // Remote id and uuid are taken from the arguments rather than read back, because
                // the query matched on both.
                item.setUuid(uuid);
                String aMailMessageId = cursor.getString(cursor.getColumnIndex("mailMessageID"));
                if (aMailMessageId != null && !aMailMessageId.equals(""))
                    item.setMailMessageId(aMailMessageId);

                // state
                item.setMailState(cursor.getInt(cursor.getColumnIndex("mailState")));

                // title
                String aSubject = cursor.getString(cursor.getColumnIndex("subject"));
                if (aSubject != null && !aSubject.equals(""))
                    item.setSubject(aSubject);
                // time,date
                item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                String aTolist = cursor.getString(cursor.getColumnIndex("mailTo"));
                if (aTolist != null && !aTolist.equals(""))
                    item.setTo(aTolist);

                item.setAttachmentFlag(cursor.getInt(cursor.getColumnIndex("attachflag")) == 0 ? false : true);

                item.setMailType(cursor.getInt(cursor.getColumnIndex("mailType")));
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return item;
    }

    /**
     * Gets the mail by message id.
     *
     * @param uuid
     * @param messageId
     * @return the mail
     */
    protected MailEntity getMailByMessageId(String uuid, String messageId) {
        Cursor cursor = null;

        MailEntity item = new MailEntity();
        try {
            cursor = context
                    .getContentResolver()
                    .query(RcsContract.Mail.CONTENT_URI, null,
                            "mailMessageID=? AND mailUid=?",
                            new String[]{messageId, uuid},
                            "time DESC");
            if (null == cursor) {
                return null;
            }

            if (cursor.moveToFirst()) {
                int aDoc_id = cursor.getInt(cursor
                        .getColumnIndex("mailLocalId"));
                item.setMailLocalId(aDoc_id);

                // The remote id read here is the key for the attachment lookup that follows.
                String mailId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                if (mailId != null && !mailId.equals(""))
                    item.setMailRemoteId(mailId);

                item.setAttachment(getMailAttach(uuid, mailId));

                String aTextbody = cursor.getString(cursor.getColumnIndex("textbody"));
                if (aTextbody != null && !aTextbody.equals(""))
                    item.setTextBody(aTextbody);

                String aHtmlbody = cursor.getString(cursor.getColumnIndex("htmlbody"));
                if (aHtmlbody != null && !aHtmlbody.equals(""))
                    item.setHtmlBody(aHtmlbody);

                String BodySummary = cursor.getString(cursor.getColumnIndex("bodySummary"));
                if (BodySummary != null && !BodySummary.equals(""))
                    item.setBodySummary(BodySummary);

                String aCc = cursor.getString(cursor.getColumnIndex("cc"));
                if (aCc != null && !aCc.equals(""))
                    item.setCc(aCc);

                String aFrom = cursor.getString(cursor.getColumnIndex("mailFrom"));
                if (aFrom != null && !aFrom.equals(""))
                    item.setFrom(aFrom);

                // 邮件的id
                item.setMailMessageId(messageId);

                // The argument was set as the message id first, as a fallback; the stored value
                // read next replaces it when non-empty, and with an exact match the two are equal.
                item.setUuid(uuid);
                String aMailMessageId = cursor.getString(cursor
                        .getColumnIndex("mailMessageID"));
                if (aMailMessageId != null && !aMailMessageId.equals(""))
                    item.setMailMessageId(aMailMessageId);

                // state
                item.setMailState(cursor.getInt(cursor
                        .getColumnIndex("mailState")));

                // title
                String aSubject = cursor.getString(cursor
                        .getColumnIndex("subject"));
                if (aSubject != null && !aSubject.equals(""))
                    item.setSubject(aSubject);
                // time,date
                item.setTime(cursor.getLong(cursor
                        .getColumnIndex("time")));
                String aTolist = cursor.getString(cursor
                        .getColumnIndex("mailTo"));
                if (aTolist != null && !aTolist.equals(""))
                    item.setTo(aTolist);

                item.setAttachmentFlag(cursor.getInt(cursor
                        .getColumnIndex("attachflag")) == 0 ? false
                        : true);

                item.setMailType(cursor.getInt(cursor
                        .getColumnIndex("mailType")));
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Gets the mail of the type by message id.
     *
     * @param uuid
     * @param messageId
     * @param mailType
     * @return the mail
     */
    protected MailEntity getTaskMailByMessageId(String uuid, String messageId, int mailType) {
        Cursor cursor = null;

        MailEntity item = new MailEntity();
        try {
            // mailType is an int appended directly into the selection, while message id and uuid
            // are bound as arguments. Apart from that extra filter, the row mapping matches
            // getMailByMessageId.
            cursor = context
                    .getContentResolver()
                    .query(RcsContract.Mail.CONTENT_URI, null,
                            "mailMessageID=? AND mailUid=? AND mailType=" + mailType,
                            new String[]{messageId, uuid},
                            "time DESC");
            if (null == cursor) {
                return null;
            }

            if (cursor.moveToFirst()) {
                int aDoc_id = cursor.getInt(cursor.getColumnIndex("mailLocalId"));
                item.setMailLocalId(aDoc_id);

                String mailId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                if (mailId != null && !mailId.equals(""))
                    item.setMailRemoteId(mailId);

                item.setAttachment(getMailAttach(uuid, mailId));

                String aTextbody = cursor.getString(cursor.getColumnIndex("textbody"));
                if (aTextbody != null && !aTextbody.equals(""))
                    item.setTextBody(aTextbody);

                String aHtmlbody = cursor.getString(cursor.getColumnIndex("htmlbody"));
                if (aHtmlbody != null && !aHtmlbody.equals(""))
                    item.setHtmlBody(aHtmlbody);

                String BodySummary = cursor.getString(cursor.getColumnIndex("bodySummary"));
                if (BodySummary != null && !BodySummary.equals(""))
                    item.setBodySummary(BodySummary);

                String aCc = cursor.getString(cursor.getColumnIndex("cc"));
                if (aCc != null && !aCc.equals(""))
                    item.setCc(aCc);

                String aFrom = cursor.getString(cursor.getColumnIndex("mailFrom"));
                if (aFrom != null && !aFrom.equals(""))
                    item.setFrom(aFrom);

                // 邮件的id
                item.setMailMessageId(messageId);

                item.setUuid(uuid);
                String aMailMessageId = cursor.getString(cursor.getColumnIndex("mailMessageID"));
                if (aMailMessageId != null && !aMailMessageId.equals(""))
                    item.setMailMessageId(aMailMessageId);

                // state
                item.setMailState(cursor.getInt(cursor.getColumnIndex("mailState")));

                // title
                String aSubject = cursor.getString(cursor.getColumnIndex("subject"));
                if (aSubject != null && !aSubject.equals(""))
                    item.setSubject(aSubject);
                // time,date
                item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                String aTolist = cursor.getString(cursor.getColumnIndex("mailTo"));
                if (aTolist != null && !aTolist.equals(""))
                    item.setTo(aTolist);

                item.setAttachmentFlag(cursor.getInt(cursor.getColumnIndex("attachflag")) == 0 ? false : true);

                item.setMailType(cursor.getInt(cursor.getColumnIndex("mailType")));
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Adds the mail.
     *
     * @param uuid the uuid
     * @param mail the mail
     */
    protected void addMail(String uuid, MailEntity mail) {

        // A remote id is required because both the mail and its attachments are keyed by it.
        if (mail == null || mail.getMailRemoteId() == null)
            return;
        ContentValues values = new ContentValues();
        values.put("mailUid", uuid);
        // Attachments are inserted before the mail row, under the same uuid and remote id, so the
        // readers can load them by that key.
        addMailAttach(uuid, mail.getMailRemoteId(), mail.getAttachment());
        values.put("textbody", mail.getTextBody());
        values.put("htmlbody", mail.getHtmlBody());
        values.put("bodySummary", mail.getBodySummary());

        values.put("cc", mail.getCc());
        values.put("mailFrom", mail.getFrom());
        values.put("mailRemoteId", mail.getMailRemoteId());
        values.put("mailMessageID", mail.getMailMessageId());
        values.put("mailState", mail.getMailState());
        values.put("subject", mail.getSubject());
        values.put("time", mail.getTime());
        values.put("mailTo", mail.getTo());
        values.put("mailType", mail.getMailType());
        values.put("attachflag", mail.isAttachmentFlag() ? 1 : 0);
        // The derived flag columns are filled from the state bits in the same way as in
        // updateMail, so new rows and updated rows filter alike.
        MailState ms = new MailState(mail.getMailState());
        values.put("isRead", ms.isNewFlag() ? 0 : 1);
        values.put("isStar", ms.isImportantFlag() ? 1 : 0);
        values.put("isReceived", ms.isReceivedFlag() ? 1 : 0);
        values.put("isReplied", ms.isReplyFlag() ? 1 : 0);
        values.put("isForwarded", ms.isForwardFlag() ? 1 : 0);
        values.put("isDelete", ms.isDeletedFlag() ? 1 : 0);
        context.getContentResolver().insert(RcsContract.Mail.CONTENT_URI, values);
    }

    /**
     * Search mail by key.
     *
     * @param uuid         the uuid
     * @param mailType     the type
     * @param searchFilter the fields to search in
     * @param keyString    the s
     * @return the array list
     */
    protected ArrayList<MailEntity> searchMailByKey(String uuid, int mailType, int searchFilter, String keyString) {
        // The keyword is passed through RcsProvider.escapeSqliteContent before it goes into the
        // LIKE patterns, because it is concatenated into the selection rather than bound as an
        // argument.
        String keyword = RcsProvider.escapeSqliteContent(keyString);
        String selection = "";
        String[] selectionArgs = null;
        // The account clause and its single argument are added only for a non-empty uuid.
        // Otherwise the search spans all accounts and selectionArgs stays null, since no
        // placeholder remains.
        if (uuid != null && !uuid.equals("")) {
            selection = "mailUid=? and ";
            selectionArgs = new String[]{uuid};
        }

        // Type 0 searches starred mails of types below 100; any other type is written into the
        // selection as an integer literal.
        if (mailType == 0)
            selection += "isStar=1 and mailType<100";
        else
            selection += "mailType=" + mailType;

        // searchFilter picks the columns. 0 searches sender, subject, summary, cc and recipients
        // at once, and 1 to 4 search one column each; any other value adds no keyword clause and
        // returns every mail of the selection. For example, filter 2 with escaped keyword k adds "
        // AND (mailFrom like '%k%')".
        switch (searchFilter) {
            case 0:
                selection += " AND (mailFrom like '%"
                        + keyword + "%' OR subject"
                        + " like '%" + keyword + "%' OR "
                        + "bodySummary like '%" + keyword
                        + "%' OR cc like '%"
                        + keyword + "%' OR mailTo"
                        + " like '%" + keyword + "%')";
                break;
            case 1:
                selection += " AND (subject like '%"
                        + keyword + "%')";
                break;
            case 2:
                selection += " AND (mailFrom like '%"
                        + keyword + "%')";
                break;
            case 3:
                selection += " AND (mailTo like '%"
                        + keyword + "%')";
                break;
            case 4:
                selection += " AND (bodySummary"
                        + " like '%" + keyword + "%')";
                break;
            default:
                break;
        }
        Cursor cursor = null;
        ArrayList<MailEntity> mailList = new ArrayList<MailEntity>();
        try {
            // Rows are sorted by time ascending and read from the last row backwards, so the
            // result is newest first. It is never null: a null cursor or an exception gives an
            // empty or partial list.
            cursor = context.getContentResolver().query(RcsContract.Mail.CONTENT_URI, null, selection, selectionArgs, "time");
            if (null == cursor)
                return mailList;
            if (cursor.moveToLast()) {
                do {
                    MailEntity item = new MailEntity();
                    // The uuid is set from the argument, which is null or empty when the search
                    // spanned all accounts.
                    item.setUuid(uuid);
                    int aDoc_id = cursor.getInt(cursor.getColumnIndex("mailLocalId"));
                    item.setMailLocalId(aDoc_id);

                    String aMailRemoteId = cursor.getString(cursor.getColumnIndex("mailRemoteId"));
                    if (aMailRemoteId != null && !aMailRemoteId.equals(""))
                        item.setMailRemoteId(aMailRemoteId);

                    item.setAttachment(getMailAttach(uuid, aMailRemoteId));

                    String aTextbody = cursor.getString(cursor.getColumnIndex("textbody"));
                    if (aTextbody != null && !aTextbody.equals(""))
                        item.setTextBody(aTextbody);

                    String aHtmlbody = cursor.getString(cursor.getColumnIndex("htmlbody"));
                    if (aHtmlbody != null && !aHtmlbody.equals(""))
                        item.setHtmlBody(aHtmlbody);

                    String BodySummary = cursor.getString(cursor.getColumnIndex("bodySummary"));
                    if (BodySummary != null && !BodySummary.equals(""))
                        item.setBodySummary(BodySummary);

                    String aCc = cursor.getString(cursor.getColumnIndex("cc"));
                    if (aCc != null && !aCc.equals(""))
                        item.setCc(aCc);
                    String aFrom = cursor.getString(cursor.getColumnIndex("mailFrom"));
                    if (aFrom != null && !aFrom.equals(""))
                        item.setFrom(aFrom);
                    String aMailMessageId = cursor.getString(cursor.getColumnIndex("mailMessageID"));
                    if (aMailMessageId != null && !aMailMessageId.equals(""))
                        item.setMailMessageId(aMailMessageId);
                    // state
                    item.setMailState(cursor.getInt(cursor.getColumnIndex("mailState")));
                    // title
                    String aSubject = cursor.getString(cursor.getColumnIndex("subject"));
                    if (aSubject != null && !aSubject.equals(""))
                        item.setSubject(aSubject);
                    // time,date
                    item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    String aTolist = cursor.getString(cursor.getColumnIndex("mailTo"));
                    if (aTolist != null && !aTolist.equals(""))
                        item.setTo(aTolist);

                    item.setMailType(cursor.getInt(cursor.getColumnIndex("mailType")));
                    item.setAttachmentFlag(cursor.getInt(cursor.getColumnIndex("attachflag")) == 0 ? false : true);
                    mailList.add(item);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            MyLogger.getLogger("").e("", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mailList;
    }
}
