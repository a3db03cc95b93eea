/*
 * Builds an outgoing Smack XMPP Message for a public account, with a custom "x" extension in the
 * pubacct namespace that carries the media type, creation time, text and account uuid. The
 * extension writes its XML inside toXML, so create_time is taken when the message is serialized,
 * not when it is built. The debug log at the end already calls toXML once, so the logged time and
 * the time in the packet that is sent can differ.
 */
package com.evrerel.ercs.publicaccounts;

import com.evrerel.ercs.util.MyLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class PublicMsgUtil {
  public static Message buildPublicMessage(String from, String to, final int mediaType, final String txt, final String paUId) {
    Message message = new Message();
    message.setFrom(from);
    message.setTo(to);

    message.addExtension(new PacketExtension() {

      @Override
      public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder();
        // The opening tag is written as a raw string, so it must stay in step with getNamespace,
        // getElementName and the closeElement("x") at the end.
        builder.append("<x xmlns='http://jabber.org/protocol/pubacct'>");
        builder.append("<msg_content>");
        builder.element("media_type", String.valueOf(mediaType));
        // Uses the 24-hour clock in the device's default time zone, so 2:05:09 in the afternoon
        // becomes 14:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String updateTime = sdf.format(new Date(System.currentTimeMillis()));
        builder.element("create_time", updateTime);
        builder.element("text", txt);
        builder.element("pa_uuid", paUId);
        builder.closeElement("msg_content");
        builder.closeElement("x");
        return builder.toString();
      }

      @Override
      public String getNamespace() {
        return "http://jabber.org/protocol/pubacct";
      }

      @Override
      public String getElementName() {
        return "x";
      }

    });

    MyLogger.getLogger("public account").d("sent to public account message:"
        + message.toXML());
    return message;
  }
}
