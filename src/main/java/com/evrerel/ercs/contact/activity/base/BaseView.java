/*
 * Enums choosing which status display BaseActivity.setViewType drives and which state it shows.
 */
package com.evrerel.ercs.contact.activity.base;

public class BaseView {
    /**
     * 枚举功能说明 : 视图类型
     */
    public enum ViewType {
        BASE, LOAD_MORE, OPERATE_RESULT
    }

    /**
     * 枚举功能说明 : 需要显示的基础view类型
     */
    public enum ViewFlag {
        LOADING, TRY, NONE
    }
}
