/*
 * Runs the mail-writing screen. It fills the form from the launching intent (new mail, address
 * suggestion, saved draft, reply, reply all or forward) and shows recipients as chips in two wrap
 * layouts. Each wrap layout is kept in step with an insertion-ordered address map. Attachments
 * come back from other activities. On send, generateSendMail checks the form and builds a
 * MailEntity, and sendMail posts a SendThread to a background HandlerThread; that thread sends the
 * mail, updates the original mail's state and stores a failed mail as a draft. On leaving,
 * generateDraftMail snapshots the form and compares it with the baseline from bindData. A changed
 * form is saved by saveMail, and finish() clears isSave so that onDestroy saves only when the
 * activity is destroyed without finishing.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.MailNotification;
import com.evrerel.ercs.mail.adapter.WriteMailAttachAdapter;
import com.evrerel.ercs.mail.adapter.selectAddressAdapter;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.mail.handler.SendHandler;
import com.evrerel.ercs.mail.view.WrapLinearLayout;
import com.evrerel.ercs.util.FileUtility;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jsoup.Jsoup;

/**
 * Keeps all form state on the activity itself; the address maps, chip views, attachment adapter
 * and baseline mail are shared by UI callbacks, dialog buttons and the worker threads started from
 * saveMail and sendMail.
 */
public class WriteMailActivity extends Activity {

    private RelativeLayout mainArea;
    private LinearLayout writeLayout;
    private TextView addressTxt;
    /**
     * Drop-down listing the configured account addresses; choosing a row calls changeMailAddress
     * to switch the sending account and then dismisses the popup.
     */
    private PopupWindow addrPopWindow;

    private ImageView toImg;
    private ImageView ccImg;
    private ImageView sendImg;

    /**
     * Each wrap layout holds one TextView chip per recipient followed by its input box as the last
     * child; AddEditText inserts before that last child, and formatAddressFromLayout and DelEdit
     * skip it.
     */
    private WrapLinearLayout toWrapLayout;
    private WrapLinearLayout ccWrapLayout;
    private AutoCompleteTextView receiveEdit;
    private AutoCompleteTextView ccEdit;

    private EditText subjectEdit;
    private EditText bodyEdit;

    private WebView bodyWebView;
    private LinearLayout attachArea;

    private TextView titleText;

    private RelativeLayout attachTitle;
    private ImageView attachArrow;
    private ListView attachListView;
    private WriteMailAttachAdapter attachAdapter;
    private selectAddressAdapter addrAdapter;

    private TextView attachTitleTipTxt;
    private TextView attachCountTxt;

    private ListView addressListView;

    private ScrollView scroll;

    /**
     * Map each recipient address to its shown name. Insertion order must match the chip order in
     * the matching wrap layout, because chips and entries are paired by index when formatting,
     * renaming and deleting; an address already present is never added twice.
     */
    private LinkedHashMap<String, String> toAddresses;
    private LinkedHashMap<String, String> ccAddresses;

    private MyLogger logger = MyLogger.getLogger(this.getClass()
            .toString());

    /**
     * Tags that choose which map and wrap layout an address call works on; addMailAddress ignores
     * any other value.
     */
    private final int ADDRESS_TO_TAG = 1;
    private final int ADDRESS_CC_TAG = 2;

    /**
     * Stored as the subject when the field is empty, and shown as an empty field again when a
     * draft is restored, so the user never edits this placeholder.
     */
    private final String DEFAULT_NO_SUBJECT = "(无主题)";

    /**
     * isAttachExpand tracks whether the attachment list is open; isText records whether the body
     * is plain text and turns false once earlier HTML or attachments are involved; isNoSubject is
     * set when the user confirms sending without a subject, so the next generateSendMail skips
     * that prompt.
     */
    private boolean isAttachExpand = true;
    private boolean isText = true;
    private boolean isNoSubject = false;
    /**
     * Running number of attachment rows: showAttachView adds to it, and the adapter's isRemoved
     * callback resets it to the adapter's new size.
     */
    private int attachCount = 0;

    /**
     * Rows for the auto-complete drop-downs, keyed by "email" and "name" as the SimpleAdapter
     * mappings in TextChangeListener expect.
     */
    private List<HashMap<String, String>> emailList;

    private MailConfigDO mailConfig;
    private String uuid;
    /**
     * Last chip that gained focus, set by textViewFocus and DelEdit; the delete key removes it
     * only while it is still focused.
     */
    private View touchView = null;
    private Handler mailSendHandler;
    /**
     * oldMail is the mail being replied to or forwarded, or the draft being edited. Together with
     * oldTextBody it forms the baseline that compareMail checks to decide whether the form has
     * changed.
     */
    private MailEntity oldMail;
    private String oldTextBody;
    /**
     * Id of the replied or forwarded mail from the "oldid" extra; SendThread sets it back to null
     * once it has updated the original's state.
     */
    private String oldMailId = null;
    /**
     * Loop counter for handleContact's batched walk over the selected contacts.
     */
    private int indexContact;
    /**
     * Static, so it is shared by every instance of the activity; saveMail's worker thread calls it
     * after appending a draft.
     */
    private static OnDraftListener sendListener = null;
    /**
     * Set in bindData for forward and reply modes so SendThread knows which state bit to set on
     * the original mail after a successful send; each is reset once it has been used.
     */
    private boolean forwardFlag = false;
    private boolean replyFlag = false;
    /**
     * Display names whose address failed Utility.checkEmail; formatAddressFromLayout only adds to
     * it, so sendMail clears it before each attempt.
     */
    private List<String> wrongMailList = null;
    /**
     * Mode from the "type" extra: -1 new, 1 reply, 2 reply all, 3 forward, 4 address suggestion, 5
     * draft, as handled in bindData.
     */
    private int type = -1;
    /**
     * While true, onDestroy stores a changed form as a draft; finish() clears it.
     */
    private boolean isSave = true;

    public static OnDraftListener getSendListener() {
        return sendListener;
    }

    public static void setSendListener(OnDraftListener osendListener) {
        WriteMailActivity.sendListener = osendListener;
    }

