package com.evrerel.ercs.mail.db;

import android.content.Context;
import android.text.TextUtils;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.config.MailConfigDO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 数据库接口操作
 */
public class MailProviderManager {

    /**
     * 对于号码间的分隔符
     **/
    public static String separator = ",";
    /**
     * Single shared instance, created in getInstance under the class lock.
     */
    private static MailProviderManager _instance;
    private MailResolver mailResolver;
    private Context con;

    private MailProviderManager() {

    }

    /**
     * 获取数据库管理单例
     *
     * @param con 关联上下文
     * @return 数据库管理单例
     */
    public static synchronized MailProviderManager getInstance(Context con) {
        // Only the first caller's Context is kept, and the resolver is built from it. A Context
        // passed on later calls is ignored.
        if (_instance == null) {
            _instance = new MailProviderManager();
            _instance.con = con;
            _instance.mailResolver = new MailResolver(_instance.con);
        }
        return _instance;
    }

    /**
     * 删除邮件帐号
     *
     * @param mailUUID 邮件唯一ID
     */
    public void deleteMailAccount(String mailUUID) {
        mailResolver.deleteMailAccount(mailUUID);
    }

    /**
     * 判断邮件帐号是否存在
     *
     * @param mailUUID 邮件唯一ID
     * @return true 存在
     */
    public boolean isMailAccountExist(String mailUUID) {
        return mailResolver.isMailAccountExist(mailUUID);
    }

    /**
     * 判断邮箱是否存在
     *
     * @param mailAddress 地址
     * @return true 存在
     */
    public boolean isMailAddressExist(String mailAddress) {
        // Null or empty addresses return false without querying the resolver.
        if (TextUtils.isEmpty(mailAddress)) {
            return false;
        }

        return mailResolver.isMailAddressExist(mailAddress);
    }

    /**
     * 判断邮件是否存在于数据库中
     *
     * @param mailUUID  the mail account's uuid
     * @param mailType  文件夹类型
     * @return true 存在
     */
    public boolean isMailExist(String mailUUID, int mailType) {
        return mailResolver.isMailExist(mailUUID, mailType);
    }

    /**
     * 判断有效范围内的邮件是否存在于数据库当中
     *
     * @param mailUUID   the mail account's uuid
     * @param mailType   邮件类型
     * @param offset     起始位
     * @param pageSize   数量
     * @return true 存在
     */
    public boolean isMailInGetMore(String mailUUID, int mailType,
                                   int offset, int pageSize) {
        return mailResolver.isMailInGetMore(mailUUID, mailType, offset,
                pageSize);
    }

    /**
     * 更新邮箱设置到数据库中
     *
     * @param setting 邮箱设置
     */
    public void updateMailAccount(MailConfigDO setting) {
        mailResolver.updateMailAccount(setting);
    }


    /**
     * 新增邮箱设置
     *
     * @param setting 邮箱设置
     */
    public void addMailAccount(MailConfigDO setting) {
        mailResolver.addMailAccount(setting);
    }


    /**
     * 新增邮件附件到数据库，已存在则不添加
     *
     * @param mailUUID
     * @param mailRemoteId 邮件服务端ID
     * @param attachments  附件
     */
    public void addMailAttach(String mailUUID, String mailRemoteId,
                              List<AttachEntity> attachments) {
        // The check is per mail, not per attachment. If the resolver already returns an attachment
        // for this mailUUID and mailRemoteId, the whole list is skipped.
        List<AttachEntity> att = mailResolver.getMailAttach(mailUUID, mailRemoteId);
        if (att == null)
            mailResolver.addMailAttach(mailUUID, mailRemoteId, attachments);
    }

    /**
     * 获取某个uuid邮箱的所有联系人
     *
     * @param mailUUID
     * @return 该uuid邮箱下的所有邮件地址
     */
    public HashSet<String> getMailAllAddress(String mailUUID) {
        // A null mailUUID gives null, not an empty set, so callers must check for null.
        if (mailUUID != null)
            return mailResolver.getMailAllAddress(mailUUID);
        else
            return null;
    }

