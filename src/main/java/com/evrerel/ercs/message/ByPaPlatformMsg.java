/*
 * Builds the parts of a platform message: the receiver list, a server ID and an XmlBody that
 * renders the msg_content XML. Static helpers turn group events into display text. Receivers are
 * held as one string, with addresses separated by ";" and optionally suffixed with "@" and the
 * XMPP service name. The text helpers strip the service name from each address and look the
 * account up in contacts, falling back to the bare account.
 */
package com.evrerel.ercs.message;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONObject;

/**
 * ByPaPlatformMsg 仅用于创建消息信息
 */
public class ByPaPlatformMsg {

    /**
     * Event codes accepted by buildInviteOrQuitViewText; any other value yields an empty string.
     */
    public static final int MSG_MULTI_SEND = 1; //群发信息
    public static final int MSG_INVITE = 2; //群成员邀请
    public static final int MSG_QUIT_GROUP = 3; //群成员退群
    public static final int MSG_CREATE_GROUP = 4; //创建群
    public static final int MSG_REMOVE_MEMBER = 5; //  管理员踢出成员
    public static final int MSG_RENAME_GROUP = 6; //  管理员修改群名称

    public static final String CONTENT_XML = "contentxml";
    public static final String SERVER_ID = "serverid";
    public static final String RECEIVERS = "receivers";
    public static final String MSG_TYPE = "msg_type";
    public static final String SENDER_ID = "sender_id";
    public static final String ROOM_INFO = "room_info";
    public static final String ROOM_NAME = "room_name";
    public static final String EXTPARAM = "extparam";
    public static final String MSG_CONTENT = "msg_content";
    public static final String SHOW_MESSAGE = "show_message";
    public static final String KICK_ID = "kick_id";
    public static final String MSG_CONTENT_XMLNS = "msg_content_xmlns";

    private XmlBody body;

    /**
     * 群发消息ID
     */
    private String serverId;

    public void setServerId(String serverid) {
        this.serverId = serverid;
    }

    public String getServerId() {
        return this.serverId;
    }

    /**
     * 该消息的接受者ID列表,用；隔开
     */
    private String receivers;

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public void setReceivers(String[] receiverAddresses, boolean needServiceName) {
        receivers = buildReceiversAddresses(receiverAddresses, needServiceName);
    }

    /**
     * Joins addresses with ";" and appends "@" plus the service name to each one when
     * needServiceName is set; null or empty input gives null.
     */
    public static String buildReceiversAddresses(String[] addresses, boolean needServiceName){
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        String serviceName = XMPPLoginConfig.getInstance().getXmppServiceName();
        String result = "";
        int i;
        // Only elements before the last are checked: null or empty ones there are skipped, while
        // the last is always appended and gets no trailing ";". For example ["a", "", "b"] with
        // service name s gives "a@s;b@s", and with needServiceName false gives "a;b".
        for (i = 0; i < addresses.length - 1; i++) {
            if (addresses[i] != null && !addresses[i].isEmpty()) {
                result = result + addresses[i] + (needServiceName ? "@" + serviceName+ ";" : ";");
            }
        }
        result += addresses[i] + (needServiceName ? "@" + serviceName : "") ;
        return result;
    }

    /**
     * 获取群发消息url
     */
    public static String getPaSendMsgUrl() {

        return "";
    }
    public String getReceivers() {
        return this.receivers;
    }
    /**
     * The body must already be set through the constructor or setXmlBody, since this reads it
     * directly.
     */
    public String getContentXml(){
        return   body.getXmlBody();
    }
    public void setXmlBody(XmlBody body){
        this.body = body;
    }
    public XmlBody getXmlBody(){
        return body;
    }

