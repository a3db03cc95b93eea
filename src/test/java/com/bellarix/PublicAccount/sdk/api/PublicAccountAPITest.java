/*
 * Tests the public-account SDK against an in-process HTTP server. Each test queues a canned reply
 * under a msgname and the SDK is pointed at the server in setUp. call registers a callback for a
 * result tag, runs the request and pumps the main looper until the SDK answers. The handler
 * records each request body by msgname so that tests can check what the SDK sent. Results arrive
 * as a code plus a map keyed by the same tag, holding parsed entities on success and the HTTP
 * status on failure.
 */
package com.bellarix.PublicAccount.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application the SDK is initialised with and the main looper that call
 * pumps.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountAPITest {

    /**
     * XML declaration prefixed to every well-formed reply body.
     */
    private static final String HEAD = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>";

    private HttpServer server;
    /** reply body and HTTP status per msgname */
    private final Map<String, String[]> replies = new HashMap<String, String[]>();
    /**
     * The last request body per msgname, written on the server's thread and read after call
     * returns.
     */
    private final Map<String, String> requests = new HashMap<String, String>();
    /**
     * Fetched from the factory singleton when the test object is built, which is before initSDK
     * runs in setUp.
     */
    private final IPublicAccountAPI api = PublicAccountAPIFactory.getInstance().getAPI();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back for the SDK's URL; a backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/padata/eclient/msg", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Routes by the msgname request header; each test must queue a reply for every
                // msgname it triggers, otherwise reply is null and the exchange fails.
                String msgname = ex.getRequestHeaders().getFirst("msgname");
                InputStream in = ex.getRequestBody();
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // would make next() throw.
                requests.put(msgname, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                String[] reply = replies.get(msgname);
                byte[] body = reply[0].getBytes("UTF-8");
                ex.getResponseHeaders().add("msgname", msgname);
                // The status comes from the reply pair, for example "503" in the failure test, and
                // the length is the exact byte count of the UTF-8 body.
                ex.sendResponseHeaders(Integer.parseInt(reply[1]), body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The SDK gets the test user's number and this server's URL with the port the OS bound.
        PublicAccountAPIFactory.getInstance().initSDK(RuntimeEnvironment.getApplication(), "13800000001",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/padata/eclient/msg");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** runs the request and waits for the SDK's answer under tag */
    private Object[] call(int tag, Runnable request) throws InterruptedException {
        // Slot 0 holds the result code and slot 1 the result map; slot 0 staying null means there
        // is no answer yet.
        final Object[] answer = new Object[2];
        PublicAccountCallback callback = new PublicAccountCallback() {
            @Override
            public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
                answer[0] = resCode;
                answer[1] = map;
            }
        };
        // Registered before the request runs, so a fast answer cannot be missed.
        DispatchController.getInstance().register(tag, callback);
        request.run();
        // Waits at most 500 rounds of 20 ms, about 10 s, idling the main looper each round so
        // anything the SDK posted there runs; the array may still be empty when the wait gives up.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // DispatchController is a singleton, so unregistering keeps later requests on the same tag
        // from reaching this callback.
        DispatchController.getInstance().unregister(tag, callback);
        return answer;
    }

    @Test
    public void followedAccountsReplyBecomesEntities() throws Exception {
        // Two accounts, the second with an empty logo, to check that list order and fields come
        // through.
        replies.put("queryusersub", new String[] {HEAD + "<body>"
                + "<publicaccounts><name>Travel desk</name><pa_uuid>pa-1</pa_uuid><logo>http://127.0.0.1/l1.png</logo>"
                + "<recommendlevel>3</recommendlevel><sip_uri>pa-1@127.0.0.1</sip_uri></publicaccounts>"
                + "<publicaccounts><name>IT help</name><pa_uuid>pa-2</pa_uuid><logo></logo>"
                + "<recommendlevel>1</recommendlevel><sip_uri>pa-2@127.0.0.1</sip_uri></publicaccounts>"
                + "</body>", "200"});

        Object[] answer = call(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST, new Runnable() {
            public void run() {
                api.getUserSubscribePublicList(0, 10, 1, "2100100001");
            }
        });

        assertEquals(PublicAccountCallback.CODE_SUCCESS, answer[0]);
        // The result map is keyed by the same tag that the callback was registered under.
        LinkedList<PublicAccountsEntity> list = (LinkedList<PublicAccountsEntity>) ((Map) answer[1]).get(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST);
        assertEquals(2, list.size());
        assertEquals("pa-1", list.get(0).getPa_uuid());
        assertEquals("Travel desk", list.get(0).getName());
        assertEquals(3, list.get(0).getRecommendlevel());
        assertEquals("pa-2@127.0.0.1", list.get(1).getSip_uri());
        // The corporation id passed to the API must appear in the XML sent.
        assertTrue(requests.get("queryusersub").contains("<corporation_id>2100100001</corporation_id>"));
    }

    @Test
    public void historyReplyBecomesMessages() throws Exception {
        // Three media types, for plain text, an article list and a picture; the picture message
        // has no create_time.
        replies.put("getpremessage", new String[] {HEAD + "<body><msglist>"
                + "<msg_content><media_type>10</media_type><create_time>2014-04-22 10:00:00</create_time>"
                + "<msg_uuid>m-1</msg_uuid><text>Office closed on Friday</text><pa_uuid>pa-1</pa_uuid></msg_content>"
                + "<msg_content><media_type>50</media_type><create_time>2014-04-22 11:00:00</create_time>"
                + "<msg_uuid>m-2</msg_uuid><pa_uuid>pa-1</pa_uuid><article><mediaarticle><author>HR</author>"
                + "<title>New travel rules</title><media_uuid>a-1</media_uuid><source_link>http://127.0.0.1/rules</source_link>"
                + "</mediaarticle></article></msg_content>"
                + "<msg_content><media_type>20</media_type><msg_uuid>m-3</msg_uuid><pa_uuid>pa-1</pa_uuid>"
                + "<pic><thumb_link>http://127.0.0.1/t.jpg</thumb_link><original_link>http://127.0.0.1/o.jpg</original_link>"
                + "</pic></msg_content>"
                + "</msglist></body>", "200"});

        Object[] answer = call(PublicAccountCallback.TAG_GET_PRE_MESSAGE, new Runnable() {
            public void run() {
                api.getPreMessage("pa-1", "", 1, 10);
            }
        });

        assertEquals(PublicAccountCallback.CODE_SUCCESS, answer[0]);
        LinkedList<MsgContentEntity> list = (LinkedList<MsgContentEntity>) ((Map) answer[1]).get(PublicAccountCallback.TAG_GET_PRE_MESSAGE);
        assertEquals(3, list.size());
        assertEquals("10", list.get(0).getMedia_type());
        assertEquals("Office closed on Friday", list.get(0).getText());
        assertEquals("New travel rules", list.get(1).getArticleList().get(0).getTitle());
        // The picture's links end up in getBasic.
        assertEquals("http://127.0.0.1/o.jpg", list.get(2).getBasic().getOriginal_link());
        assertTrue(requests.get("getpremessage").contains("<pa_uuid>pa-1</pa_uuid>"));
    }

    @Test
    public void serverErrorIsAFailureWithTheHttpStatus() throws Exception {
        // A body that is not XML, returned with a 503 status.
        replies.put("queryusersub", new String[] {"busy", "503"});

        Object[] answer = call(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST, new Runnable() {
            public void run() {
                api.getUserSubscribePublicList(0, 10, 1, "2100100001");
            }
        });

        assertEquals(PublicAccountCallback.CODE_FAILED, answer[0]);
        // The failure map carries the status as a Long, so an int 503 would not be equal to it.
        assertEquals(503L, ((Map) answer[1]).get(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST));
    }

    @Test
    public void aCallbackMayUnregisterItselfWhileResultsAreDispatched() throws Exception {
        // An empty body still counts as success.
        replies.put("queryusersub", new String[] {HEAD + "<body></body>", "200"});
        // The array holder lets the anonymous callback refer to itself when it unregisters.
        final PublicAccountCallback[] once = {null};
        once[0] = new PublicAccountCallback() {
            @Override
            public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
                DispatchController.getInstance().unregister(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST, once[0]);
            }
        };
        // Registered ahead of call's own callback on the same tag, so the dispatcher walks a list
        // that this callback shrinks mid-dispatch; the test passes only if call's callback is
        // still reached.
        DispatchController.getInstance().register(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST, once[0]);

        Object[] answer = call(PublicAccountCallback.TAG_GET_SUBSCRIBE_PUBLIC_LIST, new Runnable() {
            public void run() {
                api.getUserSubscribePublicList(0, 10, 1, "2100100001");
            }
        });

        assertEquals(PublicAccountCallback.CODE_SUCCESS, answer[0]);
    }

    @Test
    public void anEmptyMenuPriorityKeepsTheOtherMenus() throws Exception {
        // The first menu has an empty priority, and parsing it must not drop the whole list.
        replies.put("getpublicmenu", new String[] {HEAD + "<body><menutimestamp>1</menutimestamp><menulist>"
                + "<menu><commandid>c1</commandid><title>News</title><type>1</type><priority></priority></menu>"
                + "<menu><commandid>c2</commandid><title>Help</title><type>1</type><priority>2</priority></menu>"
                + "</menulist></body>", "200"});

        Object[] answer = call(PublicAccountCallback.TAG_GET_PUBLIC_MENU_INFO, new Runnable() {
            public void run() {
                api.getPublicMenuInfo("pa-1", "");
            }
        });

        MenuInfoEntity menu = (MenuInfoEntity) ((Map) answer[1]).get(PublicAccountCallback.TAG_GET_PUBLIC_MENU_INFO);
        assertEquals(2, menu.getMenuList().size());
        // Order follows the reply, so index 1 is the second menu.
        assertEquals("Help", menu.getMenuList().get(1).getTitle());
    }
}
