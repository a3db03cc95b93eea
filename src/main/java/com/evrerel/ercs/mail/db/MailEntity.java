/*
 * Holds one mail in memory: local, remote and message IDs, header strings, text and HTML bodies, a
 * time, attachments and an optional MimeMessage. Static helpers split "Name <addr>" recipient
 * strings, joined by MailProviderManager.separator, into parallel address and name arrays.
 * compareMail checks whether the editable content matches another mail, or, when given null,
 * whether this one is blank. equals identifies a mail by remoteId alone.
 */
package com.evrerel.ercs.mail.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

/**
 * 邮件实体，为信件的内存化
 */
public class MailEntity {


    /**
     * 邮件UUID
     **/
    private String uuid = "";
    /**
     * 需要用数据库表中的自增型id（Integer）
     **/
    private int localId;
    /**
     * 本地邮件网络邮件ID，用于绑定用服务器邮件ID(MessageID)
     **/
    private String remoteId = "";
    /**
     * 发件箱网络邮件ID，用于绑定用MessageID
     **/
    private String mailMessageId = "";
    private int mailType;
    private int mailState;
    private String from = "";
    private String to = "";
    private String cc = "";
    private String subject = "";
    private String textBody = "";
    private String htmlBody = "";
    private String bodySummary = "";
    private long time;
    /**
     * Pattern used by getTimeFormat when the caller passes null.
     */
    private String dateformat = "HH:mm";
    private boolean textType;

    private boolean attachmentFlag;
    private List<AttachEntity> attachment;

    /**
     * Neither mm nor mailMessageId is carried over by deepMailCopy.
     */
    private MimeMessage mm;

    /**
     * 生成邮件ID
     **/
    public void generateID() {
        UUID id = UUID.randomUUID();
        // The random value goes into remoteId, not uuid, and equals compares remoteId. Each call
        // therefore gives this mail a new identity.
        this.remoteId = id.toString();
    }


    public int getMailType() {
        return mailType;
    }

    /**
     * 设置邮件所属文件夹
     **/
    public void setMailType(int mailType) {
        this.mailType = mailType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<AttachEntity> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<AttachEntity> attachment) {
        this.attachment = attachment;
    }

    public int getMailLocalId() {
        return localId;
    }

    public void setMailLocalId(int id) {
        this.localId = id;
    }

    /**
     * 获取邮件远程ID
     **/
    public String getMailRemoteId() {
        return remoteId;
    }

    public void setMailRemoteId(String id) {
        this.remoteId = id;
    }

    public long getTime() {
        return time;
    }

