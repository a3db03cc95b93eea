/*
 * Callback for contact selection: selecting and deselecting by user ID each return a
 * SelectResultType, and refreshView asks the implementer to redraw.
 */
package com.evrerel.ercs.taskflow.util;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;

public interface SelectCallBack {
    /**
     * 当用户选中一个联系人的时候调用这个接口
     *
     * @param userId  联系人ID
     * @param contact 联系人信息
     */
    SelectResultType onSelected(String userId, ContactInfo contact);

    /**
     * 取消选中
     */
    SelectResultType onUndoSelected(String userId);


    void refreshView();

}
