/*
 * A popup list of sender addresses built on selectItemAdapter with the address row layout; num is
 * the highlighted index.
 */
package com.evrerel.ercs.mail.adapter;

import com.evrerel.ercs.R;

/**
 * 写邮件时选择发件邮箱的弹出框
 */
public class selectAddressAdapter extends selectItemAdapter {

	public selectAddressAdapter(String[] list, int num) {
		super(list, num, R.layout.mail_write_address_item, R.id.mail_write_address_item_txt);
	}
}
