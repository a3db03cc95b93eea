/*
 * Sends outgoing mail over SMTP through one shared instance that is also the JavaMail
 * authenticator, so each session reads the account name and password from the current
 * MailConfigDO. Callers get the instance with getInstance, which replaces the stored config on
 * every call. They may then add file attachments to a Multipart with addAttachment, and pass that
 * Multipart to doSend or doTaskSend. Both build a MimeMessage with sender, To and CC recipients,
 * subject and either a plain-text body or an HTML body with local file images embedded inline,
 * then send it and store the mail through MailProviderManager. doSend also appends the message to
 * the IMAP Sent folder and opens the login screen when authentication fails; a registered listener
 * is told the outcome.
 */
package com.evrerel.ercs.mail.handler;

import android.content.Intent;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.activity.MailLoginActivty;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.util.FileUtility;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extends Authenticator so that passing this object to Session.getInstance makes JavaMail call
 * getPasswordAuthentication, which reads whatever config is current at send time.
 */
public class SendHandler extends Authenticator {
    private MyLogger logger = MyLogger.getLogger(this.getClass().toString());
    /**
     * onSend gets true after a successful send and save, and false when a required field is empty
     * or a send ends in an exception (in doSend, authentication failure is handled without calling
     * it).
     */
    public interface OnSendListener {
        public void onSend(boolean suc);
    }

    /**
     * Replaced on every getInstance call, so later sends and the authenticator use the config of
     * the most recent caller.
     */
    private MailConfigDO mailConfig;
    /**
     * Filled by addAttachment with the path, name and size of each attached file, and cleared
     * after each successful send.
     */
    private List<AttachEntity> attachment = new ArrayList<AttachEntity>();
    /**
     * When true, setProperties adds mail.debug; when auth is true (the default), it adds
     * mail.smtp.auth.
     */
    private boolean debuggable = false;
    private boolean auth = true;

