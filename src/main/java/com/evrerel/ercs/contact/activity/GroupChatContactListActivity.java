/*
 * Lists the members of a group chat in pinyin order, with a side bar of letters for jumping to a
 * section. onCreate runs init, which sets up the adapter and views before loadData reads the
 * contacts from the intent and loadView hands them, with the host, to the adapter. Row taps go
 * straight to the adapter.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.adapter.GroupChatContactListAdapter;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.util.PinYinUtility;
import com.evrerel.ercs.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按组列表显示联系人
 */
public class GroupChatContactListActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Parcelable list extra; when it is not empty, its first entry is taken as the host and left
     * out of the sorted list.
     */
    public final static String CONTACT_LIST = "key_groupchat_contact_list";
    /**
     * Host extra, used only when the contact list extra is missing or empty, because a non-empty
     * list overrides it.
     */
    public final static String GROUP_CHAT_HOST = "key_groupchat_host";
    private ListView contactListView;
    private GroupChatContactListAdapter mAdapter;
    private List<ContactInfo> contactList;

    private Context context;
    private ContactInfo host;

    private SideBar mSideBar;
    private TextView mDialogText;


    /**
     * Jumps to the first row of the touched letter's section, using only the first character of
     * the label; -1 means the adapter has no such section, and the list stays where it is.
     */
    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            int position = mAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                contactListView.setSelection(position);
            }
        }

        // Hides the floating letter preview when the touch on the side bar ends; a side bar
        // without a preview view is left alone.
        @Override
        public void onTouchFinish() {
            //滑动完成
            if (mSideBar.getTextView() != null) {
                if (mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                    mSideBar.getTextView().setVisibility(View.INVISIBLE);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_groupchat_list);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }

    private void init() {
        initData();
        initView();
        loadData();
        loadView();
    }

    /**
     * Keeps an existing adapter, so calling this again does not replace one that is already bound.
     */
    private void initData() {
        context = this;
        if (mAdapter == null) {
            mAdapter = new GroupChatContactListAdapter(context);
        }
    }

    private void initView() {
        contactListView = (ListView) findViewById(R.id.contact_list);
        contactListView.setVisibility(View.VISIBLE);
        contactListView.setOnItemClickListener(this);

        mSideBar = (SideBar) findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) findViewById(R.id.listview_dialog_text);
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);
    }

    private void loadData() {
        Intent mIntent = getIntent();
        contactList = mIntent.getParcelableArrayListExtra(CONTACT_LIST);
        host = mIntent.getParcelableExtra(GROUP_CHAT_HOST);
        if (contactList == null) {
            contactList = new ArrayList<ContactInfo>();
        }
        // Example: the list [A, B, C] makes A the host and leaves [B, C]; remove drops the first
        // element equal to A, which is the one at index 0. An empty or missing list keeps the host
        // extra.
        if (contactList.size() > 0) {
            host = contactList.get(0);
            contactList.remove(host);
        }

        // Sorting happens after the host is removed, so the host never takes part in the name
        // ordering.
        Collections.sort(contactList, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo lhs, ContactInfo rhs) {
                return PinYinUtility.compare(lhs.name, rhs.name);
            }
        });
    }

    private void loadView() {
        // The host is handed over apart from the sorted members, so it is not part of contactList.
        mAdapter.setContactList(contactList, host);
        contactListView.setAdapter(mAdapter);
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bound adapter must extend ContactBaseAdapter for this cast; each tap is forwarded to
        // it unchanged.
        ContactBaseAdapter adapter = (ContactBaseAdapter) parent.getAdapter();
        adapter.onItemClick(parent, view, position);
    }
}
