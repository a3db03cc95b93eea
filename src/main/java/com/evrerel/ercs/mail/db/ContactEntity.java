/*
 * Holds a contact's mail address and display name. Equality and hash code depend only on the
 * address, so two contacts with the same address but different names are equal and land in the
 * same hash-set slot.
 */
package com.evrerel.ercs.mail.db;

/**
 * 联系人对象
 */
public class ContactEntity {

    private String mailAddress;//邮件地址
    private String mailName;//邮件姓名


    /**
     * Empty strings rather than null, so the getters and hashCode work on a default-built contact.
     */
    public ContactEntity() {
        mailAddress = "";
        mailName = "";//默认构造器
    }

    public ContactEntity(String mailAddr, String mailName) {
        mailAddress = mailAddr;
        this.mailName = mailName;
    }


    public String getMailName() {
        return mailName;
    }

    public void setName(String mailName) {
        this.mailName = mailName;
    }


    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddr) {
        mailAddress = mailAddr;
    }

    /**
     * 覆写contact的相等方法
     *
     * @return true 表明两个对应相同
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj == null)
            return false;

        if (this == obj) {
            ret = true;
        } else if (obj instanceof ContactEntity) {
            ContactEntity contact = (ContactEntity) obj;
            ret = contact.mailAddress.equals(this.mailAddress);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the address alone. A null address hashes to 0.
        return mailAddress == null ? 0 : mailAddress.hashCode();
    }

}
