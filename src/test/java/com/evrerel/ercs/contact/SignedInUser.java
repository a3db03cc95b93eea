package com.evrerel.ercs.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.Mdm;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.notification.NotificationMsgManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.smackx.XMPPLoginConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.backend.BackendServer;

/** A seed user logged in from the login screen against the class's backend stand-in and prosody (the xmpp.port one). */
public abstract class SignedInUser {
    public static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
    public static final String PASSWORD = "abc123";
    protected static BackendServer server;
    protected RCSApp app;
    protected MainTabActivity main;
    private ServiceController<MessageReceiveService> service;
    private static SignedInUser current;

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
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpApp() {
        current = this;
        app = RCSApp.getInstance();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ShadowChoreographer.setPaused(true);
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        RCSApp.isAPPFirstRun = true;
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
        ReflectionHelpers.setStaticField(Mdm.class, "mdmSdk", null); // registered with an earlier test's application
        ReflectionHelpers.setStaticField(NotificationMsgManager.class, "instance", null); // holds an earlier one's resolver
    }

    @After
    public void tearDownApp() {
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
        RcsProvider.close(); // the next test opens its own user database
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle(100);
            if (current != null) current.system();
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the app starts that the predicate wants (others are skipped). */
    public Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The next intent the activity started for a result that the predicate wants. */
    public static Intent startedForResult(Activity a, Predicate<Intent> wanted) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (wanted.test(i.intent)) return i.intent;
        }
        throw new AssertionError("not started");
    }

    public static Predicate<Intent> screen(Class<?> c) {
        return i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
    }

    /** Builds and shows the next started activity of that class. */
    public <T extends Activity> T open(Class<T> c) throws Exception {
        return Robolectric.buildActivity(c, started(screen(c))).setup().get();
    }

    /** Logs in from the login screen; returns the main screen it opens. */
    public MainTabActivity login(String phone, String password) throws Exception {
        return login(phone, password, -1);
    }

    /** The same, picking that company in the company dialog (a user of several; -1: none shows). */
    public MainTabActivity login(String phone, String password, int company) throws Exception {
        if (company >= 0) { // no company remembered from an earlier login
            RCSSharedPreferences.putString("company_id", "");
            RCSSharedPreferences.putString("group_id", "");
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        runService(shadowOf(activity).getNextStartedService());
        if (company >= 0) {
            waitFor(() -> inLatestDialog(v -> v instanceof ListView) != null);
            ((ListView) inLatestDialog(v -> v instanceof ListView)).performItemClick(null, company, company);
        }
        return main = open(MainTabActivity.class);
    }

    /** The receive service ends when the app stopped it. */
    void stops() {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null && MessageReceiveService.class.getName().equals(i.getComponent().getClassName())) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Runs the receive service the app started (as the system would). */
    public void runService(Intent started) {
        stops();
        if (started != null && service != null) {
            service.withIntent(started).startCommand(0, 2);
        } else if (started != null) {
            service = Robolectric.buildService(MessageReceiveService.class, started).create().startCommand(0, 1);
        }
    }

    /** What the system does with the receive service the app starts and stops meanwhile. */
    public void system() {
        stops();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && MessageReceiveService.class.getName().equals(i.getComponent().getClassName())) {
                runService(i);
            }
        }
    }

    public ViewGroup tabHeaders() {
        return main.findViewById(R.id.ll_tab_header_2);
    }

    /** Logs in and taps the tab header i (0 messages ... 4 More); returns that tab's screen. */
    public Activity tab(String phone, int i) throws Exception {
        login(phone, PASSWORD);
        tabHeaders().getChildAt(i).performClick();
        idle(0);
        return main.getLocalActivityManager().getCurrentActivity();
    }

    public static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    public static Predicate<View> text(String s) {
        return v -> v instanceof TextView && v.getVisibility() == View.VISIBLE && s.contentEquals(((TextView) v).getText());
    }

    /** A view in the latest dialog, if it is showing. */
    public static View inLatestDialog(Predicate<View> wanted) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), wanted);
    }
}
