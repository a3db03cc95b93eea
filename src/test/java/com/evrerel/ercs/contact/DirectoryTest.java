/*
 * Covers the company directory as the signed-in user sees it. row and tap locate list rows by any
 * displayed text, value and count read the contact tables straight through the ContentResolver,
 * and detail opens a person's screen from the Contacts tab. The first test changes people on the
 * server, switches tabs to pull an update, and checks the tables and the favourites copy. The
 * second follows each contact-screen action to the Intent or toast it produces, and the third runs
 * one search key of each kind.
 */
package com.evrerel.ercs.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.activity.ContactSearchActivity;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.contact.activity.ContactsIndexActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.CreateTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The company directory: download and update, the contact screen, pinyin search. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest extends SignedInUser {

    /** The position of the row showing that text. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh and searched for a view showing the text. The first
            // match wins.
            if (find(list.getAdapter().getView(i, null, list), text(text)) != null) return i;
        }
        // The AssertionError here is what the favourites wait catches while the row is not yet
        // listed.
        throw new AssertionError(text + " not listed");
    }

    static void tap(ListView list, String text) {
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    String value(Uri table, String column, String phone) {
        // The number is bound as a selection argument. The result is the first row's column, or
        // null when no row matches, and try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(table, new String[] {column}, "telephonenum=?", new String[] {phone}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    int count(Uri table) {
        // A null projection and selection count every row of the table.
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Logs in, opens the Contacts tab and taps the person in "my department". */
    ContactsDetailActivity detail(String name) throws Exception {
        ContactsIndexActivity index = (ContactsIndexActivity) tab("13800000001", 1);
        ListView list = index.findViewById(R.id.activity_contact_index_List2);
        // The list must hold more than one row before a person can be tapped.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        tap(list, name);
        return open(ContactsDetailActivity.class);
    }

    @Test
    public void loginDownloadsTheDirectoryAndBackOnTheTabAnUpdateBringsAddedAndChangedPeopleKeepingFavourites() throws Exception {
        ContactsDetailActivity wang = detail("王芳");
        // The first full download brings 13 contacts.
        waitFor(() -> count(RcsContract.Contact2.CONTACT_URI) == 13);
        wang.findViewById(R.id.contactdetail_add_to_collect).performClick();
        waitFor(() -> count(RcsContract.Contact2.CONTACT_URI_COLLECT) == 1);

        JSONObject person = server.person("13800000003"); // at the backend: a new title, and a new member
        person.getJSONArray("orgs").getJSONObject(0).put("title", "行政主管");
        // The edited title belongs to the person's first organization entry in the server's JSON.
        server.getAccounts().changed(person);
        server.getAccounts().addMember("2100100001", "13800000020", "郑新");
        tabHeaders().getChildAt(4).performClick(); // More, then Contacts again
        tabHeaders().getChildAt(1).performClick();
        // The update is applied asynchronously, so both the added member and the changed title are
        // awaited.
        waitFor(() -> "郑新".equals(value(RcsContract.Contact2.CONTACT_URI, "name", "13800000020")));
        waitFor(() -> "行政主管".equals(value(RcsContract.Contact2.CONTACT_URI, "position_name", "13800000003")));
        // One person was added, so the count goes from 13 to 14.
        assertEquals(14, count(RcsContract.Contact2.CONTACT_URI));
        // The favourites table gets the new title too, not just the main table.
        assertEquals("行政主管", value(RcsContract.Contact2.CONTACT_URI_COLLECT, "position_name", "13800000003"));
        // The tab host's current local activity is the Contacts index again after the tab switch.
        ListView index = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.activity_contact_index_List2);
        waitFor(() -> { // the favourites head "my department"
            try {
                // Until the header is listed, row throws and the catch returns false, so polling
                // goes on until the header sits at position 0.
                return row(index, getString(R.string.commoncontacts)) == 0;
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    String getString(int id) {
        return app.getString(id);
    }

    @Test
    public void contactScreenCallsChatsStartsATaskStarsAndSavesToThePhone() throws Exception {
        PhoneBook book = PhoneBook.install();
        ContactsDetailActivity d = detail("王芳");
        // The detail screen shows the mobile number.
        assertEquals("13800000003", ((TextView) d.findViewById(R.id.contactdetail_phone_detail)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.layout_contactdetail_fixedtele).getVisibility()); // she has none

        d.findViewById(R.id.layout_contactdetail_phone).performClick();
        // Each call action starts an activity with a tel: URI, and getNextStartedActivity consumes
        // it.
        assertEquals(Uri.parse("tel:13800000003"), shadowOf(d).getNextStartedActivity().getData());
        d.findViewById(R.id.layout_contactdetail_shortphone).performClick();
        // The short number is dialed the same way.
        assertEquals(Uri.parse("tel:6003"), shadowOf(d).getNextStartedActivity().getData());
        d.findViewById(R.id.layout_contactdetail_mail).performClick(); // no mail account yet
        assertEquals(d.getString(R.string.mail_dialog_tip), ShadowToast.getTextOfLatestToast());

        // The star toggles: the first tap adds and the second removes, each confirmed by its own
        // toast.
        d.findViewById(R.id.contactdetail_add_to_collect).performClick();
        waitFor(() -> d.getString(R.string.add_commoncontacts_succeed).equals(ShadowToast.getTextOfLatestToast()));
        d.findViewById(R.id.contactdetail_add_to_collect).performClick();
        waitFor(() -> d.getString(R.string.cancel_commoncontacts_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count(RcsContract.Contact2.CONTACT_URI_COLLECT));

        // onMore is called directly with an anchor view, and the menu is read from the popupWindow
        // field by name.
        d.onMore(d.findViewById(R.id.contact_title_name));
        PopupWindow menu = ReflectionHelpers.getField(d, "popupWindow");
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.btn_save_to_local).performClick();
        waitFor(() -> d.getString(R.string.save_local_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // The saved numbers are the mobile and the short number in that order, with no fixed line
        // because she has none.
        assertEquals(java.util.Arrays.asList("13800000003", "6003"), book.numbers("王芳"));

        d.findViewById(R.id.contactdetail_start_task).performClick();
        Intent task = started(screen(CreateTaskActivity.class));
        // The task screen receives the contact as a ContactInfo parcelable.
        assertEquals("王芳", ((ContactInfo) task.getParcelableExtra("key_create_task_contactinfo")).name);
        // A fresh detail screen is built from the first one's Intent before opening the chat.
        ContactsDetailActivity again = Robolectric.buildActivity(ContactsDetailActivity.class, d.getIntent()).setup().get();
        again.findViewById(R.id.contactdetail_phone_msg_goto_layout).performClick();
        Intent chat = started(screen(MessageActivity.class));
        // The chat address is the person's IM account, an underscore and the company id.
        assertEquals("+8613800000003_2100100001", chat.getStringExtra(MessageActivity.INTENT_KEY_CONTACT_ADDRESS));
    }

    @Test
    public void searchFindsByNamePinyinInitialsNumberAndDepartment() throws Exception {
        ContactsIndexActivity index = (ContactsIndexActivity) tab("13800000001", 1);
        // The wait is for at least the 13 contacts of a full download.
        waitFor(() -> count(RcsContract.Contact2.CONTACT_URI) >= 13);
        // The search screen opens from the view showing the search hint text.
        find(index.getWindow().getDecorView(), text(index.getString(R.string.conversation_search_hint))).performClick();
        ContactSearchActivity search = open(ContactSearchActivity.class);
        EditText input = search.findViewById(R.id.contact_list_index_search_input);
        ListView results = search.findViewById(R.id.contacts_search_list);
        // The keys are a Chinese character, full pinyin, initials, a mobile number and a short
        // number, and each must give exactly one result with the expected name.
        String[][] cases = {{"赵", "赵敏"}, {"zhaomin", "赵敏"}, {"zm", "赵敏"}, {"13800000007", "赵敏"}, {"6005", "陈静"}};
        for (String[] c : cases) {
            input.setText(c[0]);
            // c is fresh on each iteration, so the lambda sees the current case.
            waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null
                    && results.getAdapter().getCount() == 1 && ((ContactInfo) results.getAdapter().getItem(0)).name.equals(c[1]));
        }
        input.setText("客户端组");
        // A department name lists all three of its members.
        waitFor(() -> results.getAdapter().getCount() == 3);
        input.setText("无此人");
        waitFor(() -> search.findViewById(R.id.contact_no_result_textView).getVisibility() == View.VISIBLE);
        // With no match, the no-result text shows and the list is hidden.
        assertEquals(View.GONE, results.getVisibility());
        input.setText("zm");
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() == 1);
        // Tapping a search result opens the detail screen with a contactInfo extra.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertTrue(started(screen(ContactsDetailActivity.class)).getParcelableExtra("contactInfo") != null);
    }
}
