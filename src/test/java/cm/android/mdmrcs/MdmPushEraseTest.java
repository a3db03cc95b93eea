package cm.android.mdmrcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cm.android.app.control.DeviceManagerReceiver;
import cm.android.app.control.DeviceManagerService;
import cm.android.app.push.PushService;
import cm.android.custom.MyManager;
import cm.android.custom.util.DESEncrypt;

import com.evrerel.ercs.desktop.Mdm;
import com.evrerel.ercs.desktop.ProfileDO;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MdmPushEraseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PushService> push;
    private ServiceController<DeviceManagerService> deviceManager;
    private File userFile;

    @Before
    public void setUp() throws Exception {
        userFile = new File(app.getFilesDir(), "chat.db-journal");
        FileOutputStream out = new FileOutputStream(userFile);
        out.write("secret".getBytes());
        out.close();
        app.getSharedPreferences("user_settings", 0).edit().putString("account", "13800000001").commit();

        ProfileDO profile = ProfileDO.getInstance();
        profile.uid = "13800000001";
        profile.groupCode = "2100100001";
        profile.companyName = "Xinghe";
        Mdm.Init();
        assertEquals("13800000001", MyManager.getPreference().getString("username", ""));
        push = Robolectric.buildService(PushService.class).create();
        deviceManager = Robolectric.buildService(DeviceManagerService.class).create();
    }

    @After
    public void tearDown() {
        push.destroy();
        deviceManager.destroy();
        Mdm.Release();
    }

    /** delivers a push payload as the push SDK does and runs the service it starts */
    private void push(String decryptedValue) throws InterruptedException {
        Intent getui = new Intent("com.igexin.sdk.action.750BOWtFvr8ehXdb6lzUi6");
        getui.putExtra("action", 10001);
        getui.putExtra("payload", ("{\"value\":\"" + DESEncrypt.encrypt(decryptedValue) + "\"}").getBytes());
        app.sendBroadcast(getui);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !DeviceManagerReceiver.ACTION_PUSH_MSG_ARRIVED.equals(started.getAction()));
        assertNotNull(started);
        deviceManager.withIntent(started).startCommand(0, 1);
        // the payload is decoded on the manager's worker thread, the rest on the main thread
        for (int i = 0; i < 100 && userFile.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void erasePushRemovesFilesAndPreferences() throws Exception {
        push("{\"type\":1}");

        assertFalse(userFile.exists());
        assertNull(app.getSharedPreferences("user_settings", 0).getString("account", null));
        assertTrue(ServiceHolder.isEmpty());
        boolean finished = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            finished |= "cm.mdm.android.intent.action.ERASE_DATA_FINISHED".equals(sent.getAction());
        }
        assertTrue(finished);
    }

    @Test
    public void pushOfAnotherTypeErasesNothing() throws Exception {
        push("{\"type\":7}");

        assertTrue(userFile.exists());
        assertEquals("13800000001", app.getSharedPreferences("user_settings", 0).getString("account", null));
        assertFalse(ServiceHolder.isEmpty());
    }
}
