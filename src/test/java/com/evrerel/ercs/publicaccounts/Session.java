package com.evrerel.ercs.publicaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.util.http.HotPotHttpClient;
import com.evrerel.ercs.publicaccounts.data.ContentProviderDAO;
import com.cmcc.eas.OfficeApprovalUtils;
import com.cmcc.eas.data.ContentProviderApprovalDAO;
import com.evrerel.smackx.XMPPLoginConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.backend.BackendServer;

/** A seed user logged in from the login screen against the backend stand-in and prosody, as LoginFlowTest does. */
public class Session {
    public static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
    public static BackendServer server; // the class's

    public final RCSApp app = RCSApp.getInstance();
    private ServiceController<MessageReceiveService> service;
    public MainTabActivity main;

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
        server.getPlatform().connect();
    }

    public static void stopServers() {
        server.stop();
    }

    /** Logs phone in (password abc123) and opens the tabs; returns when the XMPP session is up. */
    public MainTabActivity login(String phone) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ShadowChoreographer.setPaused(true);
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        // one application per process on a device: the singletons that keep a context take this test's
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (Class<?> c : new Class<?>[] {ContentProviderDAO.class, ContentProviderApprovalDAO.class, PublicAccountsUtils.class,
                OfficeApprovalUtils.class}) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        RCSApp.isAPPFirstRun = true;
        server.setNewerBuild(false);
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("abc123");
        login.findViewById(R.id.bt_login).performClick();
        service = Robolectric.buildService(MessageReceiveService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
        main = Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup().get();
        waitFor(() -> XmppConnectionManager.getInstance().getConnection() != null
                && XmppConnectionManager.getInstance().getConnection().isAuthenticated());
        return main;
    }

    public void logout() {
        if (service != null) service.destroy();
        XmppConnectionManager.getInstance().destroyConnection();
        RCSApp.isReceiveServiceRunning = false;
        ShadowChoreographer.setPaused(false);
        HotPotHttpClient.closeHttpConnection(); // as the app's logout: the next test's connections are its own
        RcsProvider.close(); // the next test opens its own user database
        // the app's preferences live in a static for the process: the next test starts as a first run
        ((SharedPreferences) ReflectionHelpers.getStaticField(RCSSharedPreferences.class, "sp")).edit().clear().commit();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** The next activity the app starts that is of class c (others started before it are passed over). */
    public Intent started(Class<?> c) throws Exception {
        return started(i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()));
    }

    public Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Builds and shows the activity the app started next of class c. */
    public <T extends Activity> T open(Class<T> c) throws Exception {
        return Robolectric.buildActivity(c, started(c)).setup().get();
    }

    public static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }
}
