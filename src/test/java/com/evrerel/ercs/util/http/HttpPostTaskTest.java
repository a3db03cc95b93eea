/*
 * Runs HttpPostTask and HttpGetTask synchronously by calling doInBackground on the test thread. A
 * fresh BackendServer is used per test, and the EAS host points at it. A correct stored password
 * must answer the login challenge, giving 200 and a session cookie. A wrong password must end in
 * 401 with a null body. A plain server with no compression must have its JSON body returned
 * unchanged.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTaskTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is then written into the EAS host so that
        // URLHandler requests reach this server.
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
        String body = task.doInBackground(URLHandler.getRequest("login"));
        assertEquals(200, task.getResponseCode());
        assertTrue(body.contains("uinfo"));
        // A successful login must leave the task holding the session cookie.
        assertNotNull(task.mSessionCookie);
    }

    @Test
    public void wrongPasswordEndsIn401() {
        RCSSharedPreferences.putString(RCSSharedPreferences.PASSWORD, "wrong");
        HttpPostTask task = new HttpPostTask();
        // After the challenge fails, the task returns null rather than an error body.
        assertNull(task.doInBackground(URLHandler.getRequest("login")));
        assertEquals(401, task.getResponseCode());
    }

    @Test
    public void aGetAnsweredWithoutCompressionKeepsItsBody() throws Exception {
        // a server that ignores Accept-Encoding and answers plain JSON
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sets no Content-Encoding header and ignores Accept-Encoding, so the task has to read the
        // body as plain bytes.
        plain.createContext("/", ex -> {
            byte[] body = "{\"status\":\"1\",\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        plain.start();
        try {
            HttpGetTask task = new HttpGetTask();
            String body = task.doInBackground("http://127.0.0.1:" + plain.getAddress().getPort() + "/eas/check");
            assertEquals(200, task.getResponseCode());
            assertEquals("{\"status\":\"1\",\"msg\":\"ok\"}", body);
        } finally {
            plain.stop(0);
        }
    }
}
