package com.evrerel.ercs.mail.interf;

import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;

import java.util.List;

/**
 * Told about mails fetched for the list (type REFRESH or GETMORE) and about failed connects.
 */
public interface OnMailUpdateInterface {
	void showMail(List<MailEntity> list, int type);

	void doConnectError(int status, MailConfigDO mailConfig);
}
