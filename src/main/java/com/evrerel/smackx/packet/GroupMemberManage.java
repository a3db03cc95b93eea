/*
 * Carries a group membership action (exit, add or remove) as an x element. Its jid attribute names
 * the member and its type attribute holds one of the three type constants. toXML builds the
 * element, and the nested Provider reads the same two attributes back into a new instance.
 */
package com.evrerel.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 说明：用于群聊人员的管理（退群，增加群成员，剔除群成员）
 *
 */
public class GroupMemberManage implements PacketExtension {

    /** 命名空间 */
    public static final String NAMESPACE = "jabber:x:groupmembermanage";

    /** 根元素的Element名称 */
    public static final String ELEMENT_NAME = "x";

    /** 消息类型：退出群组 */
    public static final int TYPE_EXIT_GROUP = 0;
    /** 消息类型：增加群成员 */
    public static final int TYPE_ADD_MEMBER = 1;
    /** 消息类型：删除群成员 */
    public static final int TYPE_DELETE_MEMBER = 2;

    private String objectName;
    /**
     * -1 matches none of the type constants; the only constructor overwrites it.
     */
    private int type = -1;

    public GroupMemberManage(String objectName, int type) {
        this.objectName = objectName;
        this. type = type;
    }

    public int getType() {
        return type;
    }

    public String getObjectName() {
        return objectName;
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
        // The element is self-closing and the attribute values are inserted as given; for example,
        // jid a@b with type 1 gives an x element with jid="a@b" and type="1".
        buf.append("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" jid=\"")
                .append(objectName).append("\"").append(" type=\"")
                .append(type).append("\"/>");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String objectName = parser.getAttributeValue("", "jid");
            // A missing or non-numeric type attribute makes Integer.valueOf throw, so parsing
            // fails.
            int type = Integer.valueOf(parser.getAttributeValue("", "type"));
            // Steps one event past the start tag. For the self-closing form that toXML writes,
            // this lands on the element's end tag.
            parser.next();

            return new GroupMemberManage(objectName, type);
        }

    }
}
