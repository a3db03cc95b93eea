/*
 * Single-method callback that hands a finished contact search its result list.
 */
package com.evrerel.ercs.contact;

import java.util.List;

/**
 * 通讯录搜索结果回调（在 UI 线程调用）
 */
public interface ContactsQueryListener {

	void queryFinished(List<ContactInfo> list);
}
