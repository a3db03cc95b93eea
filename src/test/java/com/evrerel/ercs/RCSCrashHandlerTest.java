/*
 * Checks the crash handler's log file and its upload. One test has the handler write an exception
 * into crash.log under the app's crash path, then has uploadCrashLog send it to a backend server,
 * which must receive it once while the file is deleted. Another test checks the file is still
 * written when the phone-state permission is denied. Each test runs its own backend on a free port
 * and points the app's EAS host at it.
 */
package com.evrerel.ercs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evrerel.smackx.XMPPLoginConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RCSCrashHandlerTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void crashIsLoggedThenUploadedAndDeleted() throws Exception {
        File log = new File(RCSApp.MTC_CRASH_LOG_PATH, "crash.log");
        // handleException reports it handled the exception and leaves the log file behind.
        assertTrue(new RCSCrashHandler().handleException(new IllegalStateException("boom")));
        assertTrue(log.isFile());

        RCSCrashHandler.uploadCrashLog("1.0");
        // The upload finishes asynchronously: up to 100 rounds of a 50 ms sleep and a main-looper
        // idle, about five seconds, until the file is gone.
        for (int i = 0; i < 100 && log.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(log.exists());
        assertEquals(1, server.getErrorLogs().size());
        Map<String, String> sent = server.getErrorLogs().get(0);
        // The form fields carry the version passed in and the logged exception text.
        assertEquals("1.0", sent.get("appversion"));
        assertTrue(sent.get("loginfo").contains("boom"));
    }

    @Test
    public void crashIsLoggedWithoutThePhoneStatePermission() throws Exception {
        File log = new File(RCSApp.MTC_CRASH_LOG_PATH, "crash.log");
        // Removes any file from an earlier test, so the read below sees only this exception.
        log.delete();
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow now refuses phone-state access while the handler gathers device
        // details.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertTrue(new RCSCrashHandler().handleException(new IllegalStateException("boom")));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("boom"));
    }
}
