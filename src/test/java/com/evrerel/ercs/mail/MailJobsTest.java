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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.mail.activity.MailAttachmentDownloadActivity;
import com.evrerel.ercs.mail.activity.MailBaseGroup;
import com.evrerel.ercs.mail.activity.MailReceiveDetailActivity;
import com.evrerel.ercs.mail.activity.MailAdvancedConfigActivity;
import com.evrerel.ercs.mail.activity.MailBaseMoreActivity;
import com.evrerel.ercs.mail.activity.MailConfigActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.more.MailMoreConfigActivity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.plugincenterplat.plugincenter.RefreshListView;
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
import java.nio.file.Files;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.backend.BackendServer;
import stubs.mail.MailServer;

/** The mail jobs from the Mail tab after a login, against GreenMail, the backend stand-in and prosody on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
    static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
    static final String PHONE = "13800000008", ADDRESS = "huangqiang@xinghe.example.com", PASSWORD = "abc123";
    static BackendServer server;
    static MailServer mail;
    private ServiceController<MessageReceiveService> service;
    private RCSApp app;
    private MainTabActivity tabs;

    @BeforeClass
    public static void startServers() throws Exception {
        try {
            new Socket("127.0.0.1", XMPP_PORT).close();
        } catch (Exception notRunning) {
            ProcessBuilder pb = new ProcessBuilder(new File("stubs/prosody/run.sh").getAbsolutePath(), "start").inheritIO();
            pb.environment().put("PROSODY_PORT", String.valueOf(XMPP_PORT));
            assertEquals(0, pb.start().waitFor());
        }
        System.setProperty("xmpp.port", String.valueOf(XMPP_PORT));
        if (server == null) server = BackendServer.start(0);
        if (mail == null) mail = MailServer.start(0, 0, 0);
    }

    @Before
    public void setUp() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        app = RCSApp.getInstance();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ShadowChoreographer.setPaused(true);
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        RCSApp.isAPPFirstRun = true;
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
        RcsProvider.close(); // the next test's login opens the user's database afresh
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    /** The next Intent started for the screen, waiting for it. */
    Intent started(Class<?> screen) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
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
        login.findViewById(R.id.bt_login).performClick();
        service = Robolectric.buildService(MessageReceiveService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
        tabs = Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup().get();
        ((ViewGroup) tabs.findViewById(R.id.ll_tab_header_2)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((MailBaseGroup) tabs.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    Activity mailScreen() {
        return MailBaseGroup.getInstance().getLocalActivityManager().getCurrentActivity();
    }

    /** Waits for a toast of the string. */
    static void toast(Activity a, int id) throws Exception {
        waitFor(() -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void setUpWithGuessedSettingsRefusesAWrongPassword() throws Exception {
        MailServer guessable = null; // pop3.xinghe.example.com:110, where the guess looks first
        for (int i = 0; guessable == null; i++) {
            try {
                guessable = MailServer.start(-1, 110, -1);
            } catch (IllegalStateException busy) { // another run on this machine holds the port for a moment
                if (i == 60) throw busy;
                Thread.sleep(1000);
            }
        }
        try {
            Activity config = mailTab();
            assertEquals(MailConfigActivity.class, config.getClass());
            assertEquals(ADDRESS, text(config, R.id.mail_config_user));
            type(config, R.id.mail_config_passwd, "wrong");
            config.findViewById(R.id.mail_config_ok_btn).performClick();
            toast(config, R.string.error_try_again);
            assertEquals(config, mailScreen());
            type(config, R.id.mail_config_passwd, PASSWORD);
            config.findViewById(R.id.mail_config_ok_btn).performClick();
            waitFor(() -> mailScreen() instanceof MailBaseMoreActivity);
            MailConfigDO account = MailConfigDO.getInstance(null);
            assertEquals("pop3.xinghe.example.com:110", account.getReceiveHost() + ":" + account.getReceivePort());
            assertTrue(account.isPop3());
        } finally {
            guessable.stop();
        }
    }

    @Test
    public void advancedSettingsTakeHostPortsAndTheCorrectedPassword() throws Exception {
        Activity config = mailTab();
        type(config, R.id.mail_config_passwd, "wrong");
        config.findViewById(R.id.mail_config_ok_btn).performClick();
        Activity advanced = Robolectric.buildActivity(MailAdvancedConfigActivity.class, started(MailAdvancedConfigActivity.class)).setup().get();
        assertEquals(ADDRESS, text(advanced, R.id.mail_advanced_config_user));
        type(advanced, R.id.mail_receive_host, "imap.xinghe.example.com");
        assertEquals("143", text(advanced, R.id.mail_receive_port));
        type(advanced, R.id.mail_receive_port, String.valueOf(mail.getImap().getPort()));
        type(advanced, R.id.mail_send_host, "smtp.xinghe.example.com");
        type(advanced, R.id.mail_send_port, String.valueOf(mail.getSmtp().getPort()));
        advanced.findViewById(R.id.mail_advanced_config_ok_btn).performClick();
        toast(advanced, R.string.error_try_again);
        type(advanced, R.id.mail_advanced_config_passwd, PASSWORD);
        advanced.findViewById(R.id.mail_advanced_config_ok_btn).performClick();
        waitFor(() -> mailScreen() instanceof MailBaseMoreActivity);
        assertTrue(advanced.isFinishing());
        MailConfigDO account = MailConfigDO.getInstance(null);
        assertEquals("imap", account.getReceiveType());
        assertEquals(PASSWORD, account.getPassword());
    }

    /** Sets the seed user's account up through the advanced settings (the guess finds nothing) and opens its list. */
    MailBaseMoreActivity account(boolean imap) throws Exception {
        Activity config = mailTab();
        type(config, R.id.mail_config_passwd, PASSWORD);
        config.findViewById(R.id.mail_config_ok_btn).performClick();
        Activity advanced = Robolectric.buildActivity(MailAdvancedConfigActivity.class, started(MailAdvancedConfigActivity.class)).setup().get();
        type(advanced, R.id.mail_receive_host, imap ? "imap.xinghe.example.com" : "pop3.xinghe.example.com");
        type(advanced, R.id.mail_receive_port, String.valueOf(imap ? mail.getImap().getPort() : mail.getPop3().getPort()));
        type(advanced, R.id.mail_send_host, "smtp.xinghe.example.com");
        type(advanced, R.id.mail_send_port, String.valueOf(mail.getSmtp().getPort()));
        advanced.findViewById(R.id.mail_advanced_config_ok_btn).performClick();
        waitFor(() -> mailScreen() instanceof MailBaseMoreActivity);
        return (MailBaseMoreActivity) mailScreen();
    }

    static void deliver(String from, String subject, String body) {
        GreenMailUtil.sendTextEmail(ADDRESS, from, subject, body, mail.getSmtp().getServerSetup());
    }

    static ListView list(Activity a) {
        return (ListView) find(a.getWindow().getDecorView(), v -> v instanceof RefreshListView || v instanceof ListView && v.isShown());
    }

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
        List<MailEntity> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof MailEntity) rows.add((MailEntity) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Pulls the list down once its refresh header has gone. */
    static void pullDown(ListView list) throws Exception {
        waitFor(() -> ReflectionHelpers.<View>getField(list, "mHeader").getVisibility() == View.GONE);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    void receiveAndRefresh(boolean imap) throws Exception {
        deliver("zhoujie@xinghe.example.com", "周报", "本周完成了接口联调。");
        MailBaseMoreActivity inbox = account(imap);
        ListView list = list(inbox);
        waitFor(() -> rows(list).size() == 1);
        assertEquals("周报", rows(list).get(0).getSubject());
        deliver("wuting@xinghe.example.com", "市场活动", "下周三开会。");
        pullDown(list);
        waitFor(() -> rows(list).size() == 2);
        assertEquals("市场活动", rows(list).get(0).getSubject());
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
        pullDown(list(account(true))); // waits for the first refresh to end
        MailMoreConfigActivity settings = Robolectric.buildActivity(MailMoreConfigActivity.class).setup().get();
        settings.findViewById(R.id.mail_refresh_txt).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((NumberPicker) rate.findViewById(R.id.mail_set_time_minute)).setValue(0);
        rate.findViewById(R.id.mail_set_time_ok).performClick();
        assertEquals("实时刷新", text(settings, R.id.mail_refresh_txt));
        ((ViewGroup) tabs.findViewById(R.id.ll_tab_header_2)).getChildAt(0).performClick(); // away from the mail list
        Intent start = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && RefreshService.class.getName().equals(i.getComponent().getClassName())) start = i;
        }
        ServiceController<RefreshService> refresh = Robolectric.buildService(RefreshService.class, start).create().startCommand(0, 1);
        try {
            deliver("zhoujie@xinghe.example.com", "需求评审", "请看附件。");
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(nm).getNotification(10086) != null);
            Notification n = shadowOf(nm).getNotification(10086);
            assertEquals("1封新邮件", shadowOf(n).getContentTitle());
            assertEquals("来自周杰等1人", shadowOf(n).getContentText());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(5, open.getIntExtra("notification_type", -1));
            assertEquals("需求评审", MailProviderManager.getInstance(app).getMailById(open.getStringExtra("uuid"), open.getStringExtra("mailId")).getSubject());
        } finally {
            refresh.destroy();
            MailSetting.refreshRate = 15;
        }
    }

    @Test
    public void detailShowsTheMailAndItsAttachmentOpensSavesAndDownloads() throws Exception {
        GreenMailUtil.sendAttachmentEmail(ADDRESS, "zhoujie@xinghe.example.com", "接口文档", "见附件。", "GET /mail/list".getBytes(),
                "text/plain", "api.txt", "接口", mail.getSmtp().getServerSetup());
        ListView list = list(account(true));
        waitFor(() -> rows(list).size() == 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.mail_item_attach).getVisibility());
        list.performItemClick(row, 1, 0);
        Activity detail = Robolectric.buildActivity(MailReceiveDetailActivity.class, started(MailReceiveDetailActivity.class)).setup().get();
        assertEquals("接口文档", text(detail, R.id.mail_receive_detail_head));
        assertEquals("周杰", text(detail, R.id.mail_receive_detail_from));
        ListView attachments = detail.findViewById(R.id.mail_receive_detail_list);
        waitFor(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);
        assertEquals("附件：共1个", text(detail, R.id.mail_receive_detail_attach_num));
        View attachment = attachments.getAdapter().getView(0, null, attachments);

        attachment.findViewById(R.id.mail_receive_detail_list_img).performClick(); // open
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        File local = new File(view.getData().getPath());
        assertEquals("GET /mail/list", new String(Files.readAllBytes(local.toPath())));

        attachment.findViewById(R.id.mail_receive_detail_list_download).performClick(); // save to the card
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the card's root
        File saved = new File(Environment.getExternalStorageDirectory(), "api.txt");
        waitFor(saved::exists);
        assertEquals("GET /mail/list", new String(Files.readAllBytes(saved.toPath())));

        MailGlobal.deleteMailCache(); // More > clear cache: the next tap downloads it again
        assertFalse(local.exists());
        attachment.findViewById(R.id.mail_receive_detail_list_download).performClick();
        Intent download = shadowOf(detail).getNextStartedActivity();
        ActivityController<MailAttachmentDownloadActivity> loading = Robolectric.buildActivity(MailAttachmentDownloadActivity.class, download).setup();
        waitFor(() -> loading.get().isFinishing());
        assertEquals("GET /mail/list", new String(Files.readAllBytes(local.toPath())));
    }
}
