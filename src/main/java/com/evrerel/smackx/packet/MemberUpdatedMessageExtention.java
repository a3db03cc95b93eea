/*
 * Describes a change to a group's membership: the kind of change, the group id and name, the
 * acting account, the ids added and the resulting member list. The type is fixed in the
 * constructor, and every other field is optional and set afterwards through its setter. toXML
 * writes the type first and then one child element for each non-null field. The nested Type enum
 * maps a serialized type name back to a constant.
 */
package com.evrerel.smackx.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 群组成员变更信息
 */
public class MemberUpdatedMessageExtention implements PacketExtension {

    /** 命名空间 */
    public static final String NAMESPACE = "jabber:x:MemberUpdatedMessageExtention";

    /** 根元素的Element名称 */
    public static final String ELEMENT_NAME = "x";

    /** groupId */
    public static final String GROUPID = "groupId";
    /** groupName */
    public static final String GROUPNAME = "groupName";
    /** type */
    public static final String MEMBER_UPDATED_TYPE = "member_updated_type";
    /** 操作者的账号 */
    public static final String OBJID = "objid";
    /** addIDs */
    public static final String ADDEDIDS = "addedIds";
    /** 群成员列表 */
    public static final String MEMBERS = "members";

    /** 群组Id */
    private String groupId;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** 群组名 */
    private String groupName;

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** 操作者的账号 */
    private String objId;

    public void setObjId(String objId) {
        this.objId = objId;
    }

    /** 操作类型（邀请成员/退群/踢人…..） */
    private Type type;

    public Type getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getObjId() {
        return objId;
    }

    /** 被添加进来的成员（一个或多个） */
    private ArrayList<String> addedIds;

    /**
     * Keeps the caller's list itself, so later changes to that list show up in toXML.
     */
    public void setAddedIds(ArrayList<String> addedIds) {
        this.addedIds = addedIds;
    }

    /** 调整后的剩余的群成员列表 */
    private ArrayList<String> members;

    public ArrayList<String> getAddedIds() {
        return addedIds;
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<String> members) {
        this.members = members;
    }

    /**
     * Only the type is required. Every other field stays null, and so absent from the XML, until
     * its setter is called.
     */
    public MemberUpdatedMessageExtention(Type type) {
        this.type = type;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\">");
        // The enum is written by its constant name, for example TYPE_KICKMEMBER, which
        // Type.fromString turns back into the constant.
        buf.append("<" + MEMBER_UPDATED_TYPE + ">" + this.type + "</" + MEMBER_UPDATED_TYPE + ">");

        // Each optional field is written only when non-null, in the fixed order groupId,
        // groupName, objId, addedIds, members.
        if (groupId != null) {
            buf.append("<" + GROUPID + ">" + this.groupId + "</" + GROUPID + ">");
        }
        if (groupName != null) {
            buf.append("<" + GROUPNAME + ">" + StringUtils.escapeForXML(this.groupName) + "</"
                    + GROUPNAME + ">");
        }
        if (objId != null) {
            buf.append("<" + OBJID + ">" + this.objId + "</" + OBJID + ">");
        }
        // Ids are joined with semicolons and the trailing one is removed, so [a, b] gives a;b. An
        // empty list still yields an empty addedIds element, while a null list yields none.
        if (addedIds != null) {
            StringBuilder sb = new StringBuilder();
            for (String str : addedIds) {
                sb.append(str);
                sb.append(";");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            buf.append("<" + ADDEDIDS + ">" + sb.toString() + "</" + ADDEDIDS + ">");
        }
        // Members are joined the same way as addedIds, so a single member x gives just x with no
        // separator.
        if (members != null) {
            StringBuilder sb = new StringBuilder();
            for (String str : members) {
                sb.append(str);
                sb.append(";");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);//会有一个多余和;号
            }
            buf.append("<" + MEMBERS + ">" + sb.toString() + "</" + MEMBERS + ">");
        }

        buf.append("</" + ELEMENT_NAME + ">");

        return buf.toString();
    }

    public static enum Type {
        TYPE_CREATEGROUP, // 创建群组
        TYPE_KICKMEMBER, // 踢人
        TYPE_ADDMEMBER, // 添加成员
        TYPE_EXITGROUP, // 退群
        TYPE_OTHER;// 其他

        /**
         * Any name that matches no constant, including null, makes valueOf throw, and the name
         * maps to TYPE_OTHER instead of failing.
         */
        public static Type fromString(String name) {
            Type type;
            try {
                type = valueOf(name);

            } catch (Exception ex) {
                type = TYPE_OTHER;
            }
            return type;
        }
    }
}
