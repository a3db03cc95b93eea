package com.evrerel.ercs.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.activity.ContactsGroupActivity;
import com.evrerel.ercs.contact.activity.ContactsIndexActivity;
import com.evrerel.ercs.contact.activity.ContactsOrganizationGroupListActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.message.ui.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Contacts tab: the org tree with its breadcrumb, and the select-contacts tree reached from the groups screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends SignedInUser {

    static int position(ListAdapter a, String name) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof ContactOrganization && name.equals(((ContactOrganization) o).getName())
                    || o instanceof ContactInfo && name.equals(((ContactInfo) o).name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void companyHeaderOpensOrgTreeThatDrillsDownAndBacksUpTheBreadcrumb() throws Exception {
        ContactsIndexActivity index = (ContactsIndexActivity) tab("13800000001", 1);
        waitFor(() -> "星河科技".contentEquals(((TextView) index.findViewById(R.id.contacts_main_orga_text)).getText()));
        index.findViewById(R.id.contacts_main_orga_layout).performClick();
        ContactsOrganizationGroupListActivity org = open(ContactsOrganizationGroupListActivity.class);
        ListView list = org.findViewById(R.id.contact_tree_listview);
        ViewGroup crumbs = org.findViewById(R.id.nagi_layout);
        waitFor(() -> list.getAdapter() != null && crumbs.getChildCount() == 1);
        assertEquals(3, list.getAdapter().getCount()); // 总经理办公室, 研发部, 市场部

        tap(list, position(list.getAdapter(), "研发部"));
        assertEquals(2, crumbs.getChildCount());
        assertEquals("研发部", ((TextView) crumbs.getChildAt(1)).getText().toString());
        assertEquals("刘洋", ((ContactInfo) list.getAdapter().getItem(0)).name);
        tap(list, position(list.getAdapter(), "客户端组"));
        assertEquals(3, list.getAdapter().getCount()); // 陈静, 杨磊, 赵敏

        org.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, crumbs.getChildCount());
        crumbs.getChildAt(0).performClick();
        assertEquals(1, crumbs.getChildCount());
        assertEquals(3, list.getAdapter().getCount());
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
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        tap(results, 0);
        TextView ok = select.findViewById(R.id.contacts_ok_btn);
        assertEquals("确定(1)", ok.getText().toString());
        assertEquals(1, ((ViewGroup) select.findViewById(R.id.pic_layout)).getChildCount());

        select.findViewById(R.id.contacts_ok_btn_layout).performClick();
        Intent chat = started(screen(MessageActivity.class));
        assertEquals("赵敏", chat.getStringExtra(MessageActivity.INTENT_KEY_TITLE));
        assertNotNull(chat.getStringExtra(MessageActivity.INTENT_KEY_CONTACT_ADDRESS));
    }
}