    /**
     * Created lazily under the class lock in getInstance and dropped by release.
     */
    private static SendHandler _instance;
    private SendHandler() {
        // Registers content handlers for text/html, text/xml, text/plain and message/rfc822 on the
        // default command map, so DataHandler can write the string and multipart contents set
        // below; without a handler for a MIME type, writing that content fails.
        MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the config is swapped even
     * when the instance exists, e.g. calls for account A then B return the same object, now
     * holding B's config.
     */
    public static synchronized SendHandler getInstance(MailConfigDO mailConfig) {
        if (_instance == null) {
            _instance = new SendHandler();
        }

        _instance.mailConfig = mailConfig;
        return _instance;
    }

    /**
     * Only one listener is held; setSendListener replaces the previous one.
     */
    private OnSendListener sendListener;

    /**
     * 发送邮件
     *
     * @param mail
     */
    public boolean doSend(String uuid, MailEntity mail, Multipart multipart) {
        // Ends true only when the message was sent and saved; empty required fields,
        // authentication failure or any other exception leave it false.
        boolean ret = true;
        try {
            Properties props = setProperties();
            // Only the recipient list is tested for null; the other fields are compared with the
            // empty string, and a null there throws and ends in the generic catch, returning
            // false.
            if (mailConfig.getMailAddress().equals("") ||
                mailConfig.getPassword().equals("") ||
                mail.getTo() == null ||
                mail.getFrom().equals("") ||
                mail.getSubject().equals("")) {
                ret = false;
            } else {
                // A new session is built for each send from properties derived from the current
                // config, with this object as the authenticator.
                Session session = Session.getInstance(props, this);
                MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(mail.getFromAddr()));

                // 初始化收件人
                String[] mailTo = MailEntity.getSplitAddresses(mail.getTo());
                // The array is sized to all split entries, so an empty entry leaves its slot null;
                // e.g. entries "a@x", "", "b@y" fill slots 0 and 2 only.
                InternetAddress[] addressTo = new InternetAddress[mailTo.length];
                for(int i = 0; i < mailTo.length; i++) {
                    if(!mailTo[i].equals("")) {
                        addressTo[i] = new InternetAddress(mailTo[i]);
                    }
                }
                msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);

                // 抄送
                if (mail.getCc() != null && !mail.getCc().equals("")) {
                    String[] mailCC = MailEntity.getSplitAddresses(mail.getCc());
                    if (mailCC != null && mailCC.length > 0) {
                        InternetAddress[] addressCC = new InternetAddress[mailCC.length];
                        for (int i = 0; i < mailCC.length; i++) {
                            if (!mailCC[i].equals("")) {
                                addressCC[i] = new InternetAddress(mailCC[i]);
                            }
                        }
                        msg.setRecipients(MimeMessage.RecipientType.CC, addressCC);
                    }
                }

                msg.setSubject(mail.getSubject());
                msg.setSentDate(new Date());

                // When both bodies are null no content is set, so the attachments already in
                // multipart are not added to the message.
                if(mail.getTextBody() != null || mail.getHtmlBody() != null) {
                    // A text-type mail becomes a single text/plain message; the multipart with any
                    // attachments is not used on this path.
                    if(mail.isTextType()) {
                        msg.setText(mail.getTextBody());
                    } else {
                        // 添加正文
                        String htmlBody = mail.getHtmlBody();
                        BodyPart body_text= new MimeBodyPart();
                        MimeMultipart relatedMultipart = new MimeMultipart();

                        // Jsoup is used only to find img tags; the src replacements below work on
                        // the raw HTML string.
                        Document dc = Jsoup.parse(htmlBody);
                        Elements imgs = dc.select("img");
                        for (int imgIndex = 0; imgIndex < imgs.size(); imgIndex++) {
                            Element img = imgs.get(imgIndex);
                            MimeBodyPart body_pic = new MimeBodyPart();
                            String src = img.attr("src");
                            // A src such as file:/sdcard/a.png becomes the path /sdcard/a.png; if
                            // that file exists it is attached with content ID pic<index>, and each
                            // occurrence of the src text in the body becomes cid:pic<index>, so
                            // the receiving client shows the inline part. The index counts every
                            // img tag, so IDs can skip numbers, e.g. pic0 and pic2 when the middle
                            // image has a web address.
                            if (src.contains("file")) {
                                String fileSrc = src.replace("file:", "");
                                File fTmp = new File(fileSrc);
                                if (fTmp.exists()) {
                                    DataHandler picDataHandler = new DataHandler(new FileDataSource(fTmp));
                                    body_pic.setDataHandler(picDataHandler);
                                    htmlBody = htmlBody.replace(src, "cid:" + "pic" + imgIndex);
                                    body_pic.setContentID("pic" + imgIndex);
                                    relatedMultipart.addBodyPart(body_pic);
                                }

                            }

                        }
                        BodyPart messageBodyPart = new MimeBodyPart();
                        // With no embedded image the HTML goes straight into the body part;
                        // otherwise the HTML part is appended after the images and the set is
                        // marked multipart/related before wrapping.
                        if (relatedMultipart.getCount() == 0) {
                            messageBodyPart.setContent(htmlBody, "text/html; charset=utf-8");
                        } else {
                            body_text.setContent(htmlBody, "text/html; charset=utf-8");
                            relatedMultipart.addBodyPart(body_text);
                            relatedMultipart.setSubType("related");

                            messageBodyPart.setContent(relatedMultipart);
                        }


                        // Inserted at index 0 so the body comes before the attachment parts added
                        // earlier by addAttachment.
                        multipart.addBodyPart(messageBodyPart, 0);
                        msg.setContent(multipart);
                    }
                }

                // Before sending, the Message-ID header is normally unset; Transport.send saves
                // the message, which assigns it, so the value stored below is the one actually
                // sent.
                logger.e("msg id: " + msg.getMessageID());
                Transport.send(msg);
                logger.e("msg id: " + msg.getMessageID());
                mail.setMailMessageId(msg.getMessageID());
                // On IMAP with a known Sent folder, the sent message is appended there. The remote
                // id is taken from getRemoteId, with the id returned by addMessages used when that
                // is null.
                if (!mailConfig.isPop3() && mailConfig.getSentIndex() != -1) {
                    String messageId = ReceiveHandler.getInstance(mailConfig.getUuid(), null).addMessages(mailConfig, msg, mailConfig.getSentIndex());
                    if (messageId != null) {
                        mail.setMailRemoteId(messageId);
                        String remoteId = ReceiveHandler.getInstance(mailConfig.getUuid(), null).getRemoteId(mailConfig, mailConfig.getSentIndex(), messageId);
                        if (remoteId != null) {
                            mail.setMailRemoteId(remoteId);
                        }

                    }
                }
                // The attachment list is cleared only on this success path.
                saveEntity(uuid,mail);
                attachment.clear();

                if (sendListener != null) {
                    sendListener.onSend(true);
                }
            }
            // At this point ret can only be false from the required-field check above.
            if (ret == false && sendListener != null) {
                sendListener.onSend(false);
            }

        } catch (AuthenticationFailedException e) {
            // Authentication failure opens the login screen for this account instead of calling
            // the listener.
            logger.e("", e);
            // ask the user to log in again
            Intent intent = new Intent(RCSApp.getInstance().getApplicationContext(), MailLoginActivty.class);
            intent.putExtra("address", mailConfig.getMailAddress());
            intent.putExtra("uuid", mailConfig.getUuid());
            // Needed because the activity is started from the application context rather than from
            // an Activity, which Android requires to start a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RCSApp.getInstance().getApplicationContext().startActivity(intent);
            ret = false;
        } catch (Exception e) {
            // Any other failure, including errors while building the message, writing it to the
            // Sent folder or saving it, reports false.
            if (sendListener != null) {
                sendListener.onSend(false);
            }
            MyLogger.getLogger(this.getClass().toString()).e("send mail failed! " + e.toString());
            logger.e("", e);
            ret = false;
        }
        return ret;
    }

    /**
     * Same message building and send as doSend, but returns the sent Message-ID, or null when a
     * required field is empty or any exception occurs; it writes nothing to the Sent folder, does
     * not open the login screen, and every exception is passed to the listener as false.
     */
    public String doTaskSend(String uuid, MailEntity mail, Multipart multipart) {
        String remoteId = null;
        try{
            Properties props = setProperties();
            if (mailConfig.getMailAddress().equals("") ||
                    mailConfig.getPassword().equals("") ||
                    mail.getTo() == null ||
                    mail.getFrom().equals("") ||
                    mail.getSubject().equals("")) {
                if (sendListener != null) {
                    sendListener.onSend(false);
                }
            } else {
                Session session = Session.getInstance(props, this);
                MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(mail.getFromAddr()));

                // 初始化收件人
                String[] mailTo = MailEntity.getSplitAddresses(mail.getTo());
                InternetAddress[] addressTo = new InternetAddress[mailTo.length];
                for(int i = 0; i < mailTo.length; i++) {
                    if(!mailTo[i].equals("")) {
                        addressTo[i] = new InternetAddress(mailTo[i]);
                    }
                }
                msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);

                // 抄送
                if (mail.getCc() != null && !mail.getCc().equals("")) {
                    String[] mailCC = MailEntity.getSplitAddresses(mail.getCc());
                    if (mailCC != null && mailCC.length > 0) {
                        InternetAddress[] addressCC = new InternetAddress[mailCC.length];
                        for (int i = 0; i < mailCC.length; i++) {
                            if (!mailCC[i].equals("")) {
                                addressCC[i] = new InternetAddress(mailCC[i]);
                            }
                        }
                        msg.setRecipients(MimeMessage.RecipientType.CC, addressCC);
                    }
                }

                msg.setSubject(mail.getSubject());
                msg.setSentDate(new Date());

                if(mail.getTextBody() != null || mail.getHtmlBody() != null) {
                    if(mail.isTextType()) {
                        msg.setText(mail.getTextBody());
                    } else {
                        // 添加正文
                        String htmlBody = mail.getHtmlBody();
                        BodyPart body_text= new MimeBodyPart();
                        MimeMultipart relatedMultipart = new MimeMultipart();

                        Document dc = Jsoup.parse(htmlBody);
                        Elements imgs = dc.select("img");
                        for (int imgIndex = 0; imgIndex < imgs.size(); imgIndex++) {
                            Element img = imgs.get(imgIndex);
                            MimeBodyPart body_pic = new MimeBodyPart();
                            String src = img.attr("src");
                            if (src.contains("file")) {
                                String fileSrc = src.replace("file:", "");
                                File fTmp = new File(fileSrc);
                                if (fTmp.exists()) {
                                    DataHandler picDataHandler = new DataHandler(new FileDataSource(fTmp));
                                    body_pic.setDataHandler(picDataHandler);
                                    htmlBody = htmlBody.replace(src, "cid:" + "pic" + imgIndex);
                                    body_pic.setContentID("pic" + imgIndex);
                                    relatedMultipart.addBodyPart(body_pic);
                                }

                            }

                        }
                        BodyPart messageBodyPart = new MimeBodyPart();
                        if (relatedMultipart.getCount() == 0) {
                            messageBodyPart.setContent(htmlBody, "text/html; charset=utf-8");
                        } else {
                            body_text.setContent(htmlBody, "text/html; charset=utf-8");
                            relatedMultipart.addBodyPart(body_text);
                            relatedMultipart.setSubType("related");

                            messageBodyPart.setContent(relatedMultipart);
                        }


                        multipart.addBodyPart(messageBodyPart, 0);
                        msg.setContent(multipart);
                    }
                }

                // Transport.send assigns the Message-ID during its save, so the id read next
                // matches the sent message.
                Transport.send(msg);
                mail.setMailMessageId(msg.getMessageID());
                saveEntity(uuid, mail);
                attachment.clear();

                if (sendListener != null) {
                    sendListener.onSend(true);
                }
                // The returned value is the Message-ID header, not a server-side id.
                remoteId = msg.getMessageID();
            }

        } catch (Exception e) {
            if (sendListener != null) {
                sendListener.onSend(false);
            }
        }
        return remoteId;
    }

    /**
     * Assigns a new local id with generateID when the mail has no remote id (null or empty), e.g.
     * when the Sent folder append in doSend did not set one.
     */
    private void saveEntity(String uuid,MailEntity mailEntity) {
        if(mailEntity.getMailRemoteId()==null||mailEntity.getMailRemoteId().equals("")) {
            mailEntity.generateID();
        }

        // Stores the Sent folder index as the mail type; doSend treats -1 as no known Sent folder,
        // and that value is stored as-is.
        mailEntity.setMailType(mailConfig.getSentIndex());
        MailProviderManager manager = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext());
        manager.addMail(uuid, mailEntity);
    }

    /**
     * Must be called before doSend or doTaskSend, since the body is inserted at index 0 ahead of
     * these parts; opening the input stream throws for a missing file before anything is added.
     */
    public void addAttachment(String filePath, Multipart multipart) throws Exception {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        DataSource source = new FileDataSource(filePath);
        messageBodyPart.setDataHandler(new DataHandler(source));
        String filename = FileUtility.getFileName(filePath);
        File fileTmp = new File(filePath);
        FileInputStream fis = new FileInputStream(fileTmp);
        try {
            // MimeUtility.encodeText encodes non-ASCII file names so they survive in the header.
            messageBodyPart.setFileName(MimeUtility.encodeText(filename));
            multipart.addBodyPart(messageBodyPart);
            AttachEntity atta = new AttachEntity();
            atta.setLocalPath(filePath);
            atta.setName(filename);
            // The stream is opened only to read its size; for a local file not yet read, available
            // gives its remaining length, i.e. the whole file.
            atta.setSize(fis.available());
            attachment.add(atta);
        } finally {
            fis.close();
        }
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        // Read at authentication time, so credentials follow the config held by the instance when
        // the send runs.
        return new PasswordAuthentication(mailConfig.getMailAddress(), mailConfig.getPassword());
    }

    private Properties setProperties() {
        // Builds a fresh Properties object from the current config on each send.
        Properties props = new Properties();
        props.put("mail.smtp.host", mailConfig.getSmtpHost());
        if(debuggable) {
            props.put("mail.debug", "true");
        }
        if (auth) {
            props.put("mail.smtp.auth", "true");
        }
        props.put("mail.smtp.port",mailConfig.getSmtpPort());
        // STARTTLS is set independently of the SSL flag below.
        if (mailConfig.isSmtpUseStarttls()) {
            props.put("mail.smtp.starttls.enable","true");
        }
        if(mailConfig.isSmtpUseSSL()){
            // Implicit TLS: the SSL socket factory is used on the configured port with no fallback
            // to a plain socket, and server identity checking is on for both smtp and smtps.
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.socketFactory.port", mailConfig.getSmtpPort());
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.put("mail.transport.protocol", "smtps");
            props.put("mail.smtps.ssl.checkserveridentity", "true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");
        }else{
            // Otherwise SSL is turned off explicitly, leaving a plain connection unless STARTTLS
            // was enabled above.
            props.put("mail.smtp.ssl.enable", "false");
        }

        return props;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public OnSendListener getSendListener() {
        return sendListener;
    }

    public void setSendListener(OnSendListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * Drops the listener and the instance; the next getInstance builds a new one and registers the
     * mailcap handlers again.
     */
    public static void release() {
        if(_instance!=null){
            if(_instance.sendListener!=null){
                _instance.sendListener = null;
            }
            _instance = null;
        }
    }
}
