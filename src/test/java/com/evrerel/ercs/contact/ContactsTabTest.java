/*
 * Drives the Contacts tab's screens against the directory served by the inherited test server.
 * position and tap find and click list rows by organization or person name. selectFor opens the
 * select tree with a caller's request code and waits for its departments, and search picks the
 * single result for a key. The tests walk the org tree and its breadcrumb across a directory
 * reload started mid-walk, and check what the select tree hands each caller: a chat Intent, a
 * result code with members, or the static mail list. The last test checks a group's member order.
 */
package com.evrerel.ercs.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.activity.ContactsGroupActivity;
import com.evrerel.ercs.contact.activity.ContactsIndexActivity;
import com.evrerel.ercs.contact.activity.ContactsOrganizationGroupListActivity;
import com.evrerel.ercs.contact.activity.GroupChatContactListActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Contacts tab: the org tree with its breadcrumb, also after a directory update; the select-contacts tree from the groups screen and for each caller. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends SignedInUser {

    static int position(ListAdapter a, String name) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // && binds tighter than ||, so each instanceof is paired with its own name check. The
            // first matching position wins.
            if (o instanceof ContactOrganization && name.equals(((ContactOrganization) o).getName())
                    || o instanceof ContactInfo && name.equals(((ContactInfo) o).name)) return i;
        }
        // Throwing AssertionError makes the calling test fail with the missing name.
        throw new AssertionError(name + " not listed");
    }

    static void tap(ListView list, int position) {
        // The row view is built fresh from the adapter, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void companyHeaderOpensOrgTreeThatDrillsDownAndBacksUpTheBreadcrumb() throws Exception {
        // Tab index 1 is the Contacts tab.
        ContactsIndexActivity index = (ContactsIndexActivity) tab("13800000001", 1);
        // The header shows the company name only once the directory has loaded. contentEquals
        // compares it with the CharSequence from getText.
        waitFor(() -> "星河科技".contentEquals(((TextView) index.findViewById(R.id.contacts_main_orga_text)).getText()));
        index.findViewById(R.id.contacts_main_orga_layout).performClick();
        ContactsOrganizationGroupListActivity org = open(ContactsOrganizationGroupListActivity.class);
        ListView list = org.findViewById(R.id.contact_tree_listview);
        ViewGroup crumbs = org.findViewById(R.id.nagi_layout);
        // The breadcrumb starts with a single entry for the company.
        waitFor(() -> list.getAdapter() != null && crumbs.getChildCount() == 1);
        assertEquals(3, list.getAdapter().getCount()); // 总经理办公室, 研发部, 市场部

        tap(list, position(list.getAdapter(), "研发部"));
        // Drilling into a department adds a breadcrumb view at index 1 holding its name.
        assertEquals(2, crumbs.getChildCount());
        assertEquals("研发部", ((TextView) crumbs.getChildAt(1)).getText().toString());
        // The department's people come before its sub-groups, so item 0 is a ContactInfo.
        assertEquals("刘洋", ((ContactInfo) list.getAdapter().getItem(0)).name);
        tap(list, position(list.getAdapter(), "客户端组"));
        assertEquals(3, list.getAdapter().getCount()); // 陈静, 杨磊, 赵敏

        ListAdapter before = list.getAdapter(); // a person added on the backend comes with a directory update meanwhile
        server.getAccounts().addMember("2100100001", "13800000020", "郑新");
        ContactsUtil.getInstance(app).loadDataFromServer(); // as a message from someone unknown starts it
        // This compares identity: the wait ends when the reload installs a new adapter.
        waitFor(() -> list.getAdapter() != before);
        assertEquals(3, crumbs.getChildCount()); // still at 客户端组, in the breadcrumb and the list
        assertEquals("陈静", ((ContactInfo) list.getAdapter().getItem(0)).name);
        // Tapping the department crumb returns to that level and drops the crumbs after it.
        crumbs.getChildAt(1).performClick();
        assertEquals(2, crumbs.getChildCount());
        assertEquals("刘洋", ((ContactInfo) list.getAdapter().getItem(0)).name);
        // Back pops one breadcrumb level instead of closing the screen.
        org.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, crumbs.getChildCount());
        waitFor(() -> list.getAdapter().getCount() == 4); // the company's departments and, once its reload is shown, the person added
        // The added member is listed first at company level, ahead of the departments.
        assertEquals("郑新", ((ContactInfo) list.getAdapter().getItem(0)).name);
        // Back at the root level finishes the activity.
        org.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(org.isFinishing());
    }

    @Test
    public void groupsAddOpensTheSelectTreeWhereASearchResultIsPickedAndOkOpensTheChat() throws Exception {
        ContactsIndexActivity index = (ContactsIndexActivity) tab("13800000001", 1);
        index.findViewById(R.id.contacts_main_group_layout).performClick();
        ContactsGroupActivity groups = open(ContactsGroupActivity.class);
        groups.findViewById(R.id.contact_add).performClick();
        SelectContactTreeActivity select = open(SelectContactTreeActivity.class);
        ListView departments = select.findViewById(R.id.department_list);
        waitFor(() -> departments.getAdapter() != null && departments.getAdapter().getCount() > 0);

        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText("zm");
        ListView results = select.findViewById(R.id.search_tree_list);
        // The initials "zm" must match exactly one person.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        tap(results, 0);
        TextView ok = select.findViewById(R.id.contacts_ok_btn);
        // The OK label shows the number of picks in parentheses.
        assertEquals("确定(1)", ok.getText().toString());
        // Each pick adds one avatar to the picked strip.
        assertEquals(1, ((ViewGroup) select.findViewById(R.id.pic_layout)).getChildCount());

        select.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // With one pick, OK opens a chat with that person, titled with their name.
        Intent chat = started(screen(MessageActivity.class));
        assertEquals("赵敏", chat.getStringExtra(MessageActivity.INTENT_KEY_TITLE));
        assertNotNull(chat.getStringExtra(MessageActivity.INTENT_KEY_CONTACT_ADDRESS));
    }

    /** The select tree as a caller starts it (its request code). */
    SelectContactTreeActivity selectFor(int caller) throws Exception {
        // The caller's request code travels as the INTENT_REQUEST_FROM_KEY extra, so results are
        // read from the shadow rather than through onActivityResult.
        SelectContactTreeActivity select = org.robolectric.Robolectric.buildActivity(SelectContactTreeActivity.class,
                new Intent(app, SelectContactTreeActivity.class).putExtra(SelectContactTreeActivity.INTENT_REQUEST_FROM_KEY, caller)).setup().get();
        ListView departments = select.findViewById(R.id.department_list);
        waitFor(() -> departments.getAdapter() != null && departments.getAdapter().getCount() > 0);
        return select;
    }

    void search(SelectContactTreeActivity select, String key) throws Exception {
        ((EditText) select.findViewById(R.id.contact_list_select_search_input)).setText(key);
        ListView results = select.findViewById(R.id.search_tree_list);
        // The results list must become visible and hold exactly one match for the key before its
        // row is tapped.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null && results.getAdapter().getCount() == 1);
        tap(results, 0);
    }

    @Test
    public void selectTreeHandsItsPicksToTaskMailAndConferenceAndListsGroupMembersByPinyin() throws Exception {
        tab("13800000001", 1);
        // The select screens below need the directory's root organization, which loads after the
        // tab opens.
        waitFor(() -> ContactsUtil.getInstance(app).getRootOrganization() != null);
        SelectContactTreeActivity task = selectFor(SelectContactTreeActivity.REQ_FROM_TASKFLOW);
        task.findViewById(R.id.tv_select_organization).performClick(); // the whole company, then a department
        // Choosing by organization shows the org layout with its tree list.
        assertEquals(View.VISIBLE, task.findViewById(R.id.org_lay).getVisibility());
        ListView tree = task.findViewById(R.id.tree_list);
        tap(tree, position(tree.getAdapter(), "研发部"));
        // A person is picked inside the department that was just opened.
        tap(tree, position(tree.getAdapter(), "刘洋"));
        search(task, "zhaomin");
        task.findViewById(R.id.contacts_ok_btn_layout).performClick();
        assertEquals(SelectContactTreeActivity.RESULT_CODE_TO_TASKFLOW, shadowOf(task).getResultCode());
        List<ContactInfo> members = shadowOf(task).getResultIntent().getParcelableArrayListExtra(SelectContactTreeActivity.RESULT_TO_TASKFLOW);
        // The two members are the person tapped in the tree and the one found by full pinyin.
        assertEquals(2, members.size());

        SelectContactTreeActivity mail = selectFor(SelectContactTreeActivity.REQ_FROM_MAIL_TO);
        // The mail caller hides group selection.
        assertEquals(View.GONE, mail.findViewById(R.id.tv_select_group).getVisibility());
        // The key is a short number.
        search(mail, "6005");
        mail.findViewById(R.id.contacts_ok_btn_layout).performClick();
        assertEquals(SelectContactTreeActivity.RESULT_CODE_TO_MAIL, shadowOf(mail).getResultCode());
        // Mail picks land in the static mailContactList rather than in the result Intent.
        assertEquals("chenjing@xinghe.example.com", SelectContactTreeActivity.mailContactList.get(0).email);

        SelectContactTreeActivity conference = selectFor(SelectContactTreeActivity.REQ_FROM_CONFERENCE);
        search(conference, "wt");
        conference.findViewById(R.id.contacts_ok_btn_layout).performClick();
        // Each caller gets its own result code.
        assertEquals(SelectContactTreeActivity.RESULT_CODE_TO_CONFERENCE, shadowOf(conference).getResultCode());

        ArrayList<ContactInfo> group = new ArrayList<>(); // the group detail's member list: host first
        for (String phone : new String[] {"13800000001", "13800000010", "13800000003", "13800000007"}) {
            group.add(ContactsUtil.getInstance(app).getContactByNumber(phone));
        }
        // The members are passed as the CONTACT_LIST extra in host-first order.
        GroupChatContactListActivity list = org.robolectric.Robolectric.buildActivity(GroupChatContactListActivity.class,
                new Intent(app, GroupChatContactListActivity.class).putExtra(GroupChatContactListActivity.CONTACT_LIST, group)).setup().get();
        ListView rows = list.findViewById(R.id.contact_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Rows whose item_content_layout is not visible are skipped, so only people's names
            // are collected.
            if (row.findViewById(R.id.item_content_layout).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.name_text)).getText().toString());
            }
        }
        // The three members after the host were given in a different order and come back sorted by
        // name pinyin, with wa before wu before zh.
        assertEquals(java.util.Arrays.asList("张伟", "王芳", "吴婷", "赵敏"), names);
    }
}
