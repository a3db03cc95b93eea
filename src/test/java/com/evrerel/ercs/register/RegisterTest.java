/*
 * Drives the registration screens end to end against the backend server. Each test starts from the
 * login screen's new-user button, types a phone and password, asks for an SMS code that the
 * backend keeps as a text for that phone, then types the code and accepts the terms dialog. The
 * first test goes on to create a company with two phone-book contacts and logs in with the new
 * password. The second finishes registration for a number the backend already knows and picks its
 * one company. The third checks the refusal messages, and the last checks the contact picker on
 * its own.
 */
package com.evrerel.ercs.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.PhoneBook;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.register.activity.RegisterActivity;
import com.evrerel.ercs.register.activity.RegisterEnterpriseActivity;
import com.evrerel.ercs.register.activity.RegisterLoginActivity;
import com.evrerel.ercs.register.activity.SelectPhoneContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Registration by SMS code: a new user's company with members from the phone book, an invited user, and refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SignedInUser {

    /** From the login screen's "new user" to the code screen, with the phone and password typed. */
    RegisterActivity registerScreen(String phone, String password) throws Exception {
        // A fresh login screen is built on every call, so one test can reach the register screen
        // more than once, as the refusal test does for two numbers.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_new_user).performClick();
        RegisterActivity r = open(RegisterActivity.class);
        ((EditText) r.findViewById(R.id.et_phone_num)).setText(phone);
        ((EditText) r.findViewById(R.id.et_password)).setText(password);
        return r;
    }

    /** Asks for a code and reads it from the text the backend sent. */
    String code(RegisterActivity r, String phone) throws Exception {
        // The count taken before the click lets the wait tell a new code from one already sent to
        // the same phone. The last text is the newest. Stripping every non-digit leaves only the
        // code, which holds only while the message wording carries no other digits.
        int before = server.getAccounts().texts(phone).size();
        r.findViewById(R.id.btn_get_code).performClick();
        waitFor(() -> server.getAccounts().texts(phone).size() > before);
        List<String> texts = server.getAccounts().texts(phone);
        return texts.get(texts.size() - 1).replaceAll("\\D", "");
    }

    void next(RegisterActivity r, String code) {
        ((EditText) r.findViewById(R.id.et_verify_code)).setText(code);
        r.findViewById(R.id.btn_next).performClick();
        // The terms dialog has to be confirmed before verification goes on. Its button is found by
        // its visible label, not by an id.
        inLatestDialog(text("确定")).performClick(); // the terms, accepted by going on
    }

    @Test
    public void newUserRegistersACompanyWithMembersFromThePhoneBookThenLogsIn() throws Exception {
        // The second number is written in international form with spaces. Both contacts are still
        // expected as pickable rows below.
        PhoneBook.install("郑新", "13800000021", "老王", "+86 138 0000 0022");
        // Granted before any screen opens, because reading the phone book needs this runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RegisterActivity r = registerScreen("13800000030", "newpass1");
        next(r, code(r, "13800000030"));
        RegisterEnterpriseActivity e = open(RegisterEnterpriseActivity.class);
        ListView list = e.findViewById(R.id.lv_phone_contact);
        // Position 0 of the member list is the header row that holds the company and creator name
        // fields. It is built through the adapter so that its views can be typed into.
        View header = list.getAdapter().getView(0, null, list);
        ((EditText) header.findViewById(R.id.et_enter_name)).setText("晨光设计");
        ((EditText) header.findViewById(R.id.et_enter_creator_name)).setText("周晨");
        header.findViewById(R.id.rl_add_members).performClick();
        // The add-members tap starts the picker for a result. The test builds that picker from the
        // same intent and then hands its result back with receiveResult, standing in for the
        // system's return.
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        SelectPhoneContactsActivity phones = Robolectric.buildActivity(SelectPhoneContactsActivity.class, pick).setup().get();
        ListView contacts = phones.findViewById(R.id.lv_contacts);
        // Rows 0 and 1 are the two contacts installed above.
        for (int i = 0; i < 2; i++) contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
        phones.findViewById(R.id.tv_ok).performClick();
        shadowOf(e).receiveResult(pick, shadowOf(phones).getResultCode(), shadowOf(phones).getResultIntent());
        // Footer rows are left out, so the count is the header, the creator and the two picked
        // members: 4.
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount()); // header, me, two members

        e.findViewById(R.id.complete_btn).performClick();
        // Completing registration goes back to the login screen, and only after that is the
        // success toast checked.
        started(screen(LoginActivity.class));
        assertEquals(e.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        login("13800000030", "newpass1");
        assertTrue(XmppConnectionManager.getInstance().getConnection().isAuthenticated());
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, null, null, null)) {
                // The wait polls until the contacts table holds exactly three rows.
                // try-with-resources closes each poll's cursor.
                return c.getCount() == 3;
            }
        });
    }

    @Test
    public void invitedUserSetsAPasswordChoosesTheCompanyAndLogsIn() throws Exception {
        RegisterActivity r = registerScreen("13800000013", "qianjin1");
        next(r, code(r, "13800000013"));
        // The success toast must show before the company chooser is opened.
        waitFor(() -> r.getString(R.string.verify_success).equals(ShadowToast.getTextOfLatestToast()));
        RegisterLoginActivity choose = open(RegisterLoginActivity.class);
        // The service the chooser started is run here. The wait below for one company row comes
        // after it.
        runService(shadowOf(app).getNextStartedService());
        ViewGroup companies = choose.findViewById(R.id.layout_switch_company);
        waitFor(() -> companies.getChildCount() == 1);
        companies.getChildAt(0).performClick();
        Intent main = started(screen(MainTabActivity.class));
        assertNotNull(main);
        // The XMPP user joins the phone in international form, an underscore and the org id,
        // followed by the domain.
        assertTrue(XmppConnectionManager.getInstance().getConnection().getUser().startsWith("+8613800000013_2100100001@"));
    }

    @Test
    public void wrongCodeAndTakenNumberGiveTheirMessages() throws Exception {
        RegisterActivity taken = registerScreen("13800000001", "abc12345");
        taken.findViewById(R.id.btn_get_code).performClick();
        // An already registered number gets the please-login toast as soon as it asks for a code.
        waitFor(() -> taken.getString(R.string.please_login).equals(ShadowToast.getTextOfLatestToast()));

        RegisterActivity r = registerScreen("13800000031", "abc12345");
        String code = code(r, "13800000031");
        // The typed code is made sure to differ from the real one: 000000 unless the real code is
        // 000000, and then 111111.
        next(r, code.equals("000000") ? "111111" : "000000");
        waitFor(() -> r.getString(R.string.verify_failed).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) r.findViewById(R.id.et_phone_num)).setText("1380000");
        // Seven digits. This is asserted with no wait, so the phone check happens on the device
        // before any request is sent.
        r.findViewById(R.id.btn_get_code).performClick();
        assertEquals(r.getString(R.string.phone_is_illegal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneBookEntryWithoutANumberLeavesTheOthersListed() throws Exception {
        // The first entry has a null number. Of the three entries, only the two with numbers are
        // expected in the list.
        PhoneBook.install("传真", null, "郑新", "13800000021", "老王", "13800000022");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent pick = new Intent(app, SelectPhoneContactsActivity.class).putExtra("key_request_from", 100)
                .putStringArrayListExtra("key_selected_uid_list", new java.util.ArrayList<String>());
        // The picker is built straight from a hand-made intent, with request source 100 and an
        // empty selection, so the registration screens are skipped.
        SelectPhoneContactsActivity phones = Robolectric.buildActivity(SelectPhoneContactsActivity.class, pick).setup().get();
        ListView contacts = phones.findViewById(R.id.lv_contacts);
        assertEquals(2, contacts.getAdapter().getCount());
    }
}
