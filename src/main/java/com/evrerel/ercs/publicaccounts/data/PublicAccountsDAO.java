/*
 * Contract for local storage of public-account data: account details and lists, menus, messages,
 * unread counts, notify flags and the conversation list. Methods are grouped as queries, updates,
 * deletes, inserts and conversation-list operations. DaoFactory.getPublicAccountsDAO supplies the
 * implementation.
 */
package com.evrerel.ercs.publicaccounts.data;

import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.util.List;

public interface PublicAccountsDAO {
    /*公共号的信息查询接口*/

    // 获取公共号Contact 详情信息
    PublicAccountsDetailEntity getPContactDetail(String paUuid);

    // 获取公共号的Contact列表
    List<PublicAccountsDetailEntity> getPContactList();

    // 获取公共账号menu菜单列表
    MenuInfoEntity getPMenuEntityList(String paUuid);

    // 获取公共号对应的通知信息
    List<CommonPMessage> getPMessageList(String paUuid, String msgUuid, boolean isNewer);

    // 获取公共号对应的未读信息数
    int getUnreadCount(String paUuid);

    // 是否接受公共号信息
    int getPNotify(String paUuid);

    /*公共号信息更新接口*/
    // 更新公共号Contact详情信息
    boolean updateOrInsertPContactDetail(PublicAccountsDetailEntity newContact);

    /**
     * Takes the same entity as updateOrInsertPContactDetail; the interface leaves the difference
     * between the two to the implementation.
     */
    boolean updatePContactDetail(PublicAccountsDetailEntity newContact);

    // 更新公共号menu菜单列表
    boolean updateOrInsertPMenuEntity(String paUuid, MenuInfoEntity menuInfo);

    // 根据push信息，更新或插入公共号信息
    boolean updateOrInsertConversation(CommonPMessage push);

    // 同步更新服务端的公共号列表
    boolean updatePContactList(List<PublicAccountsEntity> respList);

    // 更新通知信息
    void updateNotify(String paUuid, int notifyFlag);

    /*公共号数据删除接口*/
    // 删除本地公共号信息
    int deletePmessage(String paUuid, String msgUuid);

    // 删除本地公共号Contact 详情信息及menu菜单列表
    boolean deletePContactDetail(String paUuid);

    /*公共号数据插入接口*/
    // 插入新的用户发布的公共号消息
    boolean insertLocalPMessage(String paUuid, CommonPMessage newMsg);


  /* 以下是对公共号会话列表数据结构的操作 */

    List<PConversationContact> getPConversationContactsList();

    /**
     * The one-argument overload carries no read flag, so which state it sets depends on the
     * implementation.
     */
    boolean updateUnreadStatus(String paUuid);

    /**
     * Most update methods here return a boolean, while deletePmessage returns an int and
     * updateNotify returns nothing.
     */
    boolean updateUnreadStatus(String paUuid, boolean read);

    // 查询total_count
    int getTotalCount(String paUuid);

    // 更新会话中的最后一条消息
    boolean updatePConversation(int _id, CommonPMessage commonPMessage);

    // 查询会话所属_id
    int getPConversationId(String paUuid);
}