    /**
     * Builds the notice text for a group event: subject is the acting account, object the
     * ";"-separated receivers, and qInfo supplies the removed member or the new group name. When
     * isAddInMyView is set, the actor is shown as "你" for invite and create events. Invite and
     * create iterate the receivers, so object must not be null for them.
     */
    public static String buildInviteOrQuitViewText(String subject, MessageService.QuitGroupInfo qInfo, String object, int type,boolean isAddInMyView){
        String resultString = "";
        String[] receivers = null;
        if(object != null){
            receivers = object.split(";");
        }
        switch (type){
            case MSG_INVITE:
                resultString += isAddInMyView ? "你" : ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(subject));
                resultString+="邀请";
                int index = 0;
                // Names are joined with "、"; for example subject a@s, object "b@s;c@s", no
                // matching contacts and isAddInMyView false give "a邀请b、c加入群聊".
                for (String receiver : receivers) {
                    if(index==0){
                        resultString+= ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(receiver));
                    }else{
                        resultString+= "、" +ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(receiver));
                    }
                    index++;
                }
                resultString += "加入群聊";
                break;
            case MSG_QUIT_GROUP:
                resultString += ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(subject))+"退出了群聊";
                break;
            case MSG_CREATE_GROUP:
                resultString += isAddInMyView ? "你" :ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(subject));
                // The list starts with the own profile name, so every receiver, the first
                // included, is prefixed with "、"; both branches below append the same text.
                resultString += "创建群，成员包括" + ProfileDO.getInstance().name;
                int tindex = 0 ;
                for (String receiver : receivers) {
                    if(tindex==0){
                        resultString += "、" +ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(receiver));
                    }else{
                        resultString += "、" +ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(receiver));
                    }
                    tindex++;
                }
                break;
            case MSG_REMOVE_MEMBER:
                // Removal reads qInfo.mTele instead of subject, and rename reads qInfo.mGroupName,
                // so qInfo must be non-null for these two types.
                resultString += ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(qInfo.mTele)) + "被管理员踢出了群聊";
                break;
            case MSG_RENAME_GROUP:
                resultString += "管理员"+ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(subject))
                        + "修改了群名称：" + qInfo.mGroupName;
                break;
        }
        return resultString;
    }

    public static String[] membersToMemberArray(String members) {
        return members != null ? members.split(";") : null;
    }

    /**
     * Keeps everything before the first '@', so "b@s" gives "b"; input must not be null.
     */
    public static String removeServiceName(String input) {
        if (input.contains("@")) {
            return input.substring(0, input.indexOf('@'));
        }
        return input;
    }

    public static String getNameByPhone(String phone) {
        ContactInfo info = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByPhone(phone);
        if (info != null) {
            return info.name;
        }

        return phone;
    }

    /**
     * Returns the contact's name when the account is in contacts; otherwise it returns the part
     * before the first underscore, so "123_x" gives "123", or the account unchanged if there is no
     * underscore.
     */
    public static String getNameByImacct(String imacct) {
        ContactInfo info = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByImacct(imacct);
        if (info != null) {
            return info.name;
        }else{
           if(imacct.contains("_")){
               return  imacct.split("_")[0];
           }
        }

        return imacct;
    }
    
    public ByPaPlatformMsg() {
    }

    public ByPaPlatformMsg(XmlBody body) {
        this.body = body;

    }

    /**
     * Fields of the msg_content document; kickId is set only by the six-argument constructor or
     * setKickId and is left out of the XML while null.
     */
    public static class XmlBody {
        private String mediaType;
        private String createTime;
        private String text;
        private String smsDigest;
        private String extparams;
        private String kickId;


        public XmlBody(String mediaType, String createTime, String text, String smsdigest,String extparams) {
            this.mediaType = mediaType;
            this.createTime = createTime;
            this.text = text;
            this.smsDigest = smsdigest;
            this.extparams = extparams;
        }
        /**
         * The JSONObject overloads store its string form at construction, so later changes to that
         * object do not reach the body.
         */
        public XmlBody(String mediaType, String createTime, String text, String smsdigest,JSONObject jsonObject) {
            this.mediaType = mediaType;
            this.createTime = createTime;
            this.text = text;
            this.smsDigest = smsdigest;
            this.extparams = jsonObject.toString();
        }
        public XmlBody(String mediaType, String createTime, String text,String kickId, String smsdigest,JSONObject jsonObject) {
            this.mediaType = mediaType;
            this.createTime = createTime;
            this.text = text;
            this.kickId = kickId;
            this.smsDigest = smsdigest;
            this.extparams = jsonObject.toString();
        }
        public String getKickId() {
            return kickId;
        }

        public void setKickId(String kickId) {
            this.kickId = kickId;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getMediaType() {
            return this.mediaType;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getCreateTime() {
            return this.createTime;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        public void setSmsDigest(String smsDigest) {
            this.smsDigest = smsDigest;
        }

        public String getSmsDigest() {
            return this.smsDigest;
        }

        public void setExtParas(JSONObject  jsonObject) {
            this.extparams = jsonObject.toString();
        }

        public String getExtParams() {
            return this.extparams;
        }
        /**
         * Writes an XML declaration, opens msg_content as raw text and closes it with
         * closeElement; kick_id comes first when present, and the other five elements follow in a
         * fixed order.
         */
        public String getXmlBody(){
            XmlStringBuilder builder = new XmlStringBuilder();
            builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            builder.append("<msg_content>");
            if(this.kickId != null){
                builder.element("kick_id",this.kickId);
            }
            builder.element("media_type", this.mediaType);
            builder.element("create_time", this.createTime);
            builder.element("text", this.text);
            builder.element("sms_digest", this.smsDigest);
            builder.element("extparam", this.extparams);
            builder.closeElement("msg_content");
            return builder.toString();
        }
    }
}
