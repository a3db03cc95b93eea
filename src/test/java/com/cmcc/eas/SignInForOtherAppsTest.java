/*
 * Exercises the sign-in features offered to other apps, with a logged-in user and the stub
 * backend. AuthnActivity returns a token as an activity result, RemoteClientService answers the
 * same requests over its AIDL interface, and the tests also cover profile look-ups by encrypted
 * number, the app-auth check, repeated token requests and the contact picker. Tokens are checked
 * against server.getAppTokens(), which maps each issued token to the user's number and the client
 * id. Asynchronous answers reach RemoteListener callbacks, so tests wait on the collected values
 * with LoggedIn.waitFor.
 */
package com.cmcc.eas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.eas.aidl.AuthnContactInfoNew;
import com.cmcc.eas.aidl.ERemoteService;
import com.cmcc.eas.aidl.RemoteListener;
import com.evrerel.ercs.LoggedIn;
import com.evrerel.ercs.R;
import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.smackx.XMPPLoginConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.backend.BackendServer;

/** Sign-in for other apps: the token through AuthnActivity and over AIDL, the profile look-up, the app auth. */
@RunWith(RobolectricTestRunner.class)
public class SignInForOtherAppsTest {
    /**
     * Started once for the class and shared by every test.
     */
    static BackendServer server;
    private LoggedIn user;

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
        user.login("13800000001");
    }

    @After
    public void tearDown() {
        user.logout();
    }

    /**
     * Blocks until the activity has called finish, then returns it so its result can be inspected.
     */
    private static Activity finished(Activity a) throws Exception {
        LoggedIn.waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void authnActivityReturnsTheTokenToTheCallingApp() throws Exception {
        Activity a = finished(Robolectric.buildActivity(AuthnActivity.class,
                new Intent().putExtra("clientId", "partner.app")).setup().get());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The returned token must be one the backend issued for this user and client id.
        assertArrayEquals(new String[] {"13800000001", "partner.app"}, server.getAppTokens().get(result.getStringExtra("tokenId")));
        assertEquals(XMPPLoginConfig.getInstance().getEasAddress(), result.getStringExtra("server_address"));

        // Without a clientId extra, the activity must cancel.
        Activity noKey = finished(Robolectric.buildActivity(AuthnActivity.class).setup().get());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noKey).getResultCode());
    }

    @Test
    public void remoteServiceAnswersOverAidl() throws Exception {
        // Binds with the interface's class name as the action.
        IBinder local = Robolectric.buildService(RemoteClientService.class).create().get().onBind(new Intent(ERemoteService.class.getName()));
        // another app holds a proxy: every call is marshalled through the binder
        ERemoteService service = ERemoteService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        });
        // A concurrent map, because listener callbacks can arrive off the test thread.
        Map<String, Object> heard = new ConcurrentHashMap<>();
        service.registerListener(new RemoteListener.Stub() {
            public void getTokenID(String tokenId) { heard.put("token", tokenId); }
            public void getServerURL(String serverUrl) { heard.put("url", serverUrl); }
            public void getAppBooked(boolean booked) { heard.put("booked", booked); }
        });
        assertEquals("Welcome you to visit eqi remote service through AIDL!", service.sayHello());

        service.getTokenIDTask("partner.app");
        // Waits for url and then reads token, so this relies on getTokenID being called no later
        // than getServerURL.
        LoggedIn.waitFor(() -> heard.containsKey("url"));
        assertEquals("13800000001", server.getAppTokens().get((String) heard.get("token"))[0]);

        String token = (String) heard.get("token");
        // The caller DES-encrypts the number; with or without the +86 prefix it must resolve to
        // the same contact, and an unknown number yields null.
        assertEquals("李娜", service.getProfileByEncryptTel(token, DESEncrypt.encrypt("13800000002")).name);
        AuthnContactInfoNew withCode = service.getProfileByEncryptTel(token, DESEncrypt.encrypt("+8613800000002"));
        assertEquals("lina@xinghe.example.com", withCode.email);
        assertNull(service.getProfileByEncryptTel(token, DESEncrypt.encrypt("13700000000")));

        // checkAppAuth returns false at once, and the actual answer comes through the listener's
        // getAppBooked.
        assertFalse(service.checkAppAuth("com.techbridge.multivoice")); // the answer comes to the listener
        LoggedIn.waitFor(() -> heard.containsKey("booked"));
        assertEquals(false, heard.get("booked"));

        Map<String, Object> other = new ConcurrentHashMap<>();
        // A second request is in flight when another listener registers; the new token must still
        // reach the first listener, and the second listener hears nothing.
        service.getTokenIDTask("partner.app");
        service.registerListener(new RemoteListener.Stub() { // a second app registers while the first waits
            public void getTokenID(String tokenId) { other.put("token", tokenId); }
            public void getServerURL(String serverUrl) { other.put("url", serverUrl); }
            public void getAppBooked(boolean booked) { other.put("booked", booked); }
        });
        LoggedIn.waitFor(() -> !token.equals(heard.get("token")));
        assertTrue(other.isEmpty());
    }

    /** Each sign-in answers the server's 401 challenge: the app's HTTP client has 20 connections per host. */
    @Test
    public void tokensKeepComingAfterManySignIns() throws Exception {
        // Bound directly, without the forwarding binder, so calls go to the local object.
        ERemoteService service = ERemoteService.Stub.asInterface(
                Robolectric.buildService(RemoteClientService.class).create().get().onBind(new Intent()));
        List<String> tokens = new ArrayList<>();
        service.registerListener(new RemoteListener.Stub() {
            public void getTokenID(String tokenId) { tokens.add(tokenId); }
            public void getServerURL(String serverUrl) { }
            public void getAppBooked(boolean booked) { }
        });
        // Each request waits for its own token before the next one starts, so the n-th wait checks
        // for exactly n tokens; 25 rounds exceed the 20 connections per host.
        for (int i = 1; i <= 25; i++) {
            int n = i;
            service.getTokenIDTask("partner.app");
            LoggedIn.waitFor(() -> tokens.size() == n);
        }
        // All 25 tokens must differ.
        assertEquals(25, new java.util.HashSet<>(tokens).size());
    }

    @Test
    public void contactPickerReturnsThePickedContactsToTheCallingApp() throws Exception {
        // Opened as if from group messaging, with a token extra.
        SelectContactTreeByAuthnActivity picker = Robolectric.buildActivity(SelectContactTreeByAuthnActivity.class,
                new Intent().putExtra(SelectContactTreeByAuthnActivity.INTENT_REQUEST_FROM_KEY, SelectContactTreeByAuthnActivity.REQ_FROM_MESSAGE_GROUP).putExtra("tokenId", "t")).setup().get();
        ListView tree = picker.findViewById(R.id.tree_list);
        // Waits for the tree's adapter before searching.
        LoggedIn.waitFor(() -> tree.getAdapter() != null);
        EditText search = picker.findViewById(R.id.contact_list_select_search_input);
        ListView results = picker.findViewById(R.id.search_tree_list);
        // Each key must narrow the search list to one contact, which is then clicked to select it.
        for (String key : new String[] {"zm", "lina"}) {
            search.setText(key);
            LoggedIn.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
            results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        }
        // The OK button shows the selection count, so two picks give 确定(2).
        assertEquals("确定(2)", ((TextView) picker.findViewById(R.id.contacts_ok_btn)).getText().toString());

        picker.findViewById(R.id.contacts_ok_btn_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<String> names = new ArrayList<>();
        // The result extra holds the selected AuthnContactInfo objects; the names are sorted
        // because selection order is not compared.
        for (Object c : (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("com.cmcc.eas.list")) {
            names.add(((AuthnContactInfo) c).name);
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("李娜", "赵敏"), names);

    }
}
