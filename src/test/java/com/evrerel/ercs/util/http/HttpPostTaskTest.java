package com.evrerel.ercs.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.smackx.XMPPLoginConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTaskTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        XMPPLoginConfig.getInstance().setEasHost("127.0.0.1:" + server.getPort());
        RCSSharedPreferences.putString(RCSSharedPreferences.ACCOUNT, "13800000001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginAnswersTheChallengeWithTheRightPassword() {
        RCSSharedPreferences.putString(RCSSharedPreferences.PASSWORD, "abc123");
        HttpPostTask task = new HttpPostTask();
        String body = task.doInBackground(URLHandler.getReqeust("login"));
        assertEquals(200, task.getResponseCode());
        assertTrue(body.contains("uinfo"));
        assertNotNull(task.mSessionCookie);
    }

    @Test
    public void wrongPasswordEndsIn401() {
        RCSSharedPreferences.putString(RCSSharedPreferences.PASSWORD, "wrong");
        HttpPostTask task = new HttpPostTask();
        assertNull(task.doInBackground(URLHandler.getReqeust("login")));
        assertEquals(401, task.getResponseCode());
    }
}
