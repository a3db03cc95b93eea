package com.evrerel.ercs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.smackx.XMPPLoginConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.backend.BackendServer;

/** A seed user logged in from the login screen against a backend stand-in and prosody (as LoginFlowTest does). */
public class LoggedIn {
    public static final String PASSWORD = "abc123";
    public final RCSApp app = RCSApp.getInstance();
    public final BackendServer server;
    private ServiceController<MessageReceiveService> service;

    /** Starts prosody on xmpp.port unless it runs, and a backend stand-in (one per test class: each its own host
     * for the app's shared HTTP client, whose pool per host an earlier class may have used up). */
    public static BackendServer startServers() throws Exception {
        int port = Integer.getInteger("xmpp.port", 5222);
        try {
            new Socket("127.0.0.1", port).close();
        } catch (Exception notRunning) {
            ProcessBuilder pb = new ProcessBuilder(new File("stubs/prosody/run.sh").getAbsolutePath(), "start").inheritIO();
            pb.environment().put("PROSODY_PORT", String.valueOf(port));
            assertEquals(0, pb.start().waitFor());
        }
        System.setProperty("xmpp.port", String.valueOf(port));
        return BackendServer.start(0);
    }

    public LoggedIn(BackendServer server) {
        this.server = server;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ShadowChoreographer.setPaused(true);
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // one application per process on a device: the local broadcasts go to this test's one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        RCSApp.isAPPFirstRun = true;
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
    }

    /** Types the phone and password into the login screen and opens the tabs it leads to. */
    public MainTabActivity login(String phone) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(PASSWORD);
        activity.findViewById(R.id.bt_login).performClick();
        service = Robolectric.buildService(MessageReceiveService.class, startedService(MessageReceiveService.class))
                .create().startCommand(0, 1);
        try {
            return Robolectric.buildActivity(MainTabActivity.class, started(screen(MainTabActivity.class))).setup().get();
        } catch (AssertionError e) {
            throw new AssertionError("login of " + phone + " did not finish; last toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    public void logout() {
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
        RcsProvider.close(); // the next test opens its own user database
        ShadowChoreographer.setPaused(false);
        com.evrerel.ercs.util.http.HotPotHttpClient.closeHttpConnection(); // as the app's logout: no connections left to the next test
        // the app's preferences live in a static for the process: the next test class starts as a first run
        ((android.content.SharedPreferences) ReflectionHelpers.getStaticField(RCSSharedPreferences.class, "sp")).edit().clear().commit();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    /** The next started activity that is wanted (others are skipped), waiting for it. */
    public Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The next start of that service (other service starts are skipped), waiting for it. */
    public Intent startedService(Class<?> c) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && screen(c).test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    public static Predicate<Intent> screen(Class<?> c) {
        return i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
    }
}
