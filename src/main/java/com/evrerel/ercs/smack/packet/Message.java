package com.evrerel.ercs.smack.packet;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * A message with the server's send time and its history id.
 */
public class Message extends org.jivesoftware.smack.packet.Message {

    /** when this client got the message */
    private final long received = System.currentTimeMillis();

    public Message() {
        super();
    }

    public Message(String to) {
        super(to);
    }

    public Message(String to, Type type) {
        super(to, type);
    }

    private Message(org.jivesoftware.smack.packet.Message m) {
        super();
        setPacketID(m.getPacketID());
        setTo(m.getTo());
        setFrom(m.getFrom());
        setError(m.getError());
        setType(m.getType());
        setThread(m.getThread());
        setLanguage(m.getLanguage());
        for (Subject s : m.getSubjects()) {
            addSubject(s.getLanguage(), s.getSubject());
        }
        for (Body b : m.getBodies()) {
            addBody(b.getLanguage(), b.getMessage());
        }
        addExtensions(m.getExtensions());
    }

    /** the packet as this class (the same object when it already is one) */
    public static Message of(Packet packet) {
        if (packet instanceof Message) {
            return (Message) packet;
        }
        return new Message((org.jivesoftware.smack.packet.Message) packet);
    }

    /**
     * Milliseconds since 1970 when the server took the message (its delay stamp, XEP-0203 or the
     * older jabber:x:delay), else when this client got it.
     */
    public long getTimeStamp() {
        DelayInformation delay = getExtension("delay", "urn:xmpp:delay");
        if (delay == null) {
            delay = getExtension("x", "jabber:x:delay");
        }
        return delay != null && delay.getStamp() != null ? delay.getStamp().getTime() : received;
    }

    /** Replaces the body (Smack's own setBody adds a second one beside a body the message has). */
    @Override
    public void setBody(String body) {
        for (Body old : new java.util.ArrayList<Body>(getBodies())) {
            removeBody(old);
        }
        super.setBody(body);
    }

    /** the id the history server knows the message by */
    public String getGuid() {
        return getPacketID();
    }
}