    /**
     * 通过邮箱地址获取邮箱姓名
     *
     * @param mailUUID
     * @param address  邮件地址
     * @return 对应邮件名称
     */
    public String getNameByAddress(String mailUUID, String address) {
        // Returns null when either argument is null, without querying the resolver.
        if (mailUUID != null && address != null)
            return mailResolver.getNameByAddress(mailUUID, address);
        else
            return null;
    }

    /**
     * 添加联系人信息到数据库
     *
     * @param mailUUID
     * @param address  邮箱地址
     * @param name     邮箱名
     */
    public void addMailContact(String mailUUID, String address, String name) {
        mailResolver.addMailContact(mailUUID, address, name);
    }

    /**
     * 获取数据库中所有邮箱配置
     */
    public List<MailConfigDO> getAllMailAccount() {
        return mailResolver.getAllMailAccount();
    }

    /**
     * 未读邮件数计算
     *
     * @param mailUUID
     */
    public int getUnReadCount(String mailUUID) {
        return mailResolver.getUnReadCount(mailUUID);
    }

    /**
     * 通过邮件本地ID删除邮件
     *
     * @param localId .id
     */
    public void deleteMailByID(String mailUUID, String localId) {
        mailResolver.deleteMailByID(mailUUID, localId);
    }

    /**
     * 通过messageId删除邮件,一般用于发件箱
     * 与正常逻辑保持一致，emails 的remoteId；sendbox的mailMessageId
     *
     * @param messageID
     */
    public void deleteMailByMessageID(String mailUUID, String messageID) {
        mailResolver.deleteMailByMessageID(mailUUID, messageID);
    }


    /**
     * 删除邮件,用于接收邮箱
     *
     * @param messageID 数据库ID
     * @param Inboxtype 真正收件箱
     */
    public void deleteReceiveMail(String mailUUID, String messageID,
                                  int Inboxtype) {
        mailResolver.deleteReceiveMail(mailUUID, messageID, Inboxtype);
    }


    /**
     * 删除邮箱的所有邮件
     *
     * @param mailUUID 邮箱唯一ID
     */
    public void deleteAll(String mailUUID) {
        mailResolver.deleteAll(mailUUID);
    }


    /**
     * 更新邮件
     *
     * @param entity 邮件实例
     */
    public void updateMail(String mailUUID, MailEntity entity) {
        mailResolver.updateMail(mailUUID, entity);
    }

    /**
     * 收件箱所有邮件设置已读
     *
     * @param Mailbox
     */
    public void setAllMailRead(String mailUUID, int Mailbox) {
        mailResolver.setAllMailRead(mailUUID, Mailbox);
    }

    /**
     * 更新附件信息
     *
     * @param attachId 附件ID
     * @param attachment 新的附件信息
     */
    public void updateMailAttach(int attachId, AttachEntity attachment) {
        mailResolver.updateMailAttach(attachId, attachment);
    }

    /**
     * 根据id获取邮件,用于邮件正常流程
     *
     * @param mailUUID
     * @param id       根据id获取
     */
    public MailEntity getMailById(String mailUUID, String id) {
        return mailResolver.getMailById(mailUUID, id);
    }

    /**
     * 根据邮件服务端ID获取相应邮件,主要为草稿箱
     *
     * @param mailUUID
     * @param messageId 邮件服务端ID
     */
    public MailEntity getMailByMessageId(String mailUUID, String messageId) {
        return mailResolver.getMailByMessageId(mailUUID, messageId);
    }

    /**
     * 获取某个收件箱中的全部邮件ID
     *
     * @param mailUUID
     * @param mailType 邮件类型
     */
    public List<String> getMailIdByType(String mailUUID, int mailType) {
        return mailResolver.getMailIdByType(mailUUID, mailType);
    }

    /**
     * <br>功能简述:获取指定收件箱的所有MessageID备用
     *
     * @param mailType
     */
    public List<String> getReceivedMailIdByType(String mailUUID, int mailType) {
        return mailResolver.getReceivedMailIdByType(mailUUID, mailType);
    }


