/*
 * Runs the Mail tab's jobs end to end after a real login: setting an account up by guess or by
 * hand, receiving over POP3 and IMAP, refreshing, notifying, attachments, turning a mail into a
 * task, writing, replying, forwarding, drafts, search and batch actions. Once per class,
 * startServers makes sure an XMPP server answers on the port and starts the backend and mail
 * servers; each setUp empties the mailboxes and points the app at the backend, and tearDown stops
 * the receive service, drops the XMPP connection and closes the user's database. Tests begin with
 * mailTab, usually through account, which configures the mailbox in the advanced settings. The app
 * works on real threads, so waitFor alternates real sleeps with main-looper time until a condition
 * holds.
 */
package com.evrerel.ercs.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.mail.activity.MailAttachmentActivity;
import com.evrerel.ercs.mail.activity.MailAttachmentChoosePhotoActivity;
import com.evrerel.ercs.mail.activity.MailAttachmentDownloadActivity;
import com.evrerel.ercs.mail.activity.MailBaseGroup;
import com.evrerel.ercs.mail.activity.MailReceiveDetailActivity;
import com.evrerel.ercs.mail.activity.WriteMailActivity;
import com.evrerel.ercs.mail.activity.MailAdvancedConfigActivity;
import com.evrerel.ercs.mail.activity.MailBaseMoreActivity;
import com.evrerel.ercs.mail.activity.MailBatchTextActivity;
import com.evrerel.ercs.mail.activity.MailChangeSearchActivity;
import com.evrerel.ercs.mail.activity.MailConfigActivity;
import com.evrerel.ercs.mail.activity.MailLoginActivty;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.more.MailMoreConfigActivity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.taskflow.CreateTaskActivity;
import com.evrerel.ercs.taskflow.TaskContentActivity;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.plugincenterplat.plugincenter.RefreshListView;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.smackx.XMPPLoginConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.Files;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import stubs.backend.BackendServer;
import stubs.mail.MailServer;

