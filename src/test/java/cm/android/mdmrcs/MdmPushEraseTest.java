/*
 * Drives device management end to end against the stub backend: logging in signs the device up,
 * the push service yields a client id that is uploaded, and a push carrying an erase order wipes
 * app data. Each test starts with a logged-in user and a file written into the files dir, and the
 * wait in push ends once that file is gone. signUp must run before push, because push reuses the
 * DeviceManagerService controller that signUp builds. tearDown destroys both services and releases
 * Mdm before logging out.
 */
package cm.android.mdmrcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cm.android.app.control.DeviceManagerReceiver;
import cm.android.app.control.DeviceManagerService;
import cm.android.app.push.PushService;
import cm.android.custom.util.DESEncrypt;

import com.evrerel.ercs.LoggedIn;
import com.evrerel.ercs.desktop.Mdm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.backend.BackendServer;
import stubs.backend.MdmServer;

/** Device management: sign-up at login, the push client id and its upload, remote erase from a push. */
@RunWith(RobolectricTestRunner.class)
public class MdmPushEraseTest {
    /**
     * Started once for the class and shared by every test.
     */
    static BackendServer server;
    private LoggedIn user;
    private ServiceController<PushService> push;
    private ServiceController<DeviceManagerService> deviceManager;
    private File userFile;

    @BeforeClass
    public static void startServers() throws Exception {
        server = LoggedIn.startServers();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        user = new LoggedIn(server);
        // The erase is expected to delete this file, which both the wait in push and the first
        // test's assertion check.
        userFile = new File(user.app.getFilesDir(), "chat.db-journal");
        FileOutputStream out = new FileOutputStream(userFile);
        out.write("secret".getBytes());
        out.close();
    }

    @After
    public void tearDown() {
        if (push != null) push.destroy();
        if (deviceManager != null) deviceManager.destroy();
        Mdm.Release();
        user.logout();
    }

    /** Logs in, runs the MDM services the sign-up starts, and the token upload the push client id starts. */
    private String signUp(String phone) throws Exception {
        // Clearing the app's default preferences means the token the first test waits for can only
        // have been written during this run.
        user.app.getSharedPreferences(user.app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        user.login(phone);
        // The first start uses the intent that login queued; the second start, below, must carry
        // the init action whose extra is the client id. Start ids 1, 2 and 3 across the helpers
        // are kept distinct.
        push = Robolectric.buildService(PushService.class, user.startedService(PushService.class)).create().startCommand(0, 1);
        deviceManager = Robolectric.buildService(DeviceManagerService.class).create();
        Intent init = user.startedService(PushService.class);
        assertEquals("cm.android.intent.action.PUSH_SERVICE_INIT", init.getAction());
        push.withIntent(init).startCommand(0, 2);
        // The backend keys devices by this client id.
        return init.getStringExtra("token_getui");
    }

    /** Delivers a push payload to the app as the push SDK does and runs the service it starts. */
    private void push(byte[] payload) throws Exception {
        Intent getui = new Intent("com.igexin.sdk.action.750BOWtFvr8ehXdb6lzUi6");
        // The action code and the payload extra mirror what the push SDK broadcasts for a data
        // message.
        getui.putExtra("action", 10001);
        getui.putExtra("payload", payload);
        user.app.sendBroadcast(getui);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // frames pending since login hold the queue
        Intent started;
        // Skips the unrelated services started since login until it reaches the push-arrived one;
        // if there is none, started ends up null and the next assert fails.
        do {
            started = shadowOf(user.app).getNextStartedService();
            } while (started != null && !DeviceManagerReceiver.ACTION_PUSH_MSG_ARRIVED.equals(started.getAction()));
        assertNotNull(started);
        deviceManager.withIntent(started).startCommand(0, 3);
        // the payload is decoded on the manager's worker thread, the rest on the main thread
        for (int i = 0; i < 100 && userFile.exists(); i++) {
            // Runs up to 100 rounds of 20 ms real sleep, about 2 s in all, and each round also
            // advances the main looper's clock by 20 ms. The loop stops as soon as the file is
            // gone, so a push that erases nothing runs to the limit.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void signUpAtLoginUploadsTheClientIdAndAnErasePushWipesTheData() throws Exception {
        String clientId = signUp("13800000001");
        // The upload is asynchronous, so the test waits until the stored token equals the client
        // id before querying the stub server.
        LoggedIn.waitFor(() -> clientId.equals(user.app.getSharedPreferences(user.app.getPackageName(), Context.MODE_PRIVATE).getString("token_getui", "")));
        MdmServer.Device device = server.getMdm().getDevices().get(clientId);
        assertEquals("13800000001", device.username);
        assertEquals("2100100001", device.companyId);
        assertEquals(user.app.getPackageName(), device.deviceInfo.getString("packageName"));

        // orderErase returns one payload per device client id, and only this device's payload is
        // pushed.
        push(server.getMdm().orderErase("13800000001").get(clientId));

        assertFalse(userFile.exists());
        assertTrue(user.app.getSharedPreferences(user.app.getPackageName(), Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(ServiceHolder.isEmpty());
        // The erase must also announce that it has finished by broadcast; a matching intent
        // anywhere among the sent ones counts.
        boolean finished = false;
        for (Intent sent : shadowOf(user.app).getBroadcastIntents()) {
            finished |= "cm.mdm.android.intent.action.ERASE_DATA_FINISHED".equals(sent.getAction());
        }
        assertTrue(finished);
    }

    @Test
    public void pushOfAnotherTypeErasesNothing() throws Exception {
        signUp("13800000001");
        // A well-formed payload whose decoded type is 7 reaches the manager but must not erase
        // anything, so push waits out its full loop because the file stays.
        push(("{\"value\":\"" + DESEncrypt.encrypt("{\"type\":7}") + "\"}").getBytes());

        assertTrue(userFile.exists());
        assertFalse(ServiceHolder.isEmpty());
    }
}
