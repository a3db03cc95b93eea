/*
 * Interface for a receiver given an account UUID string and a list of MailEntity objects.
 */
package com.evrerel.ercs.mail.interf;

import com.evrerel.ercs.mail.db.MailEntity;

import java.util.List;

public interface OnReceivedMailInterface {
	void SaveMail(String szAccountUUID, List<MailEntity> list);
}
