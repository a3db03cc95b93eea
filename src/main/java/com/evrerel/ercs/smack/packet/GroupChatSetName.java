/*
 * Carries a group's new name as an XMPP extension: toXML writes it for sending, and Provider
 * rebuilds it from received XML. Both use the element x in the set-natural-name namespace.
 */
package com.evrerel.ercs.smack.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * New name of a group, sent to its members when the group is renamed:
 * &lt;x xmlns="set-natural-name"&gt;name&lt;/x&gt;.
 */
public class GroupChatSetName implements PacketExtension {
    public static final String NAMESPACE = "set-natural-name";
    public static final String ELEMENT_NAME = "x";
    private String groupName;

    public GroupChatSetName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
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
        // The name is XML-escaped, so a name like a<b goes out as a&lt;b and cannot break the
        // stanza.
        return "<x xmlns=\"" + NAMESPACE + "\">" + StringUtils.escapeForXML(groupName) + "</x>";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The parser stands on the opening x tag; nextText reads its text up to the closing
            // tag, with entities decoded back.
            return new GroupChatSetName(parser.nextText());
        }
    }
}