/** The mail jobs from the Mail tab after a login, against GreenMail, the backend stand-in and prosody on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
    /**
     * The port comes from the xmpp.port system property when set, else 5222; startServers writes
     * it back so anything reading the property sees the same value.
     */
    static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
    static final String PHONE = "13800000008", ADDRESS = "huangqiang@xinghe.example.com", PASSWORD = "abc123";
    /**
     * Both servers live in static fields for the whole class; the null checks in startServers keep
     * a second call from starting another.
     */
    static BackendServer server;
    static MailServer mail;
    /**
     * Set by mailTab, destroyed in tearDown.
     */
    private ServiceController<MessageReceiveService> service;
    private RCSApp app;
    private MainTabActivity tabs;

    @BeforeClass
    public static void startServers() throws Exception {
        try {
            // A connection that succeeds means a server already listens; otherwise the start
            // script runs with the port in its environment and must exit with 0.
            new Socket("127.0.0.1", XMPP_PORT).close();
        } catch (Exception notRunning) {
            ProcessBuilder pb = new ProcessBuilder(new File("stubs/prosody/run.sh").getAbsolutePath(), "start").inheritIO();
            pb.environment().put("PROSODY_PORT", String.valueOf(XMPP_PORT));
            assertEquals(0, pb.start().waitFor());
        }
        System.setProperty("xmpp.port", String.valueOf(XMPP_PORT));
        // Port 0 is passed here, and the tests read the actual port back through getPort for the
        // app's backend host.
        if (server == null) server = BackendServer.start(0);
        // All three ports are passed as 0; the tests read the real SMTP, POP3 and IMAP ports back
        // from the server's getSmtp, getPop3 and getImap.
        if (mail == null) mail = MailServer.start(0, 0, 0);
    }

    @Before
    public void setUp() throws Exception {
        // Mail delivered in an earlier test would otherwise show up in this test's lists and
        // counts.
        mail.purgeEmailFromAllMailboxes();
        app = RCSApp.getInstance();
        // A failing background thread of the app then shows its stack trace while the test keeps
        // waiting on its condition.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // Frames no longer advance on their own; they follow the looper clock that waitFor moves
        // on.
        ShadowChoreographer.setPaused(true);
        // Creates the app's provider up front, as a device does before the app starts, rather than
        // on first use.
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // The first-run flag is static, so it is set again for every test.
        RCSApp.isAPPFirstRun = true;
        // Login and task calls go to the local backend's address and the port it picked.
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        // service is set only once mailTab has run, so a test that never logged in skips this.
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
        RcsProvider.close(); // the next test's login opens the user's database afresh
    }

    /**
     * Checks the condition up to 300 times, each time moving the main looper's clock on 100 ms and
     * sleeping 100 ms for the app's real threads, so it gives up after about 30 s; the final
     * assert fails on a condition that never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    /** The next Intent started for the screen, waiting for it. */
    Intent started(Class<?> screen) throws Exception {
        // A one-element array because the lambda can only write through an effectively final
        // reference.
        Intent[] found = {null};
        waitFor(() -> {
            // Each call takes the next Intent off the app's queue, so Intents for other screens
            // are dropped while waiting.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Logs the seed user in and taps the Mail tab: the mail group's current screen. */
    Activity mailTab() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        // The click starts the receive service and the main tabs; Robolectric runs neither by
        // itself, so both are built from their recorded Intents.
        login.findViewById(R.id.bt_login).performClick();
        // create then startCommand runs the service as the system would; startCommand's flags 0
        // and start id 1 mark a first plain start.
        service = Robolectric.buildService(MessageReceiveService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
        // The tab screen is built only once login has started it, which started waits for.
        tabs = Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup().get();
        ((ViewGroup) tabs.findViewById(R.id.ll_tab_header_2)).getChildAt(3).performClick();
        // Lets the tab switch start the mail group's activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The Mail tab holds an activity group, and the group's own current activity is the screen
        // the user sees.
        return ((MailBaseGroup) tabs.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Focus is taken before the text is set, as when a user types into the field.
     */
    static void type(Activity a, int id, String text) {
        a.findViewById(id).requestFocus();
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Read through the group's instance rather than the tab, so it follows screens the group
     * switched to after mailTab returned.
     */
    Activity mailScreen() {
        return MailBaseGroup.getInstance().getLocalActivityManager().getCurrentActivity();
    }

    /** Waits for a toast of the string. */
    static void toast(Activity a, int id) throws Exception {
        // Compares the latest toast with the string resource; the reset clears it so a later wait
        // for the same string needs a new toast.
        waitFor(() -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The guess looks for the seed domain's server at 127.0.0.1:110: runs on this machine take turns at it. */
    static FileChannel guessing() throws IOException {
        // The lock file in the temp folder is shared by every JVM on the machine; lock() blocks
        // until no other holder remains, and closing the channel lets the next one in.
        FileChannel lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "ercs-mail-guess.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        return lock;
    }

    /** Types the password on the set-up screen and confirms: the guess finds no server, the advanced settings open. */
    Activity advancedSettings(String password) throws Exception {
        // The turn is held through the whole guess, so another run's server on port 110 cannot
        // answer it.
        try (FileChannel turn = guessing()) {
            Activity config = mailTab();
            type(config, R.id.mail_config_passwd, password);
            config.findViewById(R.id.mail_config_ok_btn).performClick();
            // A guess that finds no server opens the advanced settings, built here from the Intent
            // the set-up screen started.
            return Robolectric.buildActivity(MailAdvancedConfigActivity.class, started(MailAdvancedConfigActivity.class)).setup().get();
        }
    }

    @Test
    public void setUpWithGuessedSettingsRefusesAWrongPassword() throws Exception {
        // The turn is held for the whole test because this test itself serves port 110.
        try (FileChannel turn = guessing()) {
            MailServer guessable = MailServer.start(-1, 110, -1); // pop3.xinghe.example.com:110, where the guess looks first
            try {
                Activity config = mailTab();
                // With no account stored, the tab opens the set-up screen, filled in with the seed
                // address.
                assertEquals(MailConfigActivity.class, config.getClass());
                assertEquals(ADDRESS, text(config, R.id.mail_config_user));
                type(config, R.id.mail_config_passwd, "wrong");
                config.findViewById(R.id.mail_config_ok_btn).performClick();
                // The wrong password is refused with a toast and the set-up screen stays current.
                toast(config, R.string.error_try_again);
                assertEquals(config, mailScreen());
                type(config, R.id.mail_config_passwd, PASSWORD);
                config.findViewById(R.id.mail_config_ok_btn).performClick();
                // The right password finishes set-up and the group moves on to the account's mail
                // list.
                waitFor(() -> mailScreen() instanceof MailBaseMoreActivity);
                MailConfigDO account = MailConfigDO.getInstance(null);
                // The account keeps the guessed POP3 host and port.
                assertEquals("pop3.xinghe.example.com:110", account.getReceiveHost() + ":" + account.getReceivePort());
                assertTrue(account.isPop3());
            } finally {
                // Stopped in finally so port 110 is free even when an assertion fails.
                guessable.stop();
            }
        }
    }

    @Test
    public void advancedSettingsTakeHostPortsAndTheCorrectedPassword() throws Exception {
        // Starts with a wrong password, so the first confirm below is refused.
        Activity advanced = advancedSettings("wrong");
        assertEquals(ADDRESS, text(advanced, R.id.mail_advanced_config_user));
        type(advanced, R.id.mail_receive_host, "imap.xinghe.example.com");
        // Typing an IMAP host fills in the default IMAP port, 143, which the test then replaces
        // with the server's real IMAP port.
        assertEquals("143", text(advanced, R.id.mail_receive_port));
        type(advanced, R.id.mail_receive_port, String.valueOf(mail.getImap().getPort()));
        type(advanced, R.id.mail_send_host, "smtp.xinghe.example.com");
        type(advanced, R.id.mail_send_port, String.valueOf(mail.getSmtp().getPort()));
        advanced.findViewById(R.id.mail_advanced_config_ok_btn).performClick();
        // Right hosts and ports with the wrong password still fail with a toast, and the screen
        // stays open for the corrected password.
        toast(advanced, R.string.error_try_again);
        type(advanced, R.id.mail_advanced_config_passwd, PASSWORD);
        advanced.findViewById(R.id.mail_advanced_config_ok_btn).performClick();
        waitFor(() -> mailScreen() instanceof MailBaseMoreActivity);
        // Accepting the settings finishes the advanced screen.
        assertTrue(advanced.isFinishing());
        MailConfigDO account = MailConfigDO.getInstance(null);
        // The receive type follows the IMAP host typed.
        assertEquals("imap", account.getReceiveType());
        assertEquals(PASSWORD, account.getPassword());
    }

    @Test
    public void advancedSettingsKeepTheStoredPortsOfAnSslAccount() throws Exception {
        // Saved and restored in finally, since mailConfig is static and later tests read it.
        MailConfigDO kept = MailGlobal.mailConfig;
        try {
            MailGlobal.mailConfig = new MailConfigDO();
            MailGlobal.mailConfig.setReceiveHost("imap.xinghe.example.com");
            MailGlobal.mailConfig.setReceiveUseSSL(true);
            MailGlobal.mailConfig.setReceivePort(1993);
            MailGlobal.mailConfig.setSmtpUseSSL(true);
            MailGlobal.mailConfig.setSmtpPort(1465);
            // Built directly, with no login: the screen takes its ports from
            // MailGlobal.mailConfig.
            Activity advanced = Robolectric.buildActivity(MailAdvancedConfigActivity.class).setup().get();
            // The stored SSL ports, 1993 and 1465, are shown as they are rather than replaced by
            // defaults.
            assertEquals("1993", text(advanced, R.id.mail_receive_port));
            assertEquals("1465", text(advanced, R.id.mail_send_port));
        } finally {
            MailGlobal.mailConfig = kept;
        }
    }

    /** Sets the seed user's account up through the advanced settings (the guess finds nothing) and opens its list. */
    MailBaseMoreActivity account(boolean imap) throws Exception {
        // With the right password the guess still finds no server, so the account is set up by
        // hand.
        Activity advanced = advancedSettings(PASSWORD);
        type(advanced, R.id.mail_receive_host, imap ? "imap.xinghe.example.com" : "pop3.xinghe.example.com");
        // The receive port is the server's real IMAP or POP3 port, matching the protocol of the
        // host typed above.
        type(advanced, R.id.mail_receive_port, String.valueOf(imap ? mail.getImap().getPort() : mail.getPop3().getPort()));
        type(advanced, R.id.mail_send_host, "smtp.xinghe.example.com");
        type(advanced, R.id.mail_send_port, String.valueOf(mail.getSmtp().getPort()));
        advanced.findViewById(R.id.mail_advanced_config_ok_btn).performClick();
        // Confirming with working settings moves the group on to the account's list, which is
        // returned.
        waitFor(() -> mailScreen() instanceof MailBaseMoreActivity);
        return (MailBaseMoreActivity) mailScreen();
    }

    /**
     * Sends a plain text mail to the seed address through the mail server's SMTP port.
     */
    static void deliver(String from, String subject, String body) {
        GreenMailUtil.sendTextEmail(ADDRESS, from, subject, body, mail.getSmtp().getServerSetup());
    }

    /**
     * Finds in the screen's view tree a RefreshListView, or a ListView that is shown; && binds
     * tighter than ||, so a RefreshListView counts whether shown or not.
     */
    static ListView list(Activity a) {
        return (ListView) find(a.getWindow().getDecorView(), v -> v instanceof RefreshListView || v instanceof ListView && v.isShown());
    }

    /**
     * Depth first, the view before its children; null when nothing matches.
     */
    static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /** The mails a list shows (its adapter's rows less header and footer). */
    static List<MailEntity> rows(ListView list) {
        // Header and footer items are not MailEntity, so only mail rows are kept, in the adapter's
        // order.
        List<MailEntity> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof MailEntity) rows.add((MailEntity) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Waits until the list's refresh header has gone. */
    static ListView settled(ListView list) throws Exception {
        // The list's refresh header is read by reflection; GONE means the refresh has ended.
        waitFor(() -> ReflectionHelpers.<View>getField(list, "mHeader").getVisibility() == View.GONE);
        return list;
    }

    /** Pulls the list down once its refresh header has gone. */
    static void pullDown(ListView list) throws Exception {
        settled(list);
        // A down at y 10 and an up at y 400, 390 px lower, is the pull the list takes as a
        // refresh.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    void receiveAndRefresh(boolean imap) throws Exception {
        // Delivered before the account exists, so the first fetch after set-up brings it in.
        deliver("zhoujie@xinghe.example.com", "周报", "本周完成了接口联调。");
        MailBaseMoreActivity inbox = account(imap);
        ListView list = list(inbox);
        // The first fetch lists the one mail already on the server.
        waitFor(() -> rows(list).size() == 1);
        assertEquals("周报", rows(list).get(0).getSubject());
        deliver("wuting@xinghe.example.com", "市场活动", "下周三开会。");
        // The second mail arrives only with the pull-down refresh.
        pullDown(list);
        waitFor(() -> rows(list).size() == 2);
        // The newer mail is listed first.
        assertEquals("市场活动", rows(list).get(0).getSubject());
    }

    @Test
    public void aPasswordChangedOnTheServerIsAskedForAtTheNextRefresh() throws Exception {
        // The first refresh must have ended before the pull-down, or the pull would not start a
        // new one.
        ListView list = settled(list(account(true)));
        GreenMailUser me = mail.getUserManager().getUser("huangqiang");
        // With the password changed on the server, the next refresh fails to log in, and the app
        // asks for the new password on the mail login screen.
        me.setPassword("changed456");
        try {
            pullDown(list);
            Activity login = Robolectric.buildActivity(MailLoginActivty.class, started(MailLoginActivty.class)).setup().get();
            assertEquals(ADDRESS, text(login, R.id.mail_pass_config_show_email));
            type(login, R.id.dialog_mail_account_password_editText, "changed456");
            login.findViewById(R.id.dialog_mail_account_ok_button).performClick();
            waitFor(login::isFinishing);
            // The new password is stored with the account, so the next refresh logs in.
            assertEquals("changed456", MailProviderManager.getInstance(app).getAllMailAccount().get(0).getPassword());
            deliver("zhoujie@xinghe.example.com", "周报", "本周完成了接口联调。");
            pullDown(list);
            waitFor(() -> rows(list).size() == 1);
        } finally {
            // Restored in finally because the server's user persists across tests, and later tests
            // log in with the seed password.
            me.setPassword(PASSWORD);
        }
    }

    @Test
    public void receiveOverPop3AndRefresh() throws Exception {
        receiveAndRefresh(false);
    }

    @Test
    public void receiveOverImapAndRefresh() throws Exception {
        receiveAndRefresh(true);
    }

    @Test
    public void backgroundRefreshNotifiesOfNewMail() throws Exception {
        settled(list(account(true))); // the first refresh has ended
        MailMoreConfigActivity settings = Robolectric.buildActivity(MailMoreConfigActivity.class).setup().get();
        // Opens the refresh-rate dialog; minute 0 gives real-time refresh, as the label checked
        // below shows.
        settings.findViewById(R.id.mail_refresh_txt).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((NumberPicker) rate.findViewById(R.id.mail_set_time_minute)).setValue(0);
        rate.findViewById(R.id.mail_set_time_ok).performClick();
        assertEquals("实时刷新", text(settings, R.id.mail_refresh_txt));
        ((ViewGroup) tabs.findViewById(R.id.ll_tab_header_2)).getChildAt(0).performClick(); // away from the mail list
        // Drains every started service and keeps the last RefreshService start, since login and
        // settings start other services too.
        Intent start = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && RefreshService.class.getName().equals(i.getComponent().getClassName())) start = i;
        }
        // Robolectric does not run started services, so the refresh service is built from its
        // Intent and started by hand.
        ServiceController<RefreshService> refresh = Robolectric.buildService(RefreshService.class, start).create().startCommand(0, 1);
        try {
            deliver("zhoujie@xinghe.example.com", "需求评审", "请看附件。");
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits for the new-mail notification under the id it is posted with.
            waitFor(() -> shadowOf(nm).getNotification(10086) != null);
            Notification n = shadowOf(nm).getNotification(10086);
            // The title counts one new mail and the text names the one sender.
            assertEquals("1封新邮件", shadowOf(n).getContentTitle());
            assertEquals("来自周杰等1人", shadowOf(n).getContentText());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            // The content Intent carries type 5 and the uuid and mailId extras that lead back to
            // the new mail in the local database.
            assertEquals(5, open.getIntExtra("notification_type", -1));
            assertEquals("需求评审", MailProviderManager.getInstance(app).getMailById(open.getStringExtra("uuid"), open.getStringExtra("mailId")).getSubject());
        } finally {
            refresh.destroy();
            // refreshRate is static, so it is put back to 15 for later tests.
            MailSetting.refreshRate = 15;
        }
    }

    @Test
    public void detailShowsTheMailAndItsAttachmentOpensSavesAndDownloads() throws Exception {
        // A mail with a text attachment, api.txt, whose content is checked after each way of
        // getting the file.
        GreenMailUtil.sendAttachmentEmail(ADDRESS, "zhoujie@xinghe.example.com", "接口文档", "见附件。", "GET /mail/list".getBytes(),
                "text/plain", "api.txt", "接口", mail.getSmtp().getServerSetup());
        ListView list = list(account(true));
        waitFor(() -> rows(list).size() == 1);
        // Position 1 because position 0 is the list's header; the row shows the attachment icon.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.mail_item_attach).getVisibility());
        list.performItemClick(row, 1, 0);
        Activity detail = Robolectric.buildActivity(MailReceiveDetailActivity.class, started(MailReceiveDetailActivity.class)).setup().get();
        assertEquals("接口文档", text(detail, R.id.mail_receive_detail_head));
        assertEquals("周杰", text(detail, R.id.mail_receive_detail_from));
        ListView attachments = detail.findViewById(R.id.mail_receive_detail_list);
        // The attachment list fills in after the detail screen has loaded the mail, so the test
        // waits for it.
        waitFor(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);
        assertEquals("附件：共1个", text(detail, R.id.mail_receive_detail_attach_num));
        View attachment = attachments.getAdapter().getView(0, null, attachments);

        attachment.findViewById(R.id.mail_receive_detail_list_img).performClick(); // open
        // Opening the attachment starts a viewer for its local copy with the attachment's MIME
        // type.
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        File local = new File(view.getData().getPath());
        assertEquals("GET /mail/list", new String(Files.readAllBytes(local.toPath())));

        attachment.findViewById(R.id.mail_receive_detail_list_download).performClick(); // save to the card
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the card's root
        // The card's root is the external storage directory, so the saved file is api.txt there;
        // saving runs in the background.
        File saved = new File(Environment.getExternalStorageDirectory(), "api.txt");
        waitFor(saved::exists);
        assertEquals("GET /mail/list", new String(Files.readAllBytes(saved.toPath())));

        MailGlobal.deleteMailCache(); // More > clear cache: the next tap downloads it again
        // Clearing the cache removes the local copy the viewer was given.
        assertFalse(local.exists());
        // With no local copy, the tap starts the download screen, which fetches the file again and
        // finishes when it has.
        attachment.findViewById(R.id.mail_receive_detail_list_download).performClick();
        Intent download = shadowOf(detail).getNextStartedActivity();
        ActivityController<MailAttachmentDownloadActivity> loading = Robolectric.buildActivity(MailAttachmentDownloadActivity.class, download).setup();
        waitFor(() -> loading.get().isFinishing());
        assertEquals("GET /mail/list", new String(Files.readAllBytes(local.toPath())));
    }

    @Test
    public void aMailBecomesATaskBoundToTheMailSentToItsMembers() throws Exception {
        deliver("zhoujie@xinghe.example.com", "周报", "本周完成了接口联调。");
        ListView list = list(account(true));
        waitFor(() -> rows(list).size() == 1);
        // Position 1 is the first mail, past the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Activity detail = Robolectric.buildActivity(MailReceiveDetailActivity.class, started(MailReceiveDetailActivity.class)).setup().get();
        // The detail screen marks the mail received; the task button is tapped only once that
        // state shows in the list row.
        waitFor(() -> new MailState(rows(list).get(0).getMailState()).isReceivedFlag());
        detail.findViewById(R.id.mail_to_task_img).performClick();
        Intent toTask = started(CreateTaskActivity.class);
        Activity create = Robolectric.buildActivity(CreateTaskActivity.class, toTask).setup().get();
        // The new task's title is taken from the mail's subject.
        assertEquals("周报", text(create, R.id.task_title_input));
        // Taps the view that reads 完成 to create the task, which opens its timeline.
        find(create.getWindow().getDecorView(), v -> v instanceof TextView && "完成".contentEquals(((TextView) v).getText())).performClick();
        Intent timeline = started(TaskContentActivity.class);
        // The task id passed to the timeline looks up the task the backend stored.
        JSONObject task = server.getTaskFlow().task(timeline.getLongExtra("taskid", 0));
        assertEquals("周报", task.getString("task_name"));
        // Index 0 is the mail delivered at the start; the task's mail goes to the members, here
        // only the creator.
        MimeMessage sent = mail.getReceivedMessagesForDomain(ADDRESS)[1]; // to the members, the creator here
        assertEquals("[任务]周报", sent.getSubject());
        // The task's mail_id holds the Base64 form of the sent mail's Message-ID; flag 0 is the
        // default Base64 encoding.
        assertEquals(sent.getMessageID(), new String(android.util.Base64.decode(task.getString("mail_id"), 0)));
        MailEntity converted = MailProviderManager.getInstance(app).getMailById(toTask.getStringExtra("uuid"), toTask.getStringExtra("id"));
        // The source mail, found by the uuid and id the task Intent carried, is flagged as turned
        // into a task.
        assertTrue(new MailState(converted.getMailState()).isTaskFlag());
    }

    /** Waits for the writing screen's sending to end: the mails stand in the local Sent folder. */
    void sentLocally(int count) throws Exception {
        waitFor(() -> {
            // Reads the first 30 mails of the first account's Sent folder; null or another count
            // keeps the wait going.
            List<MailEntity> sent = MailProviderManager.getInstance(app).getMailbyType(MailConfigDO.getFirstUid(),
                    MailConfigDO.getInstance(null).getSentIndex(), 0, 30);
            return sent != null && sent.size() == count;
        });
    }

    /** The device's gallery: the photos under the card's DCIM folder, as the media store lists them. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers any query with one row per file in DCIM/Camera: DATA gets the path,
            // DISPLAY_NAME the name, and every other column the row index.
            MatrixCursor c = new MatrixCursor(columns);
            File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
            // listFiles gives null when the folder is missing, which yields an empty cursor.
            for (int i = 0; photos != null && i < photos.length; i++) {
                Object[] row = new Object[columns.length];
                for (int j = 0; j < columns.length; j++) {
                    row[j] = MediaStore.Images.Media.DATA.equals(columns[j]) ? photos[i].getPath()
                            : MediaStore.Images.Media.DISPLAY_NAME.equals(columns[j]) ? photos[i].getName() : i;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * Only query is used; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the writing screen from the list's write icon. */
    WriteMailActivity write(Activity inbox) throws Exception {
        inbox.findViewById(R.id.writeMailImg).performClick();
        // The write icon starts the writing screen through the app, so started waits for its
        // Intent.
        return Robolectric.buildActivity(WriteMailActivity.class, started(WriteMailActivity.class)).setup().get();
    }

    @Test
    public void writeAndSendWithAPhotoFromTheGallery() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        // The photo lives where the Gallery provider looks.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        // Registers Gallery under the media store's authority, so the photo picker's query lands
        // there.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        WriteMailActivity write = write(account(true));
        type(write, R.id.mail_write_receiver_edit, "zhoujie@xinghe.example.com");
        type(write, R.id.mail_write_subject_edit, "现场照片");
        type(write, R.id.mail_write_body_edit, "机房今天的照片。");

        write.findViewById(R.id.mail_write_attach_img).performClick();
        // The attach screen is started for a result; the test builds it and later hands its result
        // back by hand.
        Intent toAttach = shadowOf(write).getNextStartedActivityForResult().intent;
        Activity attach = Robolectric.buildActivity(MailAttachmentActivity.class, toAttach).setup().get();
        attach.findViewById(R.id.choose_attachment_from_photo_Layout).performClick();
        Intent toGallery = shadowOf(attach).getNextStartedActivityForResult().intent;
        Activity gallery = Robolectric.buildActivity(MailAttachmentChoosePhotoActivity.class, toGallery).setup().get();
        GridView grid = gallery.findViewById(R.id.image_list_gridview);
        // The grid is filled after the gallery query, so the test waits for its one photo.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.photo_imageView).performClick();
        gallery.findViewById(R.id.okButton).performClick();
        assertTrue(gallery.isFinishing());
        // Results travel back by hand: the gallery's to the attach screen, then the attach
        // screen's to the writer.
        shadowOf(attach).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertTrue(attach.isFinishing());
        shadowOf(write).receiveResult(toAttach, shadowOf(attach).getResultCode(), shadowOf(attach).getResultIntent());
        // The writer counts one attachment.
        assertEquals("1", text(write, R.id.mail_write_attach_count));

        write.findViewById(R.id.mail_write_send_img).performClick();
        // Send finishes the writing screen at once; delivery happens in the background.
        assertTrue(write.isFinishing());
        waitFor(() -> inbox("zhoujie").size() == 1);
        MimeMessage sent = inbox("zhoujie").get(0);
        assertEquals("现场照片", sent.getSubject());
        assertEquals("zhoujie@xinghe.example.com", sent.getAllRecipients()[0].toString());
        // The photo's file name appears among the decoded attachment names.
        assertTrue(words(sent).contains("IMG_0001.jpg"));
        // The sent mail is also kept in the local Sent folder.
        sentLocally(1);
    }

    /** The mails in a seed user's folder on the mail server, oldest first. */
    static List<StoredMessage> folder(String login, String name) {
        // The folder's messages as the mail server stores them for that user.
        return mail.getManagers().getImapHostManager().getFolder(mail.getUserManager().getUser(login), name).getMessages();
    }

    static List<MimeMessage> inbox(String login) {
        List<MimeMessage> mails = new ArrayList<>();
        for (StoredMessage m : folder(login, "INBOX")) mails.add(m.getMimeMessage());
        return mails;
    }

    /** A mail's texts and attachment names, decoded. */
    static String words(Part part) throws Exception {
        Object content = part.getContent();
        // Starts with the part's decoded file name and a space when it has one, then appends each
        // body part's words in order for a multipart or the text itself for a string; other
        // content adds nothing.
        StringBuilder words = new StringBuilder(part.getFileName() == null ? "" : MimeUtility.decodeText(part.getFileName()) + " ");
        if (content instanceof Multipart) {
            for (int i = 0; i < ((Multipart) content).getCount(); i++) words.append(words(((Multipart) content).getBodyPart(i)));
        } else if (content instanceof String) {
            words.append(content);
        }
        return words.toString();
    }

    static void tapInLatestDialog(String word) {
        // Finds the view in the latest dialog whose text equals the word and taps it; a missing
        // word throws on the null.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && word.contentEquals(((TextView) v).getText())).performClick();
    }

    /** Opens the list's first mail. */
    Activity openFirst(ListView list) throws Exception {
        // Position 1 is the first mail, past the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        return Robolectric.buildActivity(MailReceiveDetailActivity.class, started(MailReceiveDetailActivity.class)).setup().get();
    }

    /** Taps reply on the detail screen, then the popup's entry. */
    WriteMailActivity answer(Activity detail, int entry) throws Exception {
        detail.findViewById(R.id.mail_receive_detail_reply).performClick();
        // The reply button opens a popup; the entry chosen there starts the writing screen.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        // The writing screen is started from the detail activity, so its Intent is on the detail's
        // shadow.
        return Robolectric.buildActivity(WriteMailActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    @Test
    public void replyAndForwardAReceivedMail() throws Exception {
        GreenMailUtil.sendAttachmentEmail(ADDRESS, "zhoujie@xinghe.example.com", "接口文档", "见附件。", "GET /mail/list".getBytes(),
                "text/plain", "api.txt", "接口", mail.getSmtp().getServerSetup());
        ListView list = list(account(true));
        waitFor(() -> rows(list).size() == 1);
        Activity detail = openFirst(list);

        WriteMailActivity reply = answer(detail, R.id.mail_receive_detail_reply_textview);
        // The reply's subject is the original's with the reply prefix.
        assertEquals("回复：接口文档", text(reply, R.id.mail_write_subject_edit));
        type(reply, R.id.mail_write_body_edit, "收到，谢谢。");
        reply.findViewById(R.id.mail_write_send_img).performClick();
        waitFor(() -> inbox("zhoujie").size() == 1);
        MimeMessage answered = inbox("zhoujie").get(0);
        assertEquals("回复：接口文档", answered.getSubject());
        assertEquals("zhoujie@xinghe.example.com", answered.getAllRecipients()[0].toString());
        assertTrue(words(answered).contains("收到，谢谢。"));
        // The reply flag shows on the list row only after a refresh; until then reload pulls the
        // list down and returns false.
        waitFor(() -> new MailState(rows(list).get(0).getMailState()).isReplyFlag() || reload(list));
        sentLocally(1);

        WriteMailActivity forward = answer(detail, R.id.mail_receive_detail_forward);
        assertEquals("转发：接口文档", text(forward, R.id.mail_write_subject_edit));
        // A forward carries the original's attachment.
        assertEquals("1", text(forward, R.id.mail_write_attach_count));
        type(forward, R.id.mail_write_receiver_edit, "wuting@xinghe.example.com");
        forward.findViewById(R.id.mail_write_send_img).performClick();
        waitFor(() -> inbox("wuting").size() == 1);
        MimeMessage forwarded = inbox("wuting").get(0);
        assertEquals("wuting@xinghe.example.com", forwarded.getAllRecipients()[0].toString());
        assertTrue(words(forwarded).contains("api.txt"));
        // The remote id finds the mail in the local database for the forward check below.
        String original = rows(list).get(0).getMailRemoteId();
        // The forward flag is read from the local database by the first account's uid and that
        // remote id.
        waitFor(() -> new MailState(MailProviderManager.getInstance(app).getMailById(MailConfigDO.getFirstUid(), original).getMailState()).isForwardFlag());
    }

    /** Pulls the list down (false, so a waitFor keeps trying). */
    static boolean reload(ListView list) throws Exception {
        pullDown(list);
        // Always false, so a waitFor that ors it in keeps polling until its own condition holds.
        return false;
    }

    @Test
    public void aDraftIsSavedThenFinishedAndSent() throws Exception {
        MailBaseMoreActivity inbox = account(true);
        // The first refresh must have ended before the writing screen opens.
        settled(list(inbox));
        WriteMailActivity write = write(inbox);
        type(write, R.id.mail_write_receiver_edit, "zhoujie@xinghe.example.com");
        type(write, R.id.mail_write_subject_edit, "周会纪要");
        write.findViewById(R.id.mail_write_title_back).performClick(); // leave: save it as a draft
        // Taps the dialog's 保存 entry, which saves the draft and finishes the writing screen.
        tapInLatestDialog("保存");
        assertTrue(write.isFinishing());

        inbox.findViewById(R.id.mail_base_show_lay).performClick(); // the folder list: Drafts
        ListView folders = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mail_switch_list);
        // The folder list's positions follow the account's folder indexes, so the drafts index
        // serves as position and id.
        int drafts = MailConfigDO.getInstance(null).getDraftIndex();
        folders.performItemClick(folders.getAdapter().getView(drafts, null, folders), drafts, drafts);
        ListView list = list(inbox);
        // The draft may need a refresh to show, so the list is pulled down until it holds one
        // mail.
        waitFor(() -> rows(list).size() == 1 || reload(list));
        assertEquals("周会纪要", rows(list).get(0).getSubject());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // Opening a draft starts the writing screen rather than the detail screen.
        WriteMailActivity draft = Robolectric.buildActivity(WriteMailActivity.class, started(WriteMailActivity.class)).setup().get();
        // The draft keeps the subject typed before leaving.
        assertEquals("周会纪要", text(draft, R.id.mail_write_subject_edit));
        type(draft, R.id.mail_write_body_edit, "下周一十点。");
        draft.findViewById(R.id.mail_write_send_img).performClick();
        waitFor(() -> inbox("zhoujie").size() == 1);
        assertEquals("周会纪要", inbox("zhoujie").get(0).getSubject());
        assertTrue(words(inbox("zhoujie").get(0)).contains("下周一十点。"));
        // Sending the draft leaves one mail in the local Sent folder.
        sentLocally(1);
    }

    /** Three mails in the inbox, listed newest first. */
    ListView threeMails() throws Exception {
        // Three mails in the order delivered; the list shows the newest first.
        deliver("zhoujie@xinghe.example.com", "周报", "本周完成了接口联调。");
        deliver("wuting@xinghe.example.com", "市场活动", "下周三开会。");
        deliver("zhoujie@xinghe.example.com", "需求评审", "评审定在周五。");
        ListView list = list(account(true));
        waitFor(() -> rows(list).size() == 3);
        return list;
    }

    @Test
    public void searchFindsAMailAndOpensIt() throws Exception {
        threeMails();
        // The search icon is on the group's current screen, the account's list.
        mailScreen().findViewById(R.id.mail_search_imageView).performClick();
        Activity search = Robolectric.buildActivity(MailChangeSearchActivity.class, started(MailChangeSearchActivity.class)).setup().get();
        // Typing filters at once; only one of the three subjects holds the word.
        type(search, R.id.mail_list_index_search_input, "评审");
        ListView found = search.findViewById(R.id.mail_search_list);
        // The search list has no header, so the single match is at position 0.
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("需求评审", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.mail_item_subject)).getText().toString());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // The detail screen is started from the search screen, so its Intent is on the search
        // activity's shadow.
        Activity detail = Robolectric.buildActivity(MailReceiveDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("需求评审", text(detail, R.id.mail_receive_detail_head));
        // A word in no mail empties the list and shows the no-result text.
        type(search, R.id.mail_list_index_search_input, "没有这封");
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.mail_no_result_textView).getVisibility());
    }

    @Test
    public void batchMarksReadAndDeletesOnTheServer() throws Exception {
        ListView list = threeMails();
        // A long press on the first mail row opens the batch screen with that mail selected.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 0);
        Activity batch = Robolectric.buildActivity(MailBatchTextActivity.class, started(MailBatchTextActivity.class)).setup().get();
        ListView rows = batch.findViewById(R.id.mylistView);
        // Tapping the second row selects it too, which makes two.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals("已选择2封", text(batch, R.id.mail_selected_num));
        batch.findViewById(R.id.mail_mark_text).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mail_read_text).performClick();
        // The third row's mail is the one left unselected.
        String third = ((MailEntity) rows.getAdapter().getItem(2)).getSubject();
        // Marking read sets SEEN on the server for the two selected mails only.
        waitFor(() -> folder("huangqiang", "INBOX").stream().filter(m -> m.isSet(Flags.Flag.SEEN)).count() == 2);
        // Each mail on the server is seen exactly when it is not the third one.
        for (StoredMessage m : folder("huangqiang", "INBOX")) assertEquals(!third.equals(m.getMimeMessage().getSubject()), m.isSet(Flags.Flag.SEEN));

        // The third row is then tapped and the batch's delete confirmed.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        batch.findViewById(R.id.mail_delete_text).performClick();
        tapInLatestDialog("确定");
        // One mail leaves the server's inbox, which keeps two.
        waitFor(() -> folder("huangqiang", "INBOX").size() == 2);
        // The deleted mail is the third one, now in the server's Deleted Messages folder.
        assertEquals(third, folder("huangqiang", "Deleted Messages").get(0).getMimeMessage().getSubject());
        // The local inbox also holds two mails.
        assertEquals(2, MailProviderManager.getInstance(app).getMailbyType(MailConfigDO.getFirstUid(), MailConfigDO.getInstance(null).getInboxIndex(), 0, 30).size());
    }
}
