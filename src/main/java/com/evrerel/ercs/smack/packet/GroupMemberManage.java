/*
 * Message extension for a group-membership action: a target jid and a type code for exit, add or
 * delete. toXML writes both as attributes of an empty x element, and the nested Provider reads
 * them back into a new instance.
 */
package com.evrerel.ercs.smack.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupMemberManage implements PacketExtension {
    public static final String NAMESPACE = "jabber:x:groupmembermanage";
    public static final String ELEMENT_NAME = "x";
    private String objectName;
    private int type = -1;
    public static final int TYPE_EXIT_GROUP = 0;
    public static final int TYPE_ADD_MEMBER = 1;
    public static final int TYPE_DELETE_MEMBER = 2;

    public GroupMemberManage(String objectName, int type) {
        super();
        this.objectName = objectName;
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public String getObjectName() {
        return this.objectName;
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
        // For ("a@b", 1) this produces an empty x element in this namespace with jid="a@b" and
        // type="1".
        buf.append("<x xmlns=\"").append(NAMESPACE).append("\" jid=\"").append(this.objectName).append("\"")
                .append(" type=\"").append(this.type)
                .append("\"/>");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Reads the jid and type attributes from the start tag. A missing or non-numeric type
            // makes Integer.valueOf throw NumberFormatException, which leaves parseExtension.
            String objectName = parser.getAttributeValue("", "jid");
            int type = Integer.valueOf(parser.getAttributeValue("", "type"));
            // Steps the parser past the start tag; for the empty element that reaches its end tag.
            parser.next();
            return new GroupMemberManage(objectName, type);
        }
    }

}
