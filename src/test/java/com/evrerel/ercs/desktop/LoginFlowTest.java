/*
 * Drives the login and account screens under Robolectric against a local backend and an XMPP
 * server on loopback. startServers probes the XMPP port, runs the prosody script only when nothing
 * answers, then starts the backend, whose port setUp gives the app as its EAS host. A test types
 * into LoginActivity, taps login, hands any started MessageReceiveService intent to a
 * ServiceController, and polls with waitFor while background threads work; started and
 * inLatestDialog find what the app opened. tearDown destroys the service and the XMPP connection
 * so each test begins without them.
 */
package com.evrerel.ercs.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.activity.ContactsIndexActivity;
import com.evrerel.ercs.mail.activity.MailBaseGroup;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.more.MoreActivity;
import com.evrerel.ercs.taskflow.TaskListActivity2;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.more.ProfileActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.view.DownloadProgressDialog;
import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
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
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.backend.BackendServer;

/** The start-and-account jobs, from the login screen against the backend stand-in and prosody on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Read from the xmpp.port system property, default 5222.
     */
    static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
    static final String PHONE = "13800000001", PASSWORD = "abc123";
    /**
     * Shared by all tests in the class: started once in startServers, stopped once after them.
     */
    static BackendServer server;
    /**
     * The receive service of the current test, null until a login starts one; tearDown destroys
     * it.
     */
    private ServiceController<MessageReceiveService> service;
    private RCSApp app;

    @BeforeClass
    public static void startServers() throws Exception {
        try {
            // Connecting and closing at once only checks that something listens on the port.
            new Socket("127.0.0.1", XMPP_PORT).close();
        } catch (Exception notRunning) {
            // The script's output goes to the test's console, it gets the port through
            // PROSODY_PORT, and a nonzero exit fails the class.
            ProcessBuilder pb = new ProcessBuilder(new File("stubs/prosody/run.sh").getAbsolutePath(), "start").inheritIO();
            pb.environment().put("PROSODY_PORT", String.valueOf(XMPP_PORT));
            assertEquals(0, pb.start().waitFor());
        }
        // Sets the property so later reads of xmpp.port agree with the port chosen here.
        System.setProperty("xmpp.port", String.valueOf(XMPP_PORT));
        // Port 0 lets the system pick a free port; setUp reads the real one through getPort.
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(); // frees the platform account for the next class's backend
    }

    @Before
    public void setUp() {
        app = RCSApp.getInstance();
        // RCSCrashHandler would end the test JVM on a background thread's exception
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // the login screen animates forever: frames run only as waitFor moves the clock
        ShadowChoreographer.setPaused(true);
        // a device creates the providers before the app starts, Robolectric on first use
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        // ActivityGroup (the tabs) needs the system context, which Robolectric leaves null
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // Reset for every test, since nextStartLogsInWithTheStoredCredentials sets it mid-test.
        RCSApp.isAPPFirstRun = true;
        // Only updatePromptDownloadsOrContinuesLater turns the newer build on, so each test starts
        // with it off.
        server.setNewerBuild(false);
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        // Service first, then the XMPP connection; the flag is cleared so the next test sees no
        // receive service running.
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 300 rounds of 100 ms of looper time plus 100 ms of real sleep, about 30 seconds;
        // the sleep gives background threads time, the looper step delivers what they posted.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.call());
    }

    /**
     * Drains the started-activity queue while polling; intents the predicate rejects are dropped
     * for good.
     */
    Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static Predicate<Intent> screen(Class<?> c) {
        // Only explicit intents match, by class name; an intent without a component never does.
        return i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
    }

    void startService(Intent intent) {
        service = Robolectric.buildService(MessageReceiveService.class, intent).create().startCommand(0, 1);
    }

    LoginActivity typeAndLogin(String phone, String password) {
        // setup takes the activity through create, start and resume before the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        // Only a login that got as far as starting the receive service leaves an intent here;
        // otherwise nothing is run.
        Intent started = shadowOf(activity).getNextStartedService();
        if (started != null) startService(started);
        return activity;
    }

    /** Logs the seed user in from the login screen and opens the screen it leads to. */
    MainTabActivity login() throws Exception {
        typeAndLogin(PHONE, PASSWORD);
        // MainTabActivity is built from the intent the login started, so it sees that intent's
        // extras.
        return Robolectric.buildActivity(MainTabActivity.class, started(screen(MainTabActivity.class))).setup().get();
    }

    static XMPPConnection connection() {
        return XmppConnectionManager.getInstance().getConnection();
    }

    /**
     * Depth-first, root first; returns the first match, or null.
     */
    static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    static View inLatestDialog(Predicate<View> wanted) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is dismissed.
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), wanted);
    }

    @Test
    public void seedUserLogsInToTheTabs() throws Exception {
        MainTabActivity main = login();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(ConversationListActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
        // Runs queued main-thread work so the empty-list view has its final visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((ViewGroup) tabs.getTabContentView().getChildAt(0)).findViewById(R.id.tv_conversation_empty).getVisibility());
        ViewGroup headers = main.findViewById(R.id.ll_tab_header_2);
        Class<?>[] screens = {ContactsIndexActivity.class, TaskListActivity2.class, MailBaseGroup.class, MoreActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Header 0 is the conversation tab, so header i + 1 opens screens[i].
            headers.getChildAt(i + 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
        // The mail tab is itself an activity group, which must have opened a child of its own.
        assertNotNull(((MailBaseGroup) main.getLocalActivityManager().getActivity("tab1003")).getLocalActivityManager().getCurrentActivity());
        assertTrue(connection().isAuthenticated());
        try (Cursor c = app.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, null, null, null)) {
            assertTrue(c.getCount() >= 12);
        }
    }

    @Test
    public void userOfTwoCompaniesPicksOneFirst() throws Exception {
        // This account belongs to two companies, so login first shows a list to pick from.
        typeAndLogin("13800000002", PASSWORD);
        waitFor(() -> inLatestDialog(v -> v instanceof ListView) != null);
        ((ListView) inLatestDialog(v -> v instanceof ListView)).performItemClick(null, 1, 1);
        // Picking position 1 stores that company's group id, and the XMPP user name joins the
        // prefixed phone to that group id.
        Robolectric.buildActivity(MainTabActivity.class, started(screen(MainTabActivity.class))).setup();
        assertEquals("2100200002", RCSSharedPreferences.getString("group_id", ""));
        assertTrue(connection().isAuthenticated());
        assertTrue(connection().getUser().startsWith("+8613800000002_2100200002@"));
    }

    @Test
    public void badInputAndWrongPasswordShowTheMessagesAndStay() throws Exception {
        LoginActivity a = typeAndLogin("", PASSWORD);
        // Empty phone: the toast names the username field.
        assertEquals(String.format(a.getString(R.string.hint_check_input_error), a.getString(R.string.username)), ShadowToast.getTextOfLatestToast());
        typeAndLogin("1380000", PASSWORD);
        // A too-short number: the toast's format argument is a sample number.
        assertEquals(String.format(a.getString(R.string.hint_check_phone_num_error), "13812345678"), ShadowToast.getTextOfLatestToast());
        typeAndLogin(PHONE, "");
        assertEquals(String.format(a.getString(R.string.hint_check_input_error), a.getString(R.string.password)), ShadowToast.getTextOfLatestToast());
        LoginActivity b = typeAndLogin(PHONE, "wrong");
        // The server refuses with 401; the toast is CommonUtil's text for that code plus the code
        // in parentheses, and it arrives after the background request, hence waitFor.
        String expected = CommonUtil.getErrorMessage(401) + " (401) ";
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // The failed login leaves the screen open with its input form showing.
        assertFalse(b.isFinishing());
        assertEquals(View.VISIBLE, b.findViewById(R.id.login_input_layout).getVisibility());
    }

    @Test
    public void nextStartLogsInWithTheStoredCredentials() throws Exception {
        login();
        // Service, connection and flags are reset as on a cold start, while stored credentials
        // stay.
        service.destroy();
        service = null;
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isAPPFirstRun = true;
        RCSApp.isReceiveServiceRunning = false;
        // Built with no intent, as a launch would be; it must start the receive service itself.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        startService(shadowOf(main).getNextStartedService());
        // A visible tab host marks the stored-credential login as done.
        waitFor(() -> main.findViewById(android.R.id.tabhost).getVisibility() == View.VISIBLE);
        assertTrue(connection().isAuthenticated());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutFromTheProfileScreenReturnsToLogin() throws Exception {
        login();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.btn_logout).performClick();
        // The logout confirmation is the dialog's TextView showing the logout string.
        inLatestDialog(v -> v instanceof TextView && profile.getString(R.string.logout).contentEquals(((TextView) v).getText())).performClick();
        // The login screen comes back through an intent with that action, and building it from
        // that intent must leave the password empty.
        Intent next = started(i -> "action_user_login_out".equals(i.getAction()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        // Disconnection happens in the background, so it is polled.
        waitFor(() -> connection() == null || !connection().isConnected());
    }

    @Test
    public void secondLoginElsewhereShowsTheConflictDialogThenLogin() throws Exception {
        login();
        // A second client without TLS logs in with the app's own name and resource, so the XMPP
        // server replaces the app's session and the app opens ConfictActivity.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", XMPP_PORT);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection other = new XMPPTCPConnection(config);
        other.connect();
        String user = connection().getUser();
        other.login(StringUtils.parseName(user), PASSWORD, StringUtils.parseResource(user));
        ActivityController<ConfictActivity> conflict = Robolectric.buildActivity(ConfictActivity.class, started(screen(ConfictActivity.class))).setup();
        conflict.get().findViewById(R.id.dialog_ok_btn).performClick();
        // Leaving the conflict screen is simulated by pausing and stopping it; the app then heads
        // to login.
        conflict.pause().stop();
        started(i -> "action_user_login_out".equals(i.getAction()));
        // Closes the second client so it outlives no test.
        other.disconnect();
    }

    @Test
    public void findPasswordAnswersKnownAndUnknownNumbers() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(PHONE);
        login.findViewById(R.id.btn_find_psd).performClick();
        FindPsdActivity a = Robolectric.buildActivity(FindPsdActivity.class, started(screen(FindPsdActivity.class))).setup().get();
        // Nothing is typed on this screen before the first tap; the phone typed on the login
        // screen is what it relies on.
        a.findViewById(R.id.btn_find_psd).performClick();
        waitFor(() -> a.getString(R.string.str_find_psd_success).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) a.findViewById(R.id.et_phone_num)).setText("13700000000");
        a.findViewById(R.id.btn_find_psd).performClick();
        // A number the server does not know yields this exact toast text.
        waitFor(() -> "该手机号码未注册".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updatePromptDownloadsOrContinuesLater() throws Exception {
        // setUp turns this back off for the other tests.
        server.setNewerBuild(true);
        typeAndLogin(PHONE, PASSWORD);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        DownloadProgressDialog first = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
        // OK downloads the build; the app then starts a VIEW intent of the APK MIME type.
        first.getOkBtn().performClick();
        Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must be 8 * 1024 = 8192 bytes.
        assertEquals(8 * 1024, new File(install.getData().getPath()).length());

        // Destroyed here because typeAndLogin replaces the field with the next service.
        service.destroy();
        typeAndLogin(PHONE, PASSWORD);
        // The latest dialog stays the first one until a new prompt shows, so it must differ.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog && ShadowDialog.getLatestDialog() != first);
        ((DownloadProgressDialog) ShadowDialog.getLatestDialog()).getCancelBtn().performClick();
        // Cancel skips the update and login carries on to the main screen.
        started(screen(MainTabActivity.class));
    }
}
