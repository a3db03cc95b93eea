/*
 * Message extension that carries one integer count as the text of an x element in its namespace.
 * The nested Provider parses that text back into a new instance.
 */
package com.evrerel.ercs.smack.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class OffinePushPull implements PacketExtension {
    public static final String NAMESPACE = "cmcc:offline:pushpull:count";
    public static final String ELEMENT_NAME = "x";
    private int count;

    public OffinePushPull(int count) {
        super();
        this.count = count;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // A count of 5 serializes as an x element in this namespace whose text is 5.
        buf.append("<x xmlns=\"").append(NAMESPACE).append("\">").append(this.count).append("</x>");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // nextText reads the element's text and leaves the parser on its end tag. Empty or
            // non-numeric text makes Integer.valueOf throw NumberFormatException.
            String count = parser.nextText();
            return new OffinePushPull(Integer.valueOf(count));
        }
    }
}