    /**
     * 获取某个收件箱中的全部邮件messageId,发件箱专用
     *
     * @param mailUUID
     * @param mailType 邮件类型
     */
    public List<String> getMailMessageIdByType(String mailUUID, int mailType) {
        return mailResolver.getMailMessageIdByType(mailUUID, mailType);
    }


    /**
     * 从数据库中获取数据,根据类型获取本地所有邮件
     *
     * @param boxType 查询的邮件类型
     */
    public List<MailEntity> getMailByType(String mailUUID, int boxType) {
        return mailResolver.getMailByType(mailUUID, boxType);
    }

    /**
     * 获取某一类邮件的部分内容
     *
     * @param boxType
     * @param offset
     * @param pageSize
     */
    public List<MailEntity> getMailbyType(String mailUUID, int boxType, int offset, int pageSize) {
        // offset and pageSize are handed to the resolver as is; no range check happens here.
        return mailResolver.getMailByType(mailUUID, boxType, offset, pageSize);
    }

    /**
     * 获取某一类邮件
     * 出于增量更新逻辑而提出，不建议正常下拉使用
     *
     * @param boxType
     * @param time     时间
     * @param pageSize 数量
     */
    public List<MailEntity> getRefreshMailbyType(String mailUUID, int boxType, long time, int pageSize) {
        // time is passed through unchanged. pageSize is a count of mails.
        return mailResolver.getRefreshMailByType(mailUUID, boxType, time, pageSize);
    }

    /**
     * 更新或者新增邮件
     *
     * @param entity 邮件实例
     */
    public void addMail(String mailUUID, MailEntity entity) {
        // The lookup is by remoteId, so it must be set before calling, for example by generateID.
        // A found record is updated in place; otherwise a new one is inserted.
        MailEntity tmpMail = mailResolver.getMailById(mailUUID, entity.getMailRemoteId());
        if (tmpMail != null) {
            mailResolver.updateMail(mailUUID, entity);
        } else {
            mailResolver.addMail(mailUUID, entity);
        }

    }

    /**
     * 搜索邮件
     *
     * @param key        搜索关键字
     * @param searchType 搜索的类型 比如主题
     * @param boxType    搜索的收件箱   如inbox
     * @return 搜索的记录
     */
    public ArrayList<MailEntity> searchMailByKey(String mailUUID, int boxType, int searchType, String key) {
        return mailResolver.searchMailByKey(mailUUID, boxType, searchType, key);
    }

    /**
     * <br>功能简述: 修改邮件的状态 比如未读状态和附件状态
     *
     * @param mailMessageId
     */
    public void updateMailState(String mailUUID, String mailMessageId, MailState mailState) {
        mailResolver.updateMailState(mailUUID, mailMessageId, mailState);
    }

    /**
     * <br>功能简述:通过messageid获取收件箱中的邮件
     *
     * @param MailID
     */
    public MailEntity getTaskMailByMessageId(String MailID) {
        // The account comes from the current profile's email rather than a parameter. No
        // resolvable account or an empty ID gives null.
        String mailUUID = MailConfigDO.getUUid(ProfileDO.getInstance()
                .email);
        if (TextUtils.isEmpty(mailUUID) || TextUtils.isEmpty(MailID)) {
            return null;
        }

        // Only the account's inbox is searched.
        int boxType = MailConfigDO.getInstance(mailUUID).getInboxIndex();

        // MailID may hold several message IDs joined by separator. They are tried in order and the
        // first hit wins, so "a,b" queries a, then b only if a is not found.
        String[] MessageIDs = MailID.split(separator);
        if (MessageIDs == null || MessageIDs.length == 0)
            return null;
        else {
            for (String s : MessageIDs) {
                MailEntity entity = mailResolver.getTaskMailByMessageId(mailUUID, s, boxType);
                if (entity != null)
                    return entity;
            }
        }

        return null;
    }


}
