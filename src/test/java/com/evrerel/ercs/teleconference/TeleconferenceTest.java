/*
 * Robolectric tests that drive the teleconference screens against a backend stub, which is started
 * once for the class and shared by every test. Each test logs in as 13800000001 and clears the
 * TeleConferenceManager singleton before and after it runs, so conference state does not carry
 * over between tests. The host flow goes from the member picker, to the conference screen, to the
 * directory picker for adding someone, and then to a member panel for kicking them. Invitations
 * are created by posting to the backend as another member. Member status is read from the manager
 * singleton, and waitFor polls it until the pushes arrive.
 */
package com.evrerel.ercs.teleconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.LoggedIn;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.SelectContactCommonActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.teleconference.activity.TeleConferenceActivity;
import com.evrerel.ercs.teleconference.bean.ParticipantInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.backend.BackendServer;
import stubs.backend.Teleconference;

/** Teleconference: create from the member picker, member status by the platform's pushes, add, kick. */
@RunWith(RobolectricTestRunner.class)
public class TeleconferenceTest {
    /**
     * Static and started once per class, so conferences from earlier tests stay on the server;
     * latestId therefore takes the highest id rather than a fixed one.
     */
    static BackendServer server;
    private LoggedIn user;
    /**
     * JUnit makes a new instance per test, so this starts null; only tests that open the
     * conference screen set it, and tearDown destroys it only then.
     */
    private ActivityController<TeleConferenceActivity> screen;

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
        // Login comes before clearing the manager, and the clear is repeated in tearDown because
        // the singleton outlives each test's activities.
        user.login("13800000001");
        TeleConferenceManager.getInstance().clearConference();
    }

    @After
    public void tearDown() {
        // The picker-only test never assigns screen, hence the null check.
        if (screen != null) screen.destroy();
        TeleConferenceManager.getInstance().clearConference();
        user.logout();
    }

    private static String imacct(String phone) {
        // Builds the account form the picker's uid list expects, e.g. "13800000002" gives
        // "+8613800000002_2100100001".
        return "+86" + phone + "_2100100001";
    }

    private static String status(String phone) {
        // Returns null when no participant has that uid, so waitFor predicates written as
        // "2".equals(status(...)) stay false instead of throwing.
        ParticipantInfo p = TeleConferenceManager.getInstance().getParticipantInfoByUid(phone);
        return p == null ? null : p.getStatus();
    }

    private static void tap(ListView list, String name) {
        // Scans the adapter linearly by ContactInfo.name and clicks the first match with a freshly
        // built row view; an absent name raises AssertionError naming it, so the test fails
        // instead of silently selecting fewer members.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactInfo) list.getAdapter().getItem(i)).name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void hostCreatesFromTheMemberPickerThenAddsAndKicks() throws Exception {
        // the member picker as a group chat's group-call button opens it
        Intent pick = new Intent(user.app, SelectContactCommonActivity.class).putExtra("request_type", 100)
                .putStringArrayListExtra("key_contact_uid_list", new ArrayList<>(Arrays.asList(
                        imacct("13800000001"), imacct("13800000002"), imacct("13800000003"), imacct("13800000004"))));
        SelectContactCommonActivity picker = Robolectric.buildActivity(SelectContactCommonActivity.class, pick).setup().get();
        ListView members = picker.findViewById(R.id.department_list);
        // The picker fills its adapter asynchronously, so tapping before this would hit a null
        // adapter.
        LoggedIn.waitFor(() -> members.getAdapter() != null);
        tap(members, "李娜");
        tap(members, "王芳");
        // Confirming with two members ticked is what starts the conference; the fourth uid in the
        // list is offered but not selected.
        picker.findViewById(R.id.contacts_ok_btn_layout).performClick();

        // The screen is built from the Intent that user.started returns for it, not one made here,
        // so the test uses whatever extras the app supplied.
        screen = Robolectric.buildActivity(TeleConferenceActivity.class,
                user.started(LoggedIn.screen(TeleConferenceActivity.class))).setup();
        TeleConferenceActivity conference = screen.get();
        // Right after setup the manager is WAITING with the loading view shown; the server's
        // members are the host plus the two ticked, so 13800000004, though offered, is absent.
        assertEquals(ConferenceStatus.WAITING, TeleConferenceManager.getInstance().getStatus());
        assertEquals(View.VISIBLE, conference.findViewById(R.id.conference_loading_view).getVisibility());
        Teleconference.Conf conf = server.getTeleconference().getConferences().get(latestId());
        assertEquals(new java.util.HashSet<>(Arrays.asList("13800000001", "13800000002", "13800000003")), conf.members.keySet());

        // the platform calls each phone; the host answers the conference's call and comes back to the screen
        LoggedIn.waitFor(() -> "2".equals(status("13800000002")) && "2".equals(status("13800000001")));
        // Cycling pause, stop, restart, start and resume stands in for returning to the screen
        // after answering; only then does the loading view hide.
        screen.pause().stop().restart().start().resume();
        assertEquals(View.GONE, conference.findViewById(R.id.conference_loading_view).getVisibility());
        GridView grid = conference.findViewById(R.id.conference_gridview);
        // The host is not a grid cell (shown in host_name instead), so two members plus the
        // trailing "+" cell make 3.
        assertEquals(3, grid.getAdapter().getCount()); // 李娜, 王芳, "+"
        assertEquals("主持人: 张伟", ((TextView) conference.findViewById(R.id.host_name)).getText().toString());

        // add: "+" opens the directory picker, whose result joins the conference
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.tele_conference_avatar).performClick();
        // Clicking the last cell ("+", index 2) starts the directory picker, and its Intent is
        // kept as the request for receiveResult below.
        Intent add = user.started(LoggedIn.screen(SelectContactTreeActivity.class));
        SelectContactTreeActivity directory = Robolectric.buildActivity(SelectContactTreeActivity.class, add).setup().get();
        ListView results = directory.findViewById(R.id.search_tree_list);
        // Typing before the department list loads could search an empty directory, so this waits
        // first.
        LoggedIn.waitFor(() -> ((ListView) directory.findViewById(R.id.department_list)).getAdapter() != null);
        ((EditText) directory.findViewById(R.id.contact_list_select_search_input)).setText("liuyang");
        // The search must narrow to exactly one hit so that row 0 is the intended contact.
        LoggedIn.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        directory.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // Activities built separately by Robolectric do not exchange results, so the directory's
        // result code and Intent are handed to the conference by hand.
        shadowOf(conference).receiveResult(add, shadowOf(directory).getResultCode(), shadowOf(directory).getResultIntent());
        LoggedIn.waitFor(() -> conference.getString(R.string.add_participant_success).equals(ShadowToast.getTextOfLatestToast()));
        // The added contact is polled as 13800000004; the grid grows to three members plus "+",
        // which is 4.
        LoggedIn.waitFor(() -> "2".equals(status("13800000004")) && grid.getAdapter().getCount() == 4);

        // kick: a member's panel removes them
        ContactInfo kicked = (ContactInfo) grid.getAdapter().getItem(0);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.tele_conference_avatar).performClick();
        assertEquals(View.VISIBLE, conference.findViewById(R.id.conference_item_view).getVisibility());
        conference.findViewById(R.id.conference_btn_remove).performClick();
        LoggedIn.waitFor(() -> conference.getString(R.string.kick_participant_success).equals(ShadowToast.getTextOfLatestToast()));
        // The kicked member's status becomes "5" and the grid drops back to 3.
        LoggedIn.waitFor(() -> "5".equals(status(kicked.tele)) && grid.getAdapter().getCount() == 3);
        // The server's consumedMinutes counter for "1001" must have reached at least 4 by the end
        // of this flow.
        assertTrue(server.getTeleconference().consumedMinutes("1001") >= 4);
    }

    @Test
    public void memberPickerReloadListsEachMemberOnce() throws Exception {
        Intent pick = new Intent(user.app, SelectContactCommonActivity.class).putExtra("request_type", 100)
                .putStringArrayListExtra("key_contact_uid_list", new ArrayList<>(Arrays.asList(imacct("13800000002"), imacct("13800000003"))));
        SelectContactCommonActivity picker = Robolectric.buildActivity(SelectContactCommonActivity.class, pick).setup().get();
        ListView members = picker.findViewById(R.id.department_list);
        // Waiting for exactly two rows makes the later check compare against a fully loaded first
        // list.
        LoggedIn.waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        // Calls the directory observer callback directly, as a directory update would.
        picker.IContactObserver_LoadFinish(); // a directory update reloads the list
        // Advances the main looper 100 ms so that work posted by the reload can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // base_view hiding marks the reload as finished; the count must still be 2, so the rows
        // were replaced rather than appended.
        LoggedIn.waitFor(() -> picker.findViewById(R.id.base_view).getVisibility() == View.GONE);
        assertEquals(2, members.getAdapter().getCount());
    }

    private String latestId() {
        // Ids are compared as integers, because as strings "9" would outrank "10"; getAsInt throws
        // NoSuchElementException if the server holds no conference.
        return String.valueOf(server.getTeleconference().getConferences().keySet().stream().mapToInt(Integer::parseInt).max().getAsInt());
    }

    /** As another member's app: createConf or delPartners on that member's own session. */
    private static String post(String phone, String path, String form) throws Exception {
        // The first request carries no credentials; if it is not answered with 401, its body is
        // read directly.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getEasAddress() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The challenge header is passed unparsed to BackendServer.expectedResponse, together
            // with the phone and LoggedIn.PASSWORD.
            String nonce = c.getHeaderField("WWW-Authenticate");
            // A new connection is needed for the retry, so the form body is written a second time.
            c = (HttpURLConnection) new URL(server.getEasAddress() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "user=\"" + phone + "\",response=\""
                    + BackendServer.expectedResponse(nonce, phone, LoggedIn.PASSWORD) + "\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For response codes of 400 and above, getInputStream throws IOException, so a rejected
        // retry fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void anInvitationOpensTheConferenceScreenAndAKickClosesIt() throws Exception {
        // Member 13800000002 creates a conference calling 13800000001 and 13800000005; callees are
        // separated by ';'.
        String created = post("13800000002", "createConf", "caller=13800000002&callee=13800000001;13800000005");
        com.alibaba.fastjson.JSONObject conf = com.alibaba.fastjson.JSON.parseObject(created);
        assertEquals("1", conf.getString("status"));

        // On the invitee's side the manager is CALLING, the host label shows the creator, and a
        // notification has been posted.
        screen = Robolectric.buildActivity(TeleConferenceActivity.class,
                user.started(LoggedIn.screen(TeleConferenceActivity.class))).setup();
        assertEquals(ConferenceStatus.CALLING, TeleConferenceManager.getInstance().getStatus());
        assertEquals("主持人: 李娜", ((TextView) screen.get().findViewById(R.id.host_name)).getText().toString());
        assertTrue(shadowOf(user.app.getSystemService(android.app.NotificationManager.class)).size() > 0);

        // confId and phone are taken from the createConf response; removing 13800000001 must
        // finish the open screen and reset the manager to NULL.
        post("13800000002", "delPartners", "confId=" + conf.getString("conferenceId") + "&phone=" + conf.getString("phone")
                + "&caller=13800000002&callee=13800000001");
        LoggedIn.waitFor(() -> screen.get().isFinishing());
        assertEquals(ConferenceStatus.NULL, TeleConferenceManager.getInstance().getStatus());
    }

    @Test
    public void anInvitationWithANumberOutsideTheDirectoryListsOnlyKnownMembers() throws Exception {
        // a member's phone that no directory entry has: the platform calls it, it fails (status "4")
        post("13800000002", "createConf", "caller=13800000002&callee=13800000001;13700000009");

        screen = Robolectric.buildActivity(TeleConferenceActivity.class,
                user.started(LoggedIn.screen(TeleConferenceActivity.class))).setup();
        assertEquals(ConferenceStatus.CALLING, TeleConferenceManager.getInstance().getStatus());
        // The unknown number still gets a participant entry with status "4", but no null is added
        // to the participant list for it.
        assertEquals("4", status("13700000009"));
        assertTrue(!TeleConferenceManager.getInstance().getParticipantList().contains(null));
        GridView grid = screen.get().findViewById(R.id.conference_gridview);
        // On an invitee's screen the grid has no "+" cell, unlike the host's, so the single cell
        // is the logged-in member.
        assertEquals(1, grid.getAdapter().getCount()); // 张伟 only, no blank cell for the unknown number
        assertEquals("13800000001", ((ContactInfo) grid.getAdapter().getItem(0)).tele);
    }
}
