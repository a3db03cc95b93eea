package com.evrerel.ercs.publicaccounts;

import static com.evrerel.ercs.publicaccounts.Session.server;
import static com.evrerel.ercs.publicaccounts.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;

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

/** The public-account jobs of a seed user, against the backend stand-in's public-account server and prosody. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountsJobsTest {
    static final String PHONE = "13800000011", USERID = "+8613800000011_2100100001";
    private final Session session = new Session();

    @BeforeClass
    public static void startServers() throws Exception {
        Session.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Session.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        server.getPublicAccounts().followsOf(USERID).clear();
        session.login(PHONE);
    }

    @After
    public void tearDown() {
        session.logout();
    }

    @Test
    public void searchFollowListSquareDetailUnfollow() throws Exception {
        PublicAccountsSearchActivity search = Robolectric.buildActivity(PublicAccountsSearchActivity.class).setup().get();
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(search.getString(R.string.public_accounts_search_empty_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.keypad_key_txt)).setText("差旅");
        search.findViewById(R.id.search_btn).performClick();
        ListView found = search.findViewById(R.id.accounts_list);
        waitFor(() -> found.getCount() == 1);
        found.performItemClick(null, 0, 0);

        ActivityController<PublicAccountsDetailsActivity> shown =
                Robolectric.buildActivity(PublicAccountsDetailsActivity.class, session.started(PublicAccountsDetailsActivity.class)).setup();
        PublicAccountsDetailsActivity details = shown.get();
        Button follow = details.findViewById(R.id.public_accounts_details_attention_btn);
        waitFor(() -> details.getString(R.string.public_accounts_focus).contentEquals(follow.getText()));
        assertEquals("差旅助手", ((TextView) details.findViewById(R.id.public_accounts_details_name_tv)).getText().toString());
        follow.performClick();
        waitFor(() -> details.getString(R.string.public_accounts_disable_focus).contentEquals(follow.getText()));
        assertTrue(server.getPublicAccounts().followsOf(USERID).contains("pa-travel"));

        PublicAccountsContactListActivity followed = Robolectric.buildActivity(PublicAccountsContactListActivity.class).setup().get();
        ListView list = followed.findViewById(R.id.public_accounts_lv);
        waitFor(() -> list.getCount() == 1);
        followed.findViewById(R.id.add_contact_btn).performClick();
        PublicAccountsSquareActivity square = session.open(PublicAccountsSquareActivity.class);
        ListView all = square.findViewById(R.id.accounts_list);
        waitFor(() -> all.getCount() == 3); // the company's and the open ones, recommended first
        assertEquals("差旅助手", ((TextView) all.getAdapter().getView(0, null, all).findViewById(R.id.conv_name)).getText().toString());

        follow.performClick(); // unfollow: the screen closes at once, back to the followed list, now empty
        shown.pause().stop().destroy();
        ListView after = session.open(PublicAccountsContactListActivity.class).findViewById(R.id.public_accounts_lv);
        assertTrue(details.isFinishing());
        waitFor(() -> after.getCount() == 0);
        assertTrue(server.getPublicAccounts().followsOf(USERID).isEmpty());
    }
}
