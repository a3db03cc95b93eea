/*
 * Holds one attachment row, with string fields starting as empty rather than null. Two entities
 * are equal when size, name and local path all match, whatever their id, uuid or mail id, so the
 * same file attached to two mails compares equal.
 */
package com.evrerel.ercs.mail.db;

/**
 * 附件实体，对应mail_attach表的一行
 */
public class AttachEntity {

    private int id;
    private String uuid = "";
    private String mailId = "";
    private String name = "";
    private String localPath = "";
    private int size;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttachEntity)) {
            return false;
        }
        AttachEntity a = (AttachEntity) o;
        return size == a.size && same(name, a.name) && same(localPath, a.localPath);
    }

    @Override
    public int hashCode() {
        // Hashes only name and size, which are both part of equals, so equal entities get equal
        // hashes: name "a.txt" with size 10 gives "a.txt".hashCode() * 31 + 10.
        return (name == null ? 0 : name.hashCode()) * 31 + size;
    }

    /**
     * Null-tolerant comparison: two nulls count as the same, and a null never equals a non-null.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