    public String getTimeFormat(String dateFormatstr) {
        // time is read as epoch milliseconds. A time of 0 or less returns null instead of a
        // formatted string.
        if (time > 0) {
            SimpleDateFormat format = null;
            if (dateFormatstr != null) {
                // Builds a new formatter on each call, for example "yyyy-MM-dd" gives the date
                // only.
                format = new SimpleDateFormat(dateFormatstr);
            } else {
                format = new SimpleDateFormat(dateformat);
            }
            return format.format(time);
        } else {
            return null;
        }
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * 获取邮件发件人联系方式
     **/
    public String getFrom() {
        return from;
    }

    /**
     * 转换名称与地址所用
     **/
    private static String splitString(String str, int type) {
        if (str != null) {
            int pre = str.lastIndexOf("<");
            if (pre < 0) {
                return "";
            } else if (0 == type && pre > 0) {
                return str.substring(0, pre);
            } else {
                return str.substring(pre + 1, str.length() - 1);
            }
        } else {
            return null;
        }
    }

    /**
     * <br>功能简述:获取发件人地址
     */
    public String getFromAddr() {
        return splitString(from, 1);
    }

    /**
     * <br>功能简述:获取联系人名称
     */
    public String getFromName() {
        return splitString(from, 0);
    }

    /**
     * 由联系人转换成地址组
     *
     * @return 返回原始地址group
     */
    public static String[] getSplitAddresses(String name) {
        String[] retNames = null;
        if (name != null && !name.equals("")) {
            // split treats separator as a regex. "A <a@x>,B <b@y>" gives two entries. Null or ""
            // input returns null, and a string of separators only returns an empty array.
            retNames = name.split(MailProviderManager.separator);
            if (retNames == null || retNames.length == 0)
                return null;
            else {
                for (int i = 0; i < retNames.length; i++) {
                    retNames[i] = splitString(retNames[i], 1);
                    if (retNames[i] == null)
                        retNames[i] = "";
                }
            }
        }
        return retNames;
    }

    /**
     * 由联系人转换成联系人名称组
     *
     * @return 返回原地址重命名group
     */
    public static String[] getSplitNames(String name) {
        String[] retNames = null;
        if (name != null && !name.equals("")) {
            retNames = name.split(MailProviderManager.separator);
            if (retNames == null || retNames.length == 0)
                return null;
            else {
                String[] addresses = getSplitAddresses(name);
                for (int i = 0; i < retNames.length; i++) {
                    retNames[i] = splitString(retNames[i], 0);
                    if (retNames[i] == null || retNames[i].equals(""))
                        retNames[i] = addresses[i];
                }
            }
        }
        return retNames;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public int getMailState() {
        return mailState;
    }

    public void setMailState(int mailState) {
        this.mailState = mailState;
    }

    public String getBodySummary() {
        return bodySummary;
    }

    public void setBodySummary(String bodySummary) {
        this.bodySummary = bodySummary;
    }

    public boolean isAttachmentFlag() {
        return attachmentFlag;
    }

    public void setAttachmentFlag(boolean attachmentFlag) {
        this.attachmentFlag = attachmentFlag;
    }

    public boolean isTextType() {
        return textType;
    }

    public void setTextType(boolean textType) {
        this.textType = textType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMailMessageId() {
        return mailMessageId;
    }

    public void setMailMessageId(String mailMessageId) {
        this.mailMessageId = mailMessageId;
    }

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public MimeMessage getMm() {
        return mm;
    }

    public void setMm(MimeMessage mm) {
        this.mm = mm;
    }


    /**
     * <p>功能简述:根据内容深度复制邮件实体</p>
     * @return MailEntity 返回生成的新邮件
     */
    public MailEntity deepMailCopy() {
        MailEntity newMail = new MailEntity();
        newMail.uuid = this.uuid;
        newMail.localId = this.localId;
        newMail.remoteId = this.remoteId;
        newMail.mailType = this.mailType;
        newMail.mailState = this.mailState;
        newMail.from = this.from;
        newMail.to = this.to;
        newMail.cc = this.cc;
        newMail.subject = this.subject;
        newMail.textBody = this.textBody;
        newMail.htmlBody = this.htmlBody;
        newMail.bodySummary = this.bodySummary;
        newMail.time = this.time;
        newMail.textType = this.textType;
        if (this.attachment != null)
            newMail.attachment = new ArrayList<AttachEntity>(this.attachment);
        newMail.attachmentFlag = this.attachmentFlag;
        return newMail;
    }

    private boolean isEmpty(String empty) {
        // "Blank" means: no to or cc; subject null or the "(无主题)" placeholder (an empty "" subject
        // does not count); body null or equal to the caller's empty text; and no attachments. from
        // and htmlBody are not checked.
        return (to == null || to.equals(""))
                && (cc == null || cc.equals(""))
                && (subject == null || subject.equals("(无主题)"))
                && (textBody == null || textBody.equals(empty))
                && (attachment == null || attachment.size() <= 0);
    }

    /**
     * Treats null and "" as equal, otherwise uses String.equals. (null, "") and ("", null) are
     * true, while ("a", null) is false.
     */
    public boolean compareString(String strA, String strB) {
        boolean ret = false;
        if (strA == null) {
            if (strB == null || strB.equals(""))
                ret = true;
        } else {
            if (strB == null) {
                if (strA == null || strA.equals(""))
                    ret = true;
            } else
                ret = strA.equals(strB);
        }
        return ret;
    }

    /**
     * A null list equals an empty one. Otherwise the lists must have the same size and equal
     * elements in the same order, so [x, y] versus [y, x] is false.
     */
    private boolean compareObject(List<AttachEntity> lstrA, List<AttachEntity> lstrB) {
        boolean ret = false;
        if (lstrA == null) {
            if (lstrB == null || lstrB.size() == 0)
                ret = true;
        } else {
            if (lstrB == null) {
                if (lstrA == null || lstrA.size() == 0)
                    ret = true;
            } else {
                if (lstrA.size() == lstrB.size()) {
                    for (int i = 0; i < lstrA.size(); i++) {
                        if (!lstrA.get(i).equals(lstrB.get(i)))
                            return false;
                    }
                    return true;
                }
            }
        }
        return ret;
    }

    public boolean compareMail(MailEntity mail, String empty) {
        boolean ret = false;
        // With no other mail, the result says whether this mail is blank, judged against the
        // caller's empty-body text.
        if (mail == null)
            ret = isEmpty(empty);
        else {

            // Only to, cc, subject, both bodies and attachments are compared. Sender, time, IDs
            // and state are ignored.
            if (compareString(this.to, mail.to) &&
                    compareString(this.cc, mail.cc) &&
                    compareString(this.subject, mail.subject) &&
                    compareString(this.textBody, mail.textBody) &&
                    compareString(this.htmlBody, mail.htmlBody) &&
                    compareObject(this.attachment, mail.attachment))
                ret = true;
        }
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj == null)
            return false;

        if (this == obj) {
            ret = true;
        } else if (obj instanceof MailEntity) {
            MailEntity mail = (MailEntity) obj;
            // Identity is remoteId alone, so two entities from different folders with the same
            // remoteId are equal.
            ret = mail.remoteId.equals(this.remoteId);
        }
        return ret;
    }

}