    /**
     * The address maps and wrongMailList are created before initWidget and bindData because
     * bindData can add recipients through addMailAddress, which writes to those maps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_write);
        Log.e("how", "this is create");
        logger.e("==============onCreate");

        // 初始化类变量
        toAddresses = new LinkedHashMap<String, String>(5);
        ccAddresses = new LinkedHashMap<String, String>(5);
        oldMail = null;
        wrongMailList = new ArrayList<String>();

        // 初始化控件
        initWidget();
        // 数据绑定
        bindData();

        ContactsUtil.getInstance(this);
        emailList = new ArrayList<HashMap<String, String>>();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("how", "this is onResume");
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("how", "this is onPause");
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    /**
     * Runs the draft check only when destruction did not come through finish(). Text left in the
     * address boxes is first turned into chips so it is part of the draft. The draft is stored
     * locally only when it differs from the baseline, and it gets a fresh id if it has no remote
     * id.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("how", "this is onDestroy");
        if (isSave) {
            loadAddresses();
            MailEntity mail = generateDraftMail();
            if (!mail.compareMail(this.oldMail, this.oldTextBody)) {
                if (TextUtils.isEmpty(mail.getMailRemoteId()))
                    mail.generateID();
                MailProviderManager.getInstance(WriteMailActivity.this)
                        .addMail(uuid, mail);
            }
        }
    }

    /**
     * 根据位置找出对应的key值
     *
     * @param hm
     * @param location
     * @return
     */
    private String getAddressByIndex(LinkedHashMap<String, String> hm,
                                     int location) {
        // Walks the entries in insertion order and returns the key at position location, or null
        // when the map is null or location is past the end. For keys a, b, c and location 1 it
        // returns b; this is how a chip index is turned back into its address.
        if (hm != null) {
            int i = 0;
            Iterator<Map.Entry<String, String>> iterator = hm.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (i == location) {
                    return entry.getKey();
                }
                i++;
            }
        }
        return null;
    }

    /**
     * 在MailProviderManager中存储邮件
     *
     * @param bShowNotice
     * @param mail
     */
    private void saveMail(boolean bShowNotice, final MailEntity mail) {
        // POP3 accounts keep drafts only in the local provider, so the mail is stored there and an
        // optional toast is shown. Other accounts rebuild the form with generateSendMail(false)
        // into a MIME message and append it on a worker thread to the mailbox at the draft index.
        // In both paths the draft-form mail passed in is what ends up in the local provider.
        if (mailConfig.isPop3()) {
            MailProviderManager.getInstance(WriteMailActivity.this).addMail(
                    uuid, mail);
            if (bShowNotice) {
                Toast.makeText(
                        WriteMailActivity.this,
                        getResources().getString(
                                R.string.mail_base_indicator_save),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // With a draft index of -1 nothing is saved, and because this returns before finish()
            // the activity stays open.
            final int type = mailConfig.getDraftIndex();
            if (type == -1) {
                return;
            }
            try {
                // With showNotice false, generateSendMail skips every validation branch that
                // returns null, so none of its toasts or dialogs appear during a save.
                MailEntity prepareMail = generateSendMail(false);

                if (prepareMail == null) {
                    logger.d("==============prepare mail is null");
                    return;
                }

                Multipart multipart = null;
                // 添加附件
                if (prepareMail.isAttachmentFlag()
                        && prepareMail.getAttachment() != null
                        && prepareMail.getAttachment().size() > 0) {
                    // Mixed multipart with one part per attachment file, named with the
                    // MIME-encoded file name; the HTML body part is inserted at index 0 further
                    // down.
                    multipart = new MimeMultipart();
                    for (int i = 0; i < prepareMail.getAttachment().size(); i++) {
                        String filePath = prepareMail
                                .getAttachment().get(i).getLocalPath();
                        BodyPart messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(filePath);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        String filename = FileUtility.getFileName(filePath);
                        File fileTmp = new File(filePath);
                        // Opening and closing the file makes a missing or unreadable attachment
                        // throw here, so the catch below falls back to a local save.
                        new FileInputStream(fileTmp).close();
                        messageBodyPart.setFileName(MimeUtility
                                .encodeText(filename));
                        multipart.addBodyPart(messageBodyPart);
                    }
                } else {
                    // Without attachments an "alternative" multipart carries the HTML body on its
                    // own.
                    multipart = new MimeMultipart("alternative");
                }
                // The message uses the account's session and the prepared from address; the sent
                // date is the moment of saving.
                final MimeMessage msg = new MimeMessage(mailConfig.getSession());
                msg.setFrom(new InternetAddress(prepareMail.getFromAddr()));
                // 添加收件人
                if (prepareMail.getTo() != null) {
                    // The stored address string is split back into bare addresses with
                    // MailEntity.getSplitAddresses, the same helper restoreAddress uses.
                    String[] mailTo = MailEntity.getSplitAddresses(prepareMail
                            .getTo());
                    if (mailTo != null && mailTo.length > 0) {
                        InternetAddress[] addressTo = new InternetAddress[mailTo.length];
                        for (int i = 0; i < mailTo.length; i++) {
                            if (!mailTo[i].equals("")) {
                                addressTo[i] = new InternetAddress(mailTo[i]);
                            }
                        }
                        msg.setRecipients(
                                javax.mail.Message.RecipientType.TO,
                                addressTo);
                    }
                }

                // 添加抄送
                if (prepareMail.getCc() != null
                        && !prepareMail.getCc().equals("")) {
                    String[] mailCC = MailEntity.getSplitAddresses(prepareMail
                            .getCc());
                    if (mailCC != null && mailCC.length > 0) {
                        InternetAddress[] addressCC = new InternetAddress[mailCC.length];
                        for (int i = 0; i < mailCC.length; i++) {
                            if (!mailCC[i].equals("")) {
                                addressCC[i] = new InternetAddress(mailCC[i]);
                            }
                        }
                        msg.setRecipients(
                                javax.mail.Message.RecipientType.CC,
                                addressCC);
                    }
                }
                msg.setSubject(prepareMail.getSubject());
                msg.setSentDate(new Date());

                BodyPart messageBodyPart = null;

                if (prepareMail.getTextBody() != null
                        || prepareMail.getHtmlBody() != null) {
                    // generateSendMail always marks the entity as non-text, so the body normally
                    // goes in as one HTML part placed at index 0 ahead of any attachment parts,
                    // and the multipart becomes the message content.
                    if (prepareMail.isTextType()) {
                        msg.setText(prepareMail.getTextBody());
                    } else {
                        messageBodyPart = new MimeBodyPart();
                        messageBodyPart.setContent(prepareMail.getTextBody()
                                + prepareMail.getHtmlBody(),
                                "text/html; charset=utf-8");
                        multipart.addBodyPart(messageBodyPart, 0);
                        msg.setContent(multipart);
                    }
                }

                // 在Mail客户端中存储
                if (!this.checkAttachSize(prepareMail)) {
                    // Over the 30 MB limit checkAttachSize shows a toast, and returning here skips
                    // finish(), so the user stays on the form.
                    return;
                }
                // The old local copy is removed only when it came from the same mailbox index.
                // Editing a draft therefore replaces that draft, while replying to a mail in
                // another mailbox leaves it alone.
                if (oldMail != null && type == oldMail.getMailType()) {
                    MailProviderManager.getInstance(
                            RCSApp.getInstance().getApplicationContext())
                            .deleteMailByID(
                                    uuid,
                                    oldMail.getMailRemoteId());
                }

                // Server work runs on a plain thread. The old server copy is flagged deleted
                // first, then the new message is appended, and the entity is stored locally
                // whether or not an id came back.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (WriteMailActivity.this.oldMail != null
                                && type == oldMail.getMailType()) {
                            String id = WriteMailActivity.this.oldMail
                                    .getMailRemoteId();
                            logger.d("delete draft");
                            ReceiveHandler.getInstance(
                                    mailConfig.getUuid(), null)
                                    .setFlag(WriteMailActivity.this.mailConfig,
                                            id, Flags.Flag.DELETED, true,
                                            type);
                        }

                        // addMessages returns a message ID, which getRemoteId turns into the
                        // server-side ID. If the lookup returns null, the message ID is kept. If
                        // both are null, the ID from generateDraftMail stays.
                        String messageId = ReceiveHandler.getInstance(
                                mailConfig.getUuid(), null).addMessages(
                                mailConfig, msg, type);

                        if (messageId != null) {
                            mail.setMailRemoteId(messageId);
                            String remoteId = ReceiveHandler.getInstance(
                                    mailConfig.getUuid(), null)
                                    .getRemoteId(mailConfig, type,
                                            messageId);
                            if (remoteId != null) {
                                mail.setMailRemoteId(remoteId);
                            }
                        }
                        MailProviderManager.getInstance(
                                RCSApp.getInstance().getApplicationContext())
                                .addMail(uuid, mail);
                        // Called from this worker thread, not the UI thread.
                        if (sendListener != null) {
                            sendListener.onDraftSend(true);
                        }
                    }
                }).start();
            } catch (Exception e1) {
                // Any failure while building the message stores the draft-form mail locally so the
                // user's content is kept, and the activity still finishes below.
                MyLogger.getLogger(WriteMailActivity.class.getName()).e("", e1);
                MailProviderManager.getInstance(
                        RCSApp.getInstance().getApplicationContext())
                        .addMail(uuid, mail);
            }
        }
        // Reached after a POP3 save, after starting the upload thread, or after the catch; the
        // early returns above skip it.
        WriteMailActivity.this.finish();
    }

    /**
     * 退出写邮件
     */
    private void doWriteQuit() {
        // Same flow as the back key in dispatchKeyEvent. Pending address text is committed, the
        // draft form is compared with the baseline, and the method either finishes at once or asks
        // whether to save. "Don't save" just finishes, and since finish() clears isSave, onDestroy
        // does not save either.
        loadAddresses();
        final MailEntity prepareMail = generateDraftMail();
        if (!prepareMail.compareMail(oldMail, oldTextBody)) {
            Dialog dialog = DialogFactory.getConfirmDialog(
                    WriteMailActivity.this, "草稿保存", "邮件内容已更改，是否需要保存？",
                    "不保存", "保存", new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            WriteMailActivity.this.finish();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            saveMail(true, prepareMail);
                        }
                    });
            // Touching outside cannot dismiss the dialog, so one of the two buttons must be
            // chosen.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            WriteMailActivity.this.finish();
        }
    }

    /**
     * 生成可保存为草稿的邮件
     *
     * @return
     */
    private MailEntity generateDraftMail() {
        // Snapshots the form as a draft for comparison and saving; with no mailConfig the entity
        // comes back empty. The text body is stored as typed and the earlier HTML body is kept
        // alongside it. The summary is the typed text plus the HTML's plain text, passed through
        // replaceBodySummary.
        MailEntity prepareMail = new MailEntity();
        String htmlText = null;
        if (mailConfig != null) {
            String to = formatAddressFromLayout(toWrapLayout, ADDRESS_TO_TAG);
            prepareMail.setTo(to);

            String cc = formatAddressFromLayout(ccWrapLayout, ADDRESS_CC_TAG);
            prepareMail.setCc(cc);

            String body = bodyEdit.getText().toString();
            prepareMail.setTextBody(body);
            String newBody = body;

            String subject = subjectEdit.getText().toString();
            if (subject == null || subject.equals("")) {
                subject = DEFAULT_NO_SUBJECT;
            }
            prepareMail.setSubject(subject);
            String oldHtmlBody = oldMail == null ? "" : oldMail.getHtmlBody();
            if (oldHtmlBody != null && !oldHtmlBody.equals("")) {
                // 草稿信息已包含原邮件内容
                if (oldMail.getMailType() != mailConfig.getDraftIndex()) {
                    // The original-mail header from getOldMailInfo is attached only when the
                    // earlier mail is not itself a draft, so re-saving a draft does not add the
                    // header a second time.
                    oldHtmlBody = MailGlobal.getNewAppendHtml(oldHtmlBody,
                            MailGlobal.getOldMailInfo(oldMail));
                }
                htmlText = oldHtmlBody;
                prepareMail.setHtmlBody(htmlText);
                newBody += Jsoup.parseBodyFragment(htmlText).text().toString();
            }

            newBody = MailGlobal.replaceBodySummary(newBody);
            prepareMail.setBodySummary(newBody);
            prepareMail.setTime(new Date().getTime());
            prepareMail.setFrom("<" + mailConfig.getMailAddress() + ">");
            prepareMail.setTextType(isText);
            prepareMail.setMailType(mailConfig.getDraftIndex());

            // 添加附件
            if (attachAdapter != null && attachAdapter.getCount() > 0) {
                // Any attachment forces a non-text mail; each row's path, size and name come from
                // the string maps that showAttachView put into the adapter.
                prepareMail.setAttachmentFlag(true);
                prepareMail.setTextType(false);

                List<AttachEntity> paths = new ArrayList<AttachEntity>();
                for (int i = 0; i < attachAdapter.dataSource.size(); i++) {
                    AttachEntity att = new AttachEntity();
                    att.setLocalPath(attachAdapter.dataSource.get(i).get(
                            "path"));
                    att.setSize(Integer.valueOf((attachAdapter.dataSource.get(i).get(
                            "size"))));
                    att.setName(attachAdapter.dataSource.get(i).get("name"));
                    paths.add(att);
                }
                prepareMail.setAttachment(paths);
            } else {
                prepareMail.setAttachmentFlag(false);
                prepareMail.setAttachment(null);
            }

            // 新邮件
            if (type == 5 && oldMail != null) {
                // Editing a draft (type 5) keeps the old remote id so a save replaces the same
                // record; every other mode gets a new id from generateID.
                prepareMail.setMailRemoteId(oldMail.getMailRemoteId());
            } else {
                prepareMail.generateID();
            }
        }
        return prepareMail;
    }

    /**
     * 从地址字符串中解析出收件人并加到收件人地址列表中
     *
     * @param strTo
     */
    private void restoreAddress(String strTo, int tag, boolean isNeedMe) {
        // Splits an address string into parallel name and address arrays and adds each pair as a
        // chip. Nothing is added when the arrays differ in length, and pairs with an empty part
        // are logged and skipped. With isNeedMe false, as used for reply all, an entry named "我"
        // or matching the current account's address is left out so the user is not added as a
        // recipient.
        String strType = "";
        if (tag == ADDRESS_TO_TAG) {
            strType = "to =";
        } else if (tag == ADDRESS_CC_TAG) {
            strType = "cc =";
        }
        if (strTo != null && !strTo.equals("")) {
            String[] toAddrs = MailEntity.getSplitAddresses(strTo);
            String[] toNames = MailEntity.getSplitNames(strTo);

            if (toAddrs != null && toNames != null
                    && toAddrs.length == toNames.length) {
                if (toAddrs.length > 0) {
                    for (int i = 0; i < toAddrs.length; i++) {
                        if (toNames[i] != null && toAddrs[i] != null
                                && !toNames[i].equals("")
                                && !toAddrs[i].equals("")) {
                            if (!isNeedMe
                                    && (toNames[i].equals("我") || toAddrs[i]
                                    .equals(mailConfig.getMailAddress()))) {
                                // 获取旧邮件收件人时，当不需要我时
                                continue;
                            } else {
                                addMailAddress(toNames[i], toAddrs[i], tag);
                            }
                        } else {
                            logger.e("split address error, to = " + strTo);
                        }
                    }
                }
            } else {
                logger.e("get address error, " + strType + strTo);
            }
        }
    }

    /**
     * 恢复保存为草稿的邮件
     *
     * @param id 草稿邮件的ID
     */
    private void restoreDraft(String id) {
        // Loads the draft by id and takes the baseline from it: oldTextBody gets its text body and
        // oldMail a deep copy. An unknown id leaves the form untouched. The placeholder subject
        // shows as an empty field, and attachments and recipients are rebuilt. An HTML body shows
        // the WebView and switches the form to non-text.
        MailEntity prepareMail = MailProviderManager.getInstance(
                WriteMailActivity.this).getMailById(uuid, id);
        if (prepareMail != null) {
            oldTextBody = prepareMail.getTextBody();
            oldMail = prepareMail.deepMailCopy();
        } else {
            logger.e("restore draft error: id = " + id);
            return;
        }

        String strSubject = prepareMail.getSubject();
        if (strSubject != null) {
            subjectEdit.setText(strSubject
                    .equals(DEFAULT_NO_SUBJECT) ? "" : strSubject);
        }

        // 显示附件
        if (prepareMail.getAttachment() != null
                && prepareMail.getAttachment().size() > 0) {
            List<String> path = new ArrayList<String>();
            for (int i = 0; i < prepareMail.getAttachment().size(); i++) {
                path.add(prepareMail.getAttachment().get(i)
                        .getLocalPath());
            }

            showAttachView(path);
        }

        // 添加收件人和抄送好友
        restoreAddress(prepareMail.getTo(), ADDRESS_TO_TAG, true);
        restoreAddress(prepareMail.getCc(), ADDRESS_CC_TAG, true);

        // 布局
        String textBody = prepareMail.getTextBody();
        if (textBody != null) {
            bodyEdit.setText(textBody);
        }
        String htmlBody = prepareMail.getHtmlBody();
        if (htmlBody != null && !htmlBody.equals("")) {
            bodyWebView.setVisibility(View.VISIBLE);
            bodyWebView.loadDataWithBaseURL("http://", htmlBody, "text/html",
                    "utf-8", null);
            isText = false;

            // The text box is hidden only when the draft has HTML and no typed text.
            if (textBody == null || textBody.trim().equals("")) {
                bodyEdit.setVisibility(View.GONE);
            }
        } else {
            bodyWebView.setVisibility(View.GONE);
            isText = true;
        }
    }

    /**
     * 绑定数据，设置页面初始内容
     */
    private void bindData() {
        // Chooses the account from the "uuid" extra, falling back to MailConfigDO.getFirstUid(),
        // then fills the form according to the "type" extra. If no config exists it returns early
        // with mailConfig null. In the new, suggestion, reply and forward modes oldTextBody is
        // taken after initWidget has preset the body, so an untouched form compares equal to the
        // baseline.
        Intent intent = getIntent();
        if (intent != null) {
            uuid = intent.getStringExtra("uuid");
            if (uuid == null || uuid.equals("")) {
                uuid = MailConfigDO.getFirstUid();
            }

            mailConfig = MailConfigDO.getInstance(uuid);
            if (mailConfig == null) {
                MyLogger.getLogger("all").d("writeMail config is null");
                return;
            } else {
                addressTxt.setText(mailConfig.getMailAddress());
            }

            int type = intent.getIntExtra("type", -1);
            this.type = type;
            if (type == -1) { // 新邮件
                oldTextBody = bodyEdit.getText().toString();
            } else if (type == 4) { // 邮箱地址推荐
                // The suggested name and address become the first To chip when both are present,
                // and focus moves to the start of the subject.
                String mailName = intent.getStringExtra("MAIL_NAME");
                String mailAddress = intent.getStringExtra("MAIL_ADDRESS");
                if (mailName != null && mailAddress != null) {
                    addMailAddress(mailName, mailAddress, ADDRESS_TO_TAG);
                }

                oldTextBody = bodyEdit.getText().toString();
                subjectEdit.requestFocus();
                subjectEdit.setSelection(0, 0);

            } else if (type == 5) { // 草稿邮件
                String id = intent.getStringExtra("id");

                if (id != null) {
                    restoreDraft(id);
                }

            } else { // 转发或回复
                // Reply and forward modes need the original mail; a missing "oldid" or an id the
                // provider cannot find returns early, leaving only the preset form.
                oldMailId = intent.getStringExtra("oldid");
                if (oldMailId == null || oldMailId.equals("")) {
                    logger.e("oldMailId is null");
                    return;
                }
                oldMail = MailProviderManager.getInstance(
                        WriteMailActivity.this).getMailById(uuid, oldMailId);
                if (oldMail == null) {
                    logger.e("MailProviderManager failed");
                    return;
                }
                oldTextBody = bodyEdit.getText().toString();

                // Cases 1 and 2 prefix the subject and address the original sender; reply all also
                // copies the original To and Cc without the user's own address. Case 3 leaves
                // recipients empty and carries over the original attachments. Any other type value
                // skips the switch but still shows the original body below.
                switch (type) {
                    case 1: // 回复

                        titleText.setText(R.string.mail_reply_txt);
                        String re = getResources().getString(
                                R.string.mail_write_subject_re);
                        subjectEdit.setText(re + oldMail.getSubject());
                        addMailAddress(oldMail.getFromName(),
                                oldMail.getFromAddr(), ADDRESS_TO_TAG);

                        bodyEdit.requestFocus();
                        bodyEdit.requestFocusFromTouch();
                        bodyEdit.setSelection(0);

                        replyFlag = true;
                        break;

                    case 2: // 回复全部

                        titleText.setText(R.string.mail_replyall_txt);
                        String reAll = getResources().getString(
                                R.string.mail_write_subject_re);
                        subjectEdit.setText(reAll + oldMail.getSubject());
                        addMailAddress(oldMail.getFromName(),
                                oldMail.getFromAddr(), ADDRESS_TO_TAG);
                        restoreAddress(oldMail.getTo(), ADDRESS_TO_TAG, false);
                        restoreAddress(oldMail.getCc(), ADDRESS_CC_TAG, false);

                        bodyEdit.requestFocus();
                        bodyEdit.setSelection(0);

                        replyFlag = true;
                        break;

                    case 3: // 转发

                        titleText.setText(R.string.mail_forward_txt);
                        String fwd = getResources().getString(
                                R.string.mail_write_subject_fwd);
                        subjectEdit.setText(fwd + oldMail.getSubject());

                        // 添加原邮件附件
                        if (oldMail.getAttachment() != null
                                && oldMail.getAttachment().size() > 0) {
                            List<String> path = new ArrayList<String>();
                            for (int i = 0; i < oldMail.getAttachment().size(); i++) {
                                path.add(oldMail
                                        .getAttachment().get(i).getLocalPath());
                            }
                            showAttachView(path);
                        }

                        forwardFlag = true;
                        break;
                }
                // The original HTML is shown under the typed text with the getOldMailInfo header
                // in front. isText becomes false in every reply or forward mode, even when the
                // original had no HTML.
                String body = oldMail.getHtmlBody();
                if (body != null && !body.equals("")) {
                    bodyWebView.setVisibility(View.VISIBLE);
                    body = MailGlobal.getWebString(MailGlobal
                            .getOldMailInfo(oldMail) + body);
                    bodyWebView.loadDataWithBaseURL("http://", body,
                            "text/html", "utf-8", null);
                } else {
                    bodyWebView.setVisibility(View.GONE);
                }
                isText = false;
            }
        }
    }

    /**
     * 获取WriteMail中的控件
     */
    private void initWidget() {
        // 4个图片控件
        toImg = (ImageView) findViewById(R.id.mail_write_receiver_img);
        // Every button shares ViewClickListener, which dispatches on the name string given here;
        // these names must match the branches in its onClick.
        toImg.setOnClickListener(new ViewClickListener("toImg"));
        ccImg = (ImageView) findViewById(R.id.mail_write_cc_img);
        ccImg.setOnClickListener(new ViewClickListener("ccImg"));
        ImageView attachImg = (ImageView) findViewById(R.id.mail_write_attach_img);
        attachImg.setOnClickListener(new ViewClickListener("attachImg"));

        // AutoWrapLayout
        toWrapLayout = (WrapLinearLayout) findViewById(R.id.mail_write_receiver_wrap_layout);
        ccWrapLayout = (WrapLinearLayout) findViewById(R.id.mail_write_cc_wrap_layout);

        receiveEdit = (AutoCompleteTextView) findViewById(R.id.mail_write_receiver_edit);
        receiveEdit.setDropDownBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_mail_hint_background));
        receiveEdit.addTextChangedListener(new TextChangeListener(
                "receiveEdit"));
        receiveEdit.requestFocus();
        // When the To box loses focus, leftover text becomes a chip with the text as both name and
        // address, and then the box is cleared; the map check avoids a duplicate chip.
        receiveEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    String strValue = receiveEdit.getText().toString().trim();
                    if (!strValue.equals("")) {
                        if (!toAddresses.containsKey(strValue)) {
                            addMailAddress(strValue, strValue, ADDRESS_TO_TAG);
                        }
                    }
                    receiveEdit.setText("");
                    receiveEdit.clearFocus();
                }
            }
        });
        receiveEdit.setOnTouchListener(textTouchListener);
        // Choosing a suggestion reads the name and email from the row's views; rows with an empty
        // name add nothing, and the box is cleared either way.
        receiveEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TextView receive_name = (TextView) view
                        .findViewById(R.id.username);
                TextView receive_address = (TextView) view
                        .findViewById(R.id.email);
                String sname = receive_name.getText().toString();
                String saddress = receive_address.getText().toString();
                if (sname != null && !"".equals(sname)) {
                    if (!toAddresses.containsKey(saddress)) {
                        addMailAddress(sname, saddress, ADDRESS_TO_TAG);
                    }
                }
                receiveEdit.setText("");
            }

        });

        ccEdit = (AutoCompleteTextView) findViewById(R.id.mail_write_cc_edit);
        ccEdit.setDropDownBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_mail_hint_background));
        ccEdit.addTextChangedListener(new TextChangeListener("ccEdit"));
        ccEdit.setOnTouchListener(textTouchListener);
        // The Cc box calls addMailAddress without its own map check; addMailAddress still refuses
        // an address the Cc map already holds.
        ccEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    String strValue = ccEdit.getText().toString().trim();
                    if (!strValue.equals("")) {
                        addMailAddress(strValue, strValue, ADDRESS_CC_TAG);
                    }
                    ccEdit.setText("");
                    ccEdit.clearFocus();
                }
            }
        });
        ccEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TextView cc_name = (TextView) view.findViewById(R.id.username);
                TextView cc_address = (TextView) view.findViewById(R.id.email);
                String sname = cc_name.getText().toString();
                String saddress = cc_address.getText().toString();
                // The Cc box is cleared only when a name was found, unlike the To handler, which
                // always clears.
                if (sname != null && !"".equals(sname)) {
                    addMailAddress(sname, saddress, ADDRESS_CC_TAG);
                    ccEdit.setText("");
                }
            }
        });

        subjectEdit = (EditText) findViewById(R.id.mail_write_subject_edit);
        subjectEdit.addTextChangedListener(new TextChangeListener(
                "subjectEdit"));

        bodyEdit = (EditText) findViewById(R.id.mail_write_body_edit);
        bodyEdit.addTextChangedListener(new TextChangeListener("bodyEdit"));
        // The body starts with a template holding the app name; bindData records this text as the
        // baseline, so leaving it unchanged counts as no edit.
        bodyEdit.setText(String.format(
                getString(R.string.mail_write_bodycontent),
                getString(R.string.app_name)));
        writeLayout = (LinearLayout) findViewById(R.id.mail_write_lay);
        addressTxt = (TextView) findViewById(R.id.mail_write_address);
        // Tapping the account row opens the account drop-down through the "addressTxt" branch.
        writeLayout.setOnClickListener(new ViewClickListener("addressTxt"));
        View ContentView = getLayoutInflater().inflate(
                R.layout.mail_address_pop, null, true);
        // The popup is focusable, has a background drawable and allows outside touches, so a tap
        // outside the popup dismisses it.
        addrPopWindow = new PopupWindow(ContentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        addrPopWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.public_bg_light_nm));
        addrPopWindow.setOutsideTouchable(true);
        addressListView = (ListView) ContentView
                .findViewById(R.id.mail_address_list);
        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                WriteMailActivity.this.changeMailAddress(position);
                addrPopWindow.dismiss();
            }
        });

        sendImg = (ImageView) findViewById(R.id.mail_write_send_img);
        sendImg.setOnClickListener(new ViewClickListener("sendImg"));

        titleText = (TextView) findViewById(R.id.mail_write_title_back);
        titleText.setOnClickListener(new ViewClickListener("titleText"));

        attachTitle = (RelativeLayout) findViewById(R.id.mail_write_attach_title);
        attachTitle.setOnClickListener(new ViewClickListener("attachTitle"));
        attachArrow = (ImageView) findViewById(R.id.mail_write_attach_arrow);
        attachListView = (ListView) findViewById(R.id.mail_write_attach_list);

        bodyWebView = (WebView) findViewById(R.id.mail_write_webview);

        attachArea = (LinearLayout) findViewById(R.id.mail_write_attach_area);
        attachTitleTipTxt = (TextView) findViewById(R.id.mail_write_attach_title_tip);
        attachCountTxt = (TextView) findViewById(R.id.mail_write_attach_count);
        scroll = (ScrollView) findViewById(R.id.mail_write_scroll);
    }

    /**
     * Shared by every chip. On focus it highlights the chip, records it as touchView for the
     * delete key and forces the soft keyboard up after a 1000 ms delay. Losing focus restores the
     * normal background.
     */
    View.OnFocusChangeListener textViewFocus = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (hasFocus) {
                v.setBackgroundResource(R.drawable.mail_namebg_pre);
                touchView = v;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    }
                }, 1000);
                Log.d("ccc", "hello");
            } else {
                Log.d("ccc", "bye");
                v.setBackgroundResource(R.drawable.mail_namebg_nm);
            }
        }
    };

    /**
     * 添加收件人时在WrapLinearLayout的编辑框前增加一个可删除的收件人条目，用于显示收件人姓名和邮箱地址
     *
     * @param layout
     * @param toNames
     */
    private void AddEditText(LinearLayout layout, String toNames) {

        // Builds a focusable, single-line chip that shows the name, ellipsized at the end. It is
        // added at childCount - 1, just before the input box that is always the last child, so
        // chips keep the same order as the map entries.
        TextView txtTmp = new TextView(this);
        txtTmp.setTextColor(getResources().getColor(R.color.cor3));
        txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.siz4));
        txtTmp.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        txtTmp.setBackgroundResource(R.drawable.mail_namebg_nm);
        txtTmp.setText(toNames);
        txtTmp.setClickable(true);
        txtTmp.setFocusable(true);
        txtTmp.setFocusableInTouchMode(true);
        txtTmp.setSingleLine(true);
        txtTmp.setEllipsize(TextUtils.TruncateAt.END);
        txtTmp.setOnFocusChangeListener(textViewFocus);
        int count = layout.getChildCount();
        layout.addView(txtTmp, count - 1);
    }

    /**
     * 在收件人或抄送人输入框为空且按下删除键时，删除前一个好友（光标可在前一个好友后选中，但下次按键时删除，总的来说删除两次才会删除）
     *
     * @param edit   为TO输入框或CC输入框
     * @param layout 为与edit相对应的GridLayout，即ToLayout和CCLayout
     * @return
     */
    private boolean DelEdit(EditText edit, LinearLayout layout) {
        // Acts only when this box is focused and empty. It then moves focus to the last chip at
        // childCount - 2 and returns true, so dispatchKeyEvent does not delete on this press; the
        // next delete removes the chip that now has focus. It returns true even when there is no
        // chip to focus.
        boolean deleted = false;
        if (edit.isFocused() && edit.getText().toString().equals("")) {
            deleted = true;
            int count = layout.getChildCount();
            if (count >= 2) {
                touchView = layout.getChildAt(count - 2);
                touchView.requestFocus();
            }
        }

        return deleted;
    }

    private void addMailAddress(String name, String addr, int tag) {

        // The shown name comes from MailGlobal.getMyName. It is given the contact name when the
        // address belongs to a known contact and the address itself otherwise, so the name passed
        // in is replaced in both cases. An address already in the chosen map is ignored, which
        // keeps map and chips free of duplicates.
        if (name == null || addr == null) {
            logger.e("parameter is null");
            return;
        }
        ContactInfo contact = ContactsUtil.getInstance(this).getContactByEmail(
                addr);
        if (contact != null) {
            name = MailGlobal.getMyName(mailConfig, addr, contact.name);
        } else {
            name = MailGlobal.getMyName(mailConfig, addr, addr);
        }
        if (tag == ADDRESS_TO_TAG) {
            if (!toAddresses.containsKey(addr)) {
                toAddresses.put(addr, name);
                AddEditText(toWrapLayout, name);
            }
        } else if (tag == ADDRESS_CC_TAG) {
            if (!ccAddresses.containsKey(addr)) {
                ccAddresses.put(addr, name);
                AddEditText(ccWrapLayout, name);
            }
        }
    }

    /**
     * 生成可发送的邮件
     *
     * @param showNotice 是否显示通知提示
     * @return
     */
    private MailEntity generateSendMail(boolean showNotice) {
        // Checks the form and builds the mail to send. With showNotice true it returns null at the
        // first problem: a missing To layout, no To chips, a missing Cc layout, any invalid
        // address, or an empty subject not yet confirmed. The result is always marked HTML and
        // typed for the sent mailbox.
        MailEntity prepareMail = new MailEntity();
        // 添加附件
        if (attachAdapter != null && attachAdapter.getCount() > 0) {
            prepareMail.setAttachmentFlag(true);
            // Attachments also set the activity's isText field, not only the entity's flag.
            isText = false;

            List<AttachEntity> att = new ArrayList<AttachEntity>();
            for (int i = 0; i < attachAdapter.dataSource.size(); i++) {
                AttachEntity attach = new AttachEntity();
                attach.setLocalPath(attachAdapter.dataSource.get(i).get("path"));
                attach.setSize(Integer.valueOf((attachAdapter.dataSource.get(i).get("size"))));
                File file = new File(attach.getLocalPath());
                attach.setName(file.getName());
                att.add(attach);
            }
            prepareMail.setAttachment(att);
        } else {
            prepareMail.setAttachmentFlag(false);
            prepareMail.setAttachment(null);
        }

        // Text still typed in the input boxes becomes chips first, so it is checked and included
        // like any other recipient.
        loadAddresses();
        // 获取收件人和抄送人并添加
        String to = formatAddressFromLayout(toWrapLayout, ADDRESS_TO_TAG);
        String cc = formatAddressFromLayout(ccWrapLayout, ADDRESS_CC_TAG);
        // to is null only when the layout has no children; an empty string means the layout has no
        // chips.
        if (showNotice && to == null) {
            Toast.makeText(this,
                    getResources().getString(R.string.mail_write_mail_illegal_address),
                    Toast.LENGTH_SHORT).show();
            receiveEdit.requestFocus();
            return null;
        } else if (showNotice && to.equals("")) {
            Toast.makeText(this,
                    getResources().getString(R.string.mail_write_mail_null_receive_address),
                    Toast.LENGTH_SHORT).show();
            return null;
        } else {
            prepareMail.setTo(to);
        }

        if (showNotice && cc == null) {
            Toast.makeText(this,
                    getResources().getString(R.string.mail_write_mail_illegal_address),
                    Toast.LENGTH_SHORT).show();
            ccEdit.requestFocus();
            return null;
        } else {
            if (!cc.equals("")) {
                prepareMail.setCc(cc);
            }
        }

        // Any name that formatAddressFromLayout added during this attempt blocks sending with a
        // tip dialog; the names are shown in quotes and separated by commas.
        if (showNotice && wrongMailList.size() > 0) {

            String wrongMailName = new String();
            String title = new String();

            for (int i = 0; i < wrongMailList.size(); i++) {
                if (i != wrongMailList.size() - 1)
                    wrongMailName = wrongMailName + "\""
                            + wrongMailList.get(i) + "\","; // 逗号隔开
                else
                    wrongMailName = wrongMailName + "\""
                            + wrongMailList.get(i) + "\"";
            }

            // Lists longer than 40 characters get a generic message. For names a and b the joined
            // text is "a","b", only 7 characters, so both names are shown.
            if (wrongMailName.length() > 40) {
                title = "收件人或抄送人中含有无效邮箱地址，请修改后重试。";
            } else {
                title = wrongMailName + "不是有效的邮件地址，请修改后重试。";
            }
            MyLogger.getLogger("all").d(wrongMailName);

            final Dialog dialog = DialogFactory.getTipDialog(
                    WriteMailActivity.this, "邮件地址非法", title, "确定",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return null;
        }

        if (showNotice && !isNoSubject) {
            // 获取主题
            String subject = subjectEdit.getText().toString();
            if (subject == null || subject.equals("")) {
                Dialog dialog = DialogFactory
                        .getConfirmDialog(WriteMailActivity.this, null,
                                "此邮件没有主题，是否确定发送？", true, "取消", "确定",
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        // Cancel only resets the flag, and the form stays open.
                                        // Confirm sets isNoSubject and calls sendMail again, which
                                        // rebuilds the mail and skips this prompt.
                                        isNoSubject = false;
                                    }
                                }, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        isNoSubject = true;
                                        sendMail();
                                    }
                                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return null;
            }
        }

        // 获取正文
        String body = bodyEdit.getText().toString();
        String newBody = body;
        // For replies, forwards and drafts, getNewAppendHtml builds the outgoing HTML from the
        // earlier HTML and the typed body. The original-mail header is added first when the
        // earlier mail is not a draft. Otherwise convertToHtml turns the typed text into HTML.
        String oldHtmlBody = oldMail == null ? "" : oldMail.getHtmlBody();
        if (oldHtmlBody != null && !oldHtmlBody.trim().equals("")) {
            // 转发或回复的html
            if (oldMail.getMailType() != mailConfig.getDraftIndex()) {
                oldHtmlBody = MailGlobal.getNewAppendHtml(oldHtmlBody,
                        MailGlobal.getOldMailInfo(oldMail));
            }

            String newAppendHtml = MailGlobal.getNewAppendHtml(oldHtmlBody,
                    body);
            prepareMail.setHtmlBody(newAppendHtml);
            newBody += Jsoup.parseBodyFragment(oldHtmlBody).text().toString();
        } else {
            prepareMail.setHtmlBody(MailGlobal.convertToHtml(body));
        }

        newBody = MailGlobal.replaceBodySummary(newBody);
        prepareMail.setBodySummary(newBody);

        String subject = subjectEdit.getText().toString();
        if (subject == null || subject.equals("")) {
            subject = DEFAULT_NO_SUBJECT;
        }
        prepareMail.setSubject(subject);
        prepareMail.setTime(new Date().getTime());
        prepareMail.setFrom("<" + mailConfig.getMailAddress() + ">");
        prepareMail.setTextType(false);
        // Typed for the sent mailbox; SendThread retypes it as a draft if sending fails.
        prepareMail.setMailType(mailConfig.getSentIndex());
        return prepareMail;
    }

    /**
     * 发送邮件
     */
    private void sendMail() {
        // Cleared first because formatAddressFromLayout only ever adds to the list; names left
        // from an earlier attempt would otherwise block this send.
        wrongMailList.clear();
        // 获得收件人和抄送人
        MailEntity prepareMail = generateSendMail(true);

        if (prepareMail == null) {
            return;
        } else if (!this.checkAttachSize(prepareMail)) {
            return;
        }

        // 在Mail客户端中存储
        MailProviderManager.getInstance(WriteMailActivity.this).deleteMailByID(
                uuid, prepareMail.getMailRemoteId());

        // 通知栏通知
        MailNotification.getInstance().SendedNotification("正在发送邮件");

        // Each send starts a new HandlerThread, and SendThread is posted to it as a Runnable. The
        // activity finishes at once without waiting; the outcome is reported through
        // MailNotification.
        HandlerThread mailsender = new HandlerThread("mail_list_loader",
                Process.THREAD_PRIORITY_BACKGROUND);
        mailsender.start();
        mailSendHandler = new Handler(mailsender.getLooper());
        mailSendHandler.post(new SendThread(prepareMail));
        WriteMailActivity.this.finish();
    }

    /**
     * 检查附件大小是否超过30M
     *
     * @param entity 待发送的邮件
     * @return
     */
    private boolean checkAttachSize(MailEntity entity) {
        // Sums attachment sizes in bytes and turns them into whole megabytes by integer division
        // before comparing with 30. 31,457,280 bytes gives 30 and 32,000,000 bytes also gives 30,
        // so both pass, while 32,505,856 bytes gives 31 and fails with a toast. A null entity is
        // rejected without a toast.
        boolean ok = false;
        long size = 0;
        if (entity == null) {
            logger.e("parameter is null");
            return ok;
        }

        if (entity.getAttachment() != null
                && entity.getAttachment().size() > 0) {
            for (int i = 0; i < entity.getAttachment().size(); i++) {
                size += entity.getAttachment().get(i).getSize();
            }
            size = size / 1024 / 1024;
        }

        if (size > 30) {
            Toast.makeText(WriteMailActivity.this, "附件大小超过30M，无法发送",
                    Toast.LENGTH_SHORT).show();
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * 获取添加收件人和抄送人控件中的所有地址，并形成一个字符串：个人设置中的名称 <地址>,……
     *
     * @param layout 控件中包含有收件人或抄送人
     * @param tag    表明是哪种类型，有收件人和抄送人两种
     * @return
     */
    private String formatAddressFromLayout(LinearLayout layout, int tag) {
        // Joins chips with their addresses. The last child is the input box, so childCount - 1
        // chips are read and chip i is paired with the i-th map entry. For chips A and B before
        // the box, the result is A's getMyName name with <a>, the separator, then B's with <b>. It
        // returns null only for a layout with no children and an empty string when there are no
        // chips.
        String temp = null;

        int childCount = layout.getChildCount();
        if (childCount <= 0) {
            return null;
        }

        // 把控件中所有条目中的名称提取出来，放到一个、列表中……
        String[] splitStr = new String[childCount - 1];
        for (int i = 0; i < layout.getChildCount() - 1; i++) {
            TextView textTmp = (TextView) layout.getChildAt(i);
            splitStr[i] = textTmp.getText().toString();
        }

        temp = "";
        for (int i = 0; i < splitStr.length; i++) {
            String address = null;
            if (splitStr[i] != null) {
                if (tag == ADDRESS_TO_TAG) {
                    address = getAddressByIndex(toAddresses, i);
                } else if (tag == ADDRESS_CC_TAG) {
                    address = getAddressByIndex(ccAddresses, i);
                }

                if (address != null) {
                    if (!Utility.checkEmail(address)) {
                        wrongMailList.add(splitStr[i]);
                    }

                    temp += MailGlobal.getMyName(mailConfig, address,
                            splitStr[i].trim())
                            + "<" + address + ">";
                }
                if (i < splitStr.length - 1) {
                    temp += MailProviderManager.separator;
                }
            }
        }
        return temp;
    }

    /**
     * Shows only the contact-picker image for the box being touched: the To image for receiveEdit
     * and the Cc image for ccEdit.
     */
    private void changeAddContactView(View v) {
        if (v == receiveEdit) {
            toImg.setVisibility(View.VISIBLE);
            ccImg.setVisibility(View.INVISIBLE);
        } else if (v == ccEdit) {
            toImg.setVisibility(View.INVISIBLE);
            ccImg.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 处理联系人选取返回的数据，将获取到的邮箱地址加入到相应的列表中去
     *
     * @param requestCode 请求代码，用于判断是收件人还是抄送人
     * @param resultCode  返回代码，用于判断返回的是否从正确的位置选取联系人
     * @param data        返回的意图，从中读出联系人列表
     */
    private void handleContact(final int requestCode, final int resultCode,
                               final Intent data) {
        // Reads the selection from the static SelectContactTreeActivity.mailContactList, not from
        // the intent. REQ_FROM_MAIL_TO targets To and any other request code targets Cc. Contacts
        // are walked in slices of up to 200 on this thread: 450 contacts give slices 0-199,
        // 200-399 and 400-449. Entries without an email are skipped, and an empty name falls back
        // to the address.
        logger.e("-------------hello handleContact");
        List<ContactInfo> contactList = SelectContactTreeActivity.mailContactList;
        int size = (contactList == null ? 0 : contactList.size());
        final int request = (requestCode == SelectContactTreeActivity.REQ_FROM_MAIL_TO ? ADDRESS_TO_TAG
                : ADDRESS_CC_TAG);
        for (indexContact = 0; indexContact < size; ) {

            final int end = (indexContact + 200 > size ? size
                    : indexContact + 200);
            while (indexContact < end) {
                String name = contactList.get(indexContact).name;
                String address = contactList.get(indexContact).email;
                if (address != null && !address.equals("")) {
                    if (name == null || name.equals("")) {
                        name = address;
                    }
                    addMailAddress(name, address, request);
                }
                indexContact++;
            }
        }
    }

    /**
     * With zero attachments the whole area is hidden; otherwise only the count texts change,
     * because showAttachView has already made the area visible.
     */
    private void changeAttachView(int count) {
        if (count == 0) { // 没有添加附件
            attachArea.setVisibility(View.GONE);
            attachTitleTipTxt.setVisibility(View.GONE);
            attachCountTxt.setText("");
            attachCountTxt.setVisibility(View.GONE);
        } else {
            attachTitleTipTxt.setText(String.format(
                    getString(R.string.mail_write_attach_area_count),
                    String.valueOf(count)));

            attachCountTxt.setText(String.valueOf(count));
        }
    }

    /**
     * 删除hashmap中指定位置的字符串，例如hashmap是：1-A 2-B 3-C，要删除的index是1，则最后hashmap变成2-B 3-C
     *
     * @param hm       要删除的hashmap
     * @param location 删除的位置序号
     */
    private void delStrInHashMap(LinkedHashMap<String, String> hm, int location) {
        // Finds the key at position location and removes it only after the loop, so the iterator
        // is not used after the map changes; an index past the end removes nothing.
        String skey = null;
        if (hm != null) {
            int i = 0;
            Iterator<Map.Entry<String, String>> iterator = hm.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (i == location) {
                    skey = entry.getKey();
                    break;
                }
                i++;
            }
            if (skey != null) {
                hm.remove(skey);
            }
        }
    }

    /**
     * 添加要发送的附件，更新附件列表和附件右上角文字显示
     *
     * @param paths
     */
    private void showAttachView(List<String> paths) {
        // Adds one row per path and raises attachCount by their number. Each row holds the name,
        // the size in bytes as a string and the path as given, while the file is read from the
        // trimmed path. The first call creates the adapter, whose isRemoved callback resets
        // attachCount to the remaining size; later calls append to its dataSource.
        if (paths == null) {
            logger.e("parameter is null");
            return;
        }

        attachCount += paths.size();
        attachTitleTipTxt.setText(String.format(
                getString(R.string.mail_write_attach_area_count),
                String.valueOf(attachCount)));
        attachCountTxt.setVisibility(View.VISIBLE);
        attachCountTxt.setText(String.valueOf(attachCount));

        attachArea.setVisibility(View.VISIBLE);
        attachListView.setVisibility(View.VISIBLE);

        List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
        for (int i = 0; i < paths.size(); i++) {
            Map<String, String> attachInfo = new HashMap<String, String>(
                    paths.size());
            File tempFile = new File(paths.get(i).trim());
            String fileName = tempFile.getName();
            long fileSize = tempFile.length();

            attachInfo.put("name", fileName);
            attachInfo.put("size", String.valueOf(fileSize));
            attachInfo.put("path", paths.get(i));
            listItems.add(attachInfo);
        }

        if (attachAdapter != null) {
            attachAdapter.dataSource.addAll(listItems);
            attachAdapter.notifyDataSetChanged();
        } else {
            attachAdapter = new WriteMailAttachAdapter(WriteMailActivity.this,
                    listItems) {

                @Override
                public void isRemoved(int position, int size) {
                    attachCount = size;
                    changeAttachView(attachCount);

                }
            };
            attachListView.setAdapter(attachAdapter);
        }
    }

    /**
     * Acts only on request code 605, the code used when MailAttachmentActivity is started, and
     * only when "return_attach_path" holds at least one path.
     */
    private void handleAttach(int requestCode, int resultCode, Intent data) {
        logger.e("==========handleAttach");

        if (data != null && requestCode == 605) {
            ArrayList<String> paths = data
                    .getStringArrayListExtra("return_attach_path");

            if (paths != null && paths.size() > 0) {

                showAttachView(paths);
                // Refreshes the count texts with the updated attachCount.
                changeAttachView(attachCount);
            }
        }

    }

    /**
     * Turns text still typed in the To and Cc boxes into chips, using the text as both name and
     * address, and then clears the boxes. It runs before every snapshot so that unconfirmed
     * recipients are not lost.
     */
    private void loadAddresses() {
        // 初始化收件人和抄送
        String textTmp = receiveEdit.getText().toString();
        if (!textTmp.trim().equals("")) {
            addMailAddress(textTmp, textTmp, ADDRESS_TO_TAG);
            receiveEdit.setText("");
        }
        textTmp = ccEdit.getText().toString();
        if (!textTmp.trim().equals("")) {
            addMailAddress(textTmp, textTmp, ADDRESS_CC_TAG);
            ccEdit.setText("");
        }
    }

    /*
     * 处理返回活动中传来的内容
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Dispatches on the result code, not the request code: RESULT_CODE_TO_MAIL for contacts
        // and 604 for attachments, where handleAttach then checks the request code.
        switch (resultCode) {
            case SelectContactTreeActivity.RESULT_CODE_TO_MAIL: // 选择联系人
                handleContact(requestCode, resultCode, data);
                break;
            case 604: // 选择附件
                handleAttach(requestCode, resultCode, data);
                break;
        }
    }

    /*
     * 响应物理按键事件，在删除键时删除addressEdit中的好友
     * 
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        MyLogger.getLogger("all").d(
                "dispatchKeyEvent Current keyCode is:" + event.getKeyCode());
        // Back is handled only on the first key-down, so a held key does not open several dialogs;
        // the flow matches doWriteQuit, and the event is then still passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            loadAddresses();
            final MailEntity prepareMail = generateDraftMail();
            if (!prepareMail.compareMail(oldMail, oldTextBody)) {
                Dialog dialog = DialogFactory.getConfirmDialog(
                        WriteMailActivity.this, "草稿保存", "邮件内容已更改，是否需要保存？",
                        "不保存", "保存", new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                WriteMailActivity.this.finish();
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                saveMail(true, prepareMail);
                            }
                        });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                WriteMailActivity.this.finish();
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Delete is handled on key-up. If either input box is focused and empty, DelEdit moves
            // focus to the last chip. Otherwise a focused chip is removed together with the map
            // entry at the same index, and focus goes back to that box.
            logger.e("----------delete");
            if (DelEdit(receiveEdit, toWrapLayout)
                    || DelEdit(ccEdit, ccWrapLayout)) {
                // 已经在DelEdit函数中做了处理
            } else {
                TextView touchView = (TextView) this.touchView;
                if (this.touchView != null && this.touchView.isFocused()) {
                    // 在点击展示用的条目时，再次点击删除键删除有关联的内容
                    if (this.touchView.getParent() == toWrapLayout) {
                        // The chip's index is also its map position, because chips are added in
                        // the same order as map entries.
                        int location = toWrapLayout.indexOfChild(this.touchView);

                        delStrInHashMap(toAddresses, location);
                        toWrapLayout.removeView(this.touchView);
                        receiveEdit.requestFocus();

                    } else {
                        int location = ccWrapLayout.indexOfChild(this.touchView);
                        ccWrapLayout.removeView(this.touchView);
                        delStrInHashMap(ccAddresses, location);
                        ccEdit.requestFocus();
                    }

                    // Returning here keeps this key-up from being passed to super.
                    return false;
                }

            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds nothing to outState beyond what super stores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("how", "this is onSaveInstanceState");
        logger.e("-------------writeMail onSaveInstanceState");

    }

    @Override
    public void finish() {
        Log.e("how", "this is finish");
        logger.e("--------------hello finish");
        // Clearing isSave stops onDestroy from storing another draft after a path that has already
        // decided whether to save.
        isSave = false;
        super.finish();
    }

    /**
     * Returns false so the touch still reaches the text box after the picker image is switched.
     */
    private View.OnTouchListener textTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent arg1) {
            WriteMailActivity.this.changeAddContactView(v);

            return false;
        }
    };

    /**
     * One listener class for all buttons, dispatching on the name string given at construction.
     */
    public class ViewClickListener implements View.OnClickListener {
        private String name;

        public ViewClickListener(String name) {
            this.name = name;
        }

        @Override
        public void onClick(View v) {
            if (name.equals("toImg")) {
                Intent intent = new Intent(WriteMailActivity.this,
                        SelectContactTreeActivity.class);
                intent.putExtra("titleName", "选择收件人");
                intent.putExtra("key_request_from", SelectContactTreeActivity.REQ_FROM_MAIL_TO);

                startActivityForResult(intent, SelectContactTreeActivity.REQ_FROM_MAIL_TO);
            } else if (name.equals("ccImg")) {
                Intent intent = new Intent(WriteMailActivity.this,
                        SelectContactTreeActivity.class);
                intent.putExtra("titleName", "选择抄送人");
                intent.putExtra("key_request_from", SelectContactTreeActivity.REQ_FROM_MAIL_CC);

                startActivityForResult(intent, SelectContactTreeActivity.REQ_FROM_MAIL_CC);

            } else if (name.equals("attachImg")) {
                Intent intent = new Intent(WriteMailActivity.this,
                        MailAttachmentActivity.class);
                intent.putExtra("titleName", "选择附件");
                startActivityForResult(intent, 605);
            } else if (name.equals("sendImg")) {
                // Hides the keyboard through the focused view's window token before sending.
                InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                sendMail();
            } else if (name.equals("titleText")) {
                doWriteQuit();
            } else if (name.equals("attachTitle")) {
                // Toggles the attachment list and its arrow, then posts the scroll to the bottom
                // so that it runs after the visibility change.
                if (!isAttachExpand) {
                    attachListView.setVisibility(View.VISIBLE);
                    attachArrow
                            .setBackgroundResource(R.drawable.public_lager_all_arrow3);
                } else {
                    attachListView.setVisibility(View.GONE);
                    attachArrow
                            .setBackgroundResource(R.drawable.public_lager_all_arrow1);
                }
                isAttachExpand = !isAttachExpand;
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

            } else if (name.equals("addressTxt")) {
                // i is the index of the current account's address, or adapterData.length when it
                // is absent, and it marks the selected row. changeMailAddress relies on this list
                // having the same order as MailConfigDO.getAllInstance().
                if (!addrPopWindow.isShowing()) {
                    String[] adapterData = MailConfigDO.getAllAddress();
                    if (adapterData != null) {
                        int i = 0;
                        while (i < adapterData.length) {
                            if (adapterData[i]
                                    .equals(mailConfig.getMailAddress())) {
                                break;
                            }
                            i++;
                        }
                        addrAdapter = new selectAddressAdapter(adapterData,
                                i);
                        addressListView.setAdapter(addrAdapter);
                        addrPopWindow.showAsDropDown(v,
                                Utility.dip2px(WriteMailActivity.this, 5),
                                Utility.dip2px(WriteMailActivity.this, 15));
                    }
                }
            }

        }
    }

    /**
     * 改变邮件账户
     *
     * @param position 账户列表序号
     */
    private void changeMailAddress(int position) {
        // 改变收件人非Me的显示
        Iterator<Map.Entry<String, String>> iter = toAddresses.entrySet().iterator();
        // Switches the sending account and fixes the "我" chips. First the old account's chip in To
        // and in Cc is renamed to its contact name or address. Then mailConfig, uuid, the adapter
        // selection and the header move to the chosen account. Finally any chip holding the new
        // account's address is renamed "我". Map position is used as the chip index.
        int index = 0;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            if (key.equals(mailConfig.getMailAddress())) {
                ContactInfo contact = ContactsUtil.getInstance(this)
                        .getContactByEmail(mailConfig.getMailAddress());
                if (contact != null) {
                    entry.setValue(contact.name);
                    ((TextView) toWrapLayout.getChildAt(index))
                            .setText(contact.name);
                    ((TextView) toWrapLayout.getChildAt(index)).invalidate();
                } else {
                    entry.setValue(mailConfig.getMailAddress());
                    ((TextView) toWrapLayout.getChildAt(index))
                            .setText(mailConfig.getMailAddress());
                    ((TextView) toWrapLayout.getChildAt(index)).invalidate();
                }
                break;
            } else {
                index++;
            }
        }
        // 改变抄送人非Me的显示
        iter = ccAddresses.entrySet().iterator();
        index = 0;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            if (key.equals(mailConfig.getMailAddress())) {
                ContactInfo contact = ContactsUtil.getInstance(this)
                        .getContactByEmail(mailConfig.getMailAddress());
                if (contact != null) {
                    entry.setValue(contact.name);
                    ((TextView) ccWrapLayout.getChildAt(index))
                            .setText(contact.name);
                    ((TextView) ccWrapLayout.getChildAt(index)).invalidate();
                } else {
                    entry.setValue(mailConfig.getMailAddress());
                    ((TextView) ccWrapLayout.getChildAt(index))
                            .setText(mailConfig.getMailAddress());
                    ((TextView) ccWrapLayout.getChildAt(index)).invalidate();
                }
                break;
            } else {
                index++;
            }
        }
        MailConfigDO[] mailConfigs = MailConfigDO.getAllInstance();
        mailConfig = mailConfigs[position];
        uuid = mailConfig.getUuid();
        addrAdapter.setNum(position);
        addressTxt.setText(mailConfig.getMailAddress());

        // 改变收件人Me的显示
        iter = toAddresses.entrySet().iterator();
        index = 0;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            if (key.equals(mailConfig.getMailAddress())) {// 该账户为收件人
                entry.setValue("我");
                ((TextView) toWrapLayout.getChildAt(index)).setText("我");
                // 接收人和抄送人控件重绘
                ((TextView) toWrapLayout.getChildAt(index)).invalidate();
                break;
            } else {
                index++;
            }
        }
        // 改变抄送人Me的显示
        iter = ccAddresses.entrySet().iterator();
        index = 0;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            if (key.equals(mailConfig.getMailAddress())) {// 该账户为抄送人
                entry.setValue("我");
                ((TextView) ccWrapLayout.getChildAt(index)).setText("我");
                // 接收人和抄送人控件重绘
                ((TextView) ccWrapLayout.getChildAt(index)).invalidate();
                break;
            } else {
                index++;
            }
        }
        toWrapLayout.invalidate();
        ccWrapLayout.invalidate();

    }

    /**
     * Shared by the To, Cc, subject and body boxes and keyed by name. Names containing "receive"
     * trigger a relayout of the To layout; all others, including subject and body, relayout the Cc
     * layout. For the two address boxes, non-blank text attaches a new suggestion adapter, and
     * typing a space turns the text before it into a chip.
     */
    public class TextChangeListener implements TextWatcher {

        private String name;

        public TextChangeListener(String name) {
            this.name = name;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                                  int count) {
            if (name.contains("receive")) {
                toWrapLayout.requestLayout();
            } else {
                ccWrapLayout.requestLayout();
            }
            if (name.equals("receiveEdit")) {
                String s = text.toString();
                if (s != null && !"".equals(s.trim())) {
                    receiveEdit.setDropDownWidth(toImg.getLeft()
                            - toWrapLayout.getLeft());// 设置收件人填写框下拉联想框,联想框长度与接收人自动适配父布局长度，不与接收人填写框长度适配
                    receiveEdit.setAdapter(new SimpleAdapter(
                            WriteMailActivity.this, emailList,
                            R.layout.mail_address_auto_list_item, new String[]{
                            "email", "name"}, new int[]{R.id.email,
                            R.id.username}));
                }
                if (before == 0) {
                    int emptyTag = text.toString().lastIndexOf(" ");
                    if (emptyTag == start) {
                        String newText = text.toString().trim();
                        MyLogger.getLogger("all").d(
                                "onTextChanged Address:" + newText);
                        if (!newText.equals("")) {
                            if (!toAddresses.containsKey(newText)) {
                                addMailAddress(newText, newText, ADDRESS_TO_TAG);
                            }
                        }
                        receiveEdit.setText("");
                    }
                }
            } else if (name.equals("ccEdit")) {
                String s = text.toString();
                if (s != null && !"".equals(s.trim())) {
                    ccEdit.setDropDownWidth(ccImg.getLeft()
                            - ccWrapLayout.getLeft());// 设置抄送填写框下拉联想框
                    ccEdit.setAdapter(new SimpleAdapter(WriteMailActivity.this,
                            emailList, R.layout.mail_address_auto_list_item,
                            new String[]{"email", "name"}, new int[]{
                            R.id.email, R.id.username}));
                }
                if (before == 0) {
                    int emptyTag = text.toString().lastIndexOf(" ");
                    if (emptyTag == start) {
                        String newText = text.toString().trim();
                        if (!newText.equals("")) {
                            if (!ccAddresses.containsKey(newText)) {
                                addMailAddress(newText, newText, ADDRESS_CC_TAG);
                            }
                        }
                        ccEdit.setText("");
                    }
                }
            }
        }
    }

    /**
     * 在后台线程中发送邮件，失败时存入草稿箱
     */
    class SendThread extends Thread {

        private MailEntity mail;

        public SendThread(MailEntity mail) {

            this.mail = mail;
        }

        /**
         * Runs as a Runnable posted to the HandlerThread from sendMail, so new Handler() below
         * binds to that thread's looper. Attachments go into a mixed multipart, and a failure
         * while adding them cancels the send. A failed send stores the mail locally as a draft. A
         * successful send sets the forward or reply state on the original mail.
         */
        public void run() {
            super.run();
            MyLogger.getLogger(SendThread.class.getName()).d(
                    "SendThread run, " + "subject: " + mail.getSubject());
            SendHandler send = SendHandler.getInstance(mailConfig);

            Multipart multipart = null;
            boolean attachFailed = false;
            try {
                // 添加附件
                if (mail.isAttachmentFlag() && mail.getAttachment() != null
                        && mail.getAttachment().size() > 0) {
                    MyLogger.getLogger(SendThread.class.getName())
                            .d("set attach");
                    multipart = new MimeMultipart();
                    for (int i = 0; i < mail.getAttachment().size(); i++) {

                        send.addAttachment(mail.getAttachment().get(i)
                                .getLocalPath(), multipart);
                    }
                } else {
                    multipart = new MimeMultipart("alternative");
                }
            } catch (Exception e1) {
                MyLogger.getLogger(WriteMailActivity.class.getName()).e("", e1);
                attachFailed = true;
            }
            // 草稿发送后删除
            if (WriteMailActivity.this.oldMail != null
                    && oldMail.getMailType() == mailConfig.getDraftIndex()) {
                // A draft being sent is removed locally whether or not the send works; on failure
                // the mail is stored again as a draft below.
                MailProviderManager.getInstance(WriteMailActivity.this)
                        .deleteMailByID(uuid, oldMail.getMailRemoteId());
            }

            // doSend is skipped when attachments failed, and the result chooses between the draft
            // fallback and the state updates.
            final boolean isSend = !attachFailed && send.doSend(uuid, mail, multipart);

            if (!isSend) { // 存储草稿箱
                mail.setMailType(mailConfig.getDraftIndex());
                // An existing remote id is kept so the same record is written; otherwise a new one
                // is generated.
                if (TextUtils.isEmpty(mail.getMailRemoteId())) {
                    mail.generateID();
                }
                MailProviderManager.getInstance(WriteMailActivity.this)
                        .addMail(uuid, mail);
            } else if (isSend) {
                if (forwardFlag && oldMail != null) {
                    int state = oldMail.getMailState();
                    MailState ms = new MailState(state);
                    ms.setForwardFlag(true);
                    forwardFlag = false;
                    oldMailId = null;
                    oldMail.setMailState(ms.getMailState());
                    MailProviderManager.getInstance(WriteMailActivity.this)
                            .updateMail(uuid, oldMail);
                }

                if (replyFlag && oldMailId != null) {
                    // Only non-POP3 accounts get the answered flag set through ReceiveHandler; the
                    // local reply bit is set whenever the original is still in the local store.
                    if (!mailConfig.isPop3() && oldMail != null) {
                        ReceiveHandler.getInstance(uuid, null).setFlag(
                                MailConfigDO.getInstance(uuid), oldMailId,
                                Flags.Flag.ANSWERED, true,
                                oldMail.getMailType());
                    }

                    MailEntity mymail = MailProviderManager.getInstance(
                            WriteMailActivity.this).getMailById(uuid, oldMailId);
                    if (mymail != null) {
                        int state = mymail.getMailState();
                        MailState ms = new MailState(state);
                        ms.setReplyFlag(true);
                        replyFlag = false;
                        oldMailId = null;
                        mymail.setMailState(ms.getMailState());
                        MailProviderManager.getInstance(WriteMailActivity.this)
                                .updateMail(uuid, mymail);
                    }
                }
            }
            String tip;
            if (isSend) {
                tip = getResources().getString(
                        R.string.mail_send_state_success);
            } else {
                tip = getResources().getString(R.string.mail_send_state_fail);
            }

            // Posted to this HandlerThread's own looper, so the notification runs there and quit()
            // then stops the thread started for this send.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    MailNotification.getInstance().SendedNotification(isSend);
                    Looper.myLooper().quit();
                }
            });
        }
    }

    /**
     * Called with true from saveMail's worker thread after a draft has been appended through
     * ReceiveHandler and stored locally.
     */
    public interface OnDraftListener {
        void onDraftSend(boolean isDraft);
    }
}
