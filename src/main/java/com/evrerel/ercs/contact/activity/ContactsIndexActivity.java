/*
 * Shows the contacts home screen as a tree list: an optional common-contacts group built from the
 * collected-contacts provider, followed by the user's departments from ContactsUtil. bindAllData
 * does the provider and department reads on a background thread. It then posts message 0 carrying
 * the departments, or message 1 when there are none, to the main-thread handler. The handler joins
 * the groups, builds a Node tree with addChildrenNodes and gives it to the adapter. The activity
 * listens for contact load events between onCreate and onDestroy and rebinds on each one, while
 * onResume also asks ContactsUtil to load from the server.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.adapter.ContactsMyDepartmentAdapter;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.contact.bean.Node;
import com.evrerel.ercs.core.messagemgr.MessageID;
import com.evrerel.ercs.core.messagemgr.MessageManager;
import com.evrerel.ercs.core.observers.IContactObserver;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.register.activity.SelectPhoneContactsActivity;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.window.BubbleWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表主界面
 */
public class ContactsIndexActivity extends Activity implements IContactObserver, View.OnClickListener {
    public static final String TAG = "ContactsIndexActivity";

    private LinearLayout mcontact_index_group_layout, mcontact_index_org_layout;
    private ImageView mcontact_index_group_img, mcontact_index_org_img;
    private TextView mcontact_click_to_refresh;
    private TextView mcontact_index_org_text;
    private ContactsMyDepartmentAdapter mAdapter;
    private ProgressBar mloading_pb;
    private RelativeLayout mloading_layout;
    private ListView mListView;
    private Node rootNode;
    private BubbleWindow mBubbleWindow;
    /**
     * Collected-contact count of the last successful bind; -1 means nothing has been bound yet.
     * getCollectListData compares it with the fresh count to decide whether the common-contacts
     * group must be rebuilt.
     */
    private int contactCollectCount = -1;
    /**
     * Starts true so a bind still proceeds if the first provider query returns a null cursor and
     * never sets this flag.
     */
    private boolean isCollectDataChanged = true;
    /**
     * Count from the latest query, kept apart from contactCollectCount until a bind actually posts
     * departments; -1 after a failed read.
     */
    private int tempCommonContacts = -1;
    /**
     * Reused for every message 0: cleared, then filled with the common-contacts group (if any)
     * followed by the departments.
     */
    private List<ContactOrganization> list = new ArrayList<>();
    private List<ContactOrganization> departmentOrg = null;
    private ContactOrganization collectOrg = null;
    /**
     * Set by the handler when the common group goes first in the list. addChildrenNodes uses it
     * for the first contact list it meets, which is that group's, and then clears it.
     */
    private boolean hasCollectContact = false;
    private ContactsUtil contactsUtil;
    /**
     * Lets the onResume that directly follows onCreate skip a second bind, since onCreate has
     * already started one.
     */
    private boolean isFirstLoad=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list_index);
        // Registered before the first bind so load-finish callbacks that arrive during it still
        // trigger a rebind; detached in onDestroy.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_CONTACT,this);
        initViews();
        setOrganizationName();
        MyLogger.getLogger(TAG).i("ContactsIndexActivity onCreate");
        isFirstLoad=true;
        // true forces the department read even when the collected-contact count has not changed.
        bindAllData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger().d("ContactsIndexActivity onResume ,从平台加载新数据");
        // Requests a server load on every resume, including the first.
        contactsUtil.loadDataFromServer();
        // Later resumes pass false, so the tree is only rebuilt when the collected-contact count
        // differs from the last bound one.
        if(!isFirstLoad){
            bindAllData(false);
        }
        isFirstLoad=false;
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The tip is created only while the preference "bubble_tip_contactlist" is false and
        // BubbleWindow.checkLogin passes. It is posted 200 ms later on the add button.
        if(!RCSSharedPreferences.getBoolean("bubble_tip_contactlist",false)&&BubbleWindow.checkLogin()){
            findViewById(R.id.contact_add).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The null check keeps a single tip window across repeated resumes.
                    if(mBubbleWindow==null){
                        mBubbleWindow=new BubbleWindow(ContactsIndexActivity.this,findViewById(R.id.contact_add),5,R.string.add_contact_tip,"bubble_tip_contactlist");
                    }
                }
            },200);
        }
        // Makes the tip visible again after onPause hid it.
        if(BubbleWindow.checkShowing(mBubbleWindow)){
            View view=mBubbleWindow.getContentView();
            if(view!=null&&view.getVisibility()!=View.VISIBLE){
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void initViews() {
        // Must be set here because onResume, which follows onCreate, calls loadDataFromServer on
        // it.
        contactsUtil = ContactsUtil.getInstance(this);
        mloading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
        mListView = (ListView) findViewById(R.id.activity_contact_index_List2);
        mcontact_index_org_img = (ImageView) findViewById(R.id.contacts_main_orga_img);
        mcontact_index_group_img = (ImageView) findViewById(R.id.contacts_main_group_img);
        mcontact_index_org_layout = (LinearLayout) findViewById(R.id.contacts_main_orga_layout);
        mcontact_index_group_layout = (LinearLayout) findViewById(R.id.contacts_main_group_layout);
        mcontact_index_org_text = (TextView) findViewById(R.id.contacts_main_orga_text);
        mcontact_click_to_refresh = (TextView) findViewById(R.id.contact_click_to_refresh);
        mloading_pb = (ProgressBar) findViewById(R.id.loading_pb);
        mcontact_click_to_refresh.setOnClickListener(this);
        mcontact_click_to_refresh.setVisibility(View.GONE);
        mcontact_index_org_layout.setOnClickListener(this);
        mcontact_index_group_layout.setOnClickListener(this);
        // Created now but only attached to the list view when the first message 0 arrives.
        mAdapter = new ContactsMyDepartmentAdapter(this);
        // The spinner runs until the handler gets message 0, or message 1 outside ContactsUtil's
        // first load.
        mloading_layout.setVisibility(View.VISIBLE);
        mloading_pb.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_ani));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Leaf nodes open the contact detail with their ContactInfo. Non-leaf nodes at
                // level 1 expand or collapse in place. Deeper organization nodes open the
                // organization list for that organization's tag.
                Node node = ((ContactsMyDepartmentAdapter) parent.getAdapter()).getSelectedNode(position);
                if (node != null) {
                    if (node.isLeaf()) {
                        ContactInfo contactInfo = node.getContactInfo();
                        if (contactInfo != null) {
                            Intent intent = new Intent(ContactsIndexActivity.this, ContactsDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(CONTACTINFO, contactInfo);

                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ContactsIndexActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (node.getLevel() == 1) {
                            ((ContactsMyDepartmentAdapter) parent.getAdapter()).expandOrCollapse(position);
                        } else {
                            Intent intent = new Intent(ContactsIndexActivity.this, ContactsOrganizationGroupListActivity.class);
                            intent.putExtra("isfromindex", true);
                            intent.putExtra("organazation_tag", node.getOrganization().getTag());
                            startActivity(intent);
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
        // Only hides the tip's view instead of dismissing it, so onResume can show the same window
        // again.
        if(BubbleWindow.checkShowing(mBubbleWindow)){
            View view=mBubbleWindow.getContentView();
            if(view!=null&&view.getVisibility()==View.VISIBLE){
                view.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Each call starts a new thread. Synchronizing on the activity runs overlapping binds one
     * after another, so the count fields and collectOrg are not updated by two threads at once.
     */
    private void bindAllData(final boolean isUpdata) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ContactsIndexActivity.this) {
                getCollectListData();
                // collectOrg is written here off the main thread and read in handleMessage on the
                // main thread. The departments travel with the message.
                if (isUpdata||isCollectDataChanged) {
                    // Example: last bound count 3, query returns 3, isUpdata false: nothing is
                    // read or posted. If the query returns 4, departments are reloaded and the
                    // tree is rebuilt.
                    List<ContactOrganization> departments = contactsUtil.getMyDepartment();
                    if (departments != null&&departments.size()>0) {
                        // The count is recorded only when departments exist. After an empty result
                        // the count stays stale, so the next bind again sees a change and retries.
                        contactCollectCount = tempCommonContacts;
                        handler.obtainMessage(0, departments).sendToTarget();
                    }else{
                        // Message 1 carries no data; it only switches the screen to the refresh
                        // prompt.
                        handler.sendEmptyMessage(1);
                    }
                }
                }

            }
        }).start();
    }

    public static final String ADDMEMBERS = "addMembers";
    public static final String ISSHOWCHATBTN = "isShowChatBtn";
    public static final String CONTACTINFO = "contactInfo";

    public static Dialog mUpdateDialog;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // msg.obj is the department list posted by bindAllData.
                    departmentOrg = (List<ContactOrganization>) msg.obj;
                    MyLogger.getLogger(TAG).e("My deepartments size is " + departmentOrg.size());
                    // A fresh root each time, so nodes from the previous tree are dropped rather
                    // than merged.
                    rootNode = new Node("我的部门");
                    list.clear();
                    // The common-contacts group goes first so it is listed above the departments.
                    if (collectOrg != null) {
                        list.add(collectOrg);
                        hasCollectContact = true;
                    }
                    for (int i = 0; i < departmentOrg.size(); i++) {
                        list.add(departmentOrg.get(i));
                    }
                    addChildrenNodes(rootNode, null, list);

                    if (departmentOrg.size() > 1) {
                        mAdapter.setCollapseNode(rootNode, 2);
                    } else {
                        mAdapter.setCollapseNode(rootNode, 2);
                    }
                    // Attached only once; later rebuilds just notify the same adapter.
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(mAdapter);
                    }
                    mAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.VISIBLE);
                    mloading_layout.setVisibility(View.GONE);
                    mcontact_click_to_refresh.setVisibility(View.GONE);
                    mloading_pb.clearAnimation();
                    break;
                case 1:
                    // While ContactsUtil reports its first load still running, the spinner stays.
                    // The first-load-finished callback later rebinds.
                    if(!ContactsUtil.getInstance(ContactsIndexActivity.this).isFirstLoad()){
                        mcontact_click_to_refresh.setVisibility(View.VISIBLE);
                        mcontact_click_to_refresh.setText(R.string.click_to_refresh);
                        mcontact_click_to_refresh.setClickable(true);
                        mloading_layout.setVisibility(View.GONE);
                        mloading_pb.clearAnimation();
                    }
                    break;

            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_click_to_refresh:
                // Disabled and hidden so repeated taps start no more updates until message 1 shows
                // the prompt again.
                mcontact_click_to_refresh.setClickable(false);
                mcontact_click_to_refresh.setVisibility(View.GONE);
                mloading_layout.setVisibility(View.VISIBLE);
                mloading_pb.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_ani));
                // Passes the last update time so the server update starts from it.
                String updateTime = ContactsUtil.getInstance(this).getLastUpdateTime();
                ContactsUtil.getInstance(this).updateContactsFromServer(updateTime);
                break;
            case R.id.contacts_main_orga_layout:
                // 跳到公司组织架构
                Intent orgIntent = new Intent();
                orgIntent.setClass(getApplicationContext(), ContactsOrganizationGroupListActivity.class);
                startActivity(orgIntent);
                break;
            case R.id.contacts_main_group_layout:
                Intent groupIntent = new Intent();
                groupIntent.setClass(getApplicationContext(), ContactsGroupActivity.class);
                startActivity(groupIntent);
                break;

        }
    }

    //搜索联系人
    public void onSearch(View v){
        Intent intent = new Intent(this, ContactSearchActivity.class);
        startActivity(intent);
    }

    //添加联系人
    public void onAdd(View v){
        YouMeng.onEvent(this, "onAddPerson");
        Intent intent = new Intent(this, SelectPhoneContactsActivity.class);
        // Tells the selection screen the request comes from here (code 100) and that members are
        // being added.
        intent.putExtra("key_request_from", 100);
        intent.putExtra(ADDMEMBERS, true);
        startActivity(intent);
        // Closes the tip once the add action has been used.
        if(BubbleWindow.checkShowing(mBubbleWindow)){
            mBubbleWindow.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called, so the activity's default key handling is bypassed and every key is
        // reported as unhandled.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the attach in onCreate so this activity gets no contact events after it is
        // destroyed.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_CONTACT,this);
        if(mBubbleWindow!=null&&mBubbleWindow.isShowing()){
            mBubbleWindow.dismiss();
        }
        mBubbleWindow=null;
    }

    /**
     * 设置公司名
     */
    private void setOrganizationName() {
        // May return null before contacts have loaded. Both load callbacks call this again, so the
        // name appears once data arrives.
        ContactOrganization org = ContactsUtil.getInstance(this).getRootOrganization();
        if (org != null) {
            mcontact_index_org_text.setText(org.getName());
        }
    }

    /**
     * Runs on the bind thread. It sets tempCommonContacts and isCollectDataChanged, and rebuilds
     * collectOrg only when the count changed.
     */
    private void getCollectListData() {
        Cursor contactCursor = null;
        try {
            contactCursor = getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT, null, null, null, null);
            if (contactCursor != null) {
                tempCommonContacts = contactCursor.getCount();
                // Example: 5 bound earlier and 5 now means unchanged, so collectOrg keeps its
                // previous value. 5 then 6 means changed, so the group is rebuilt.
                if (contactCollectCount != tempCommonContacts) {
                    isCollectDataChanged = true;
                } else {
                    isCollectDataChanged = false;
                }
            }
            ContactOrganization org = null;
            if (contactCursor != null && isCollectDataChanged) {
                // With a count of 0, org stays null, so collectOrg is cleared and the common group
                // disappears from the next tree.
                if (tempCommonContacts > 0) { // 常用联系人不为空
                    org = new ContactOrganization();
                    org.setName(getString(R.string.commoncontacts));
                    List<ContactInfo> contactList = new ArrayList<>();
                    contactCursor.moveToFirst();
                    // 遍历常用联系人，进行权限判断
                    while (!contactCursor.isAfterLast()) {
                        ContactInfo contact = contactsUtil.getCollectInfoFromCursor(contactCursor);
						// Only contacts that pass the position and organization-path visibility
						// check are kept. The group can therefore be empty and still be shown.
						if(ContactsUtil.getInstance(this).
								getContactVisibility(contact.position, contact.organization_path)){
							contactList.add(contact);
						}
						contactCursor.moveToNext();
                    }
                    org.setContactList(contactList);
                }
                collectOrg = org;
            }
        } catch (IllegalStateException e) {
            MyLogger.getLogger(TAG).e(e.getMessage());
            // The count is left unknown (-1), so the next bind reads the collected contacts again.
            tempCommonContacts = -1;
        } finally {
			// Closed on every path, including after the exception above.
			if(contactCursor!=null) {
				contactCursor.close();
			}
        }
    }

    /**
     * Builds the tree depth-first. An organization's own contacts are added before its
     * sub-organizations, and each sub-organization is expanded fully before the next sibling.
     */
    private void addChildrenNodes(Node parent, List<ContactInfo> contactList, List<ContactOrganization> list) {
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                ContactInfo contactInfo = contactList.get(i);
                Node node;
                // The extra flag marks contacts of the common-contacts group, the first contact
                // list reached after the handler set hasCollectContact.
                if (hasCollectContact) {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo, true);
                } else {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo);
                }
                // The last contact is marked last only when no sub-organizations follow it under
                // the same parent.
                if (i == contactList.size() - 1) {
                    if (list == null || list.size() == 0) {
                        node.setIsLast(true);
                    }
                }
                parent.add(node);
                node.setParent(parent);
            }
            // Cleared after the first contact list, so department contacts use the four-argument
            // constructor.
            hasCollectContact = false;
        }

        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                ContactOrganization organization = list.get(j);
                Node node = new Node(organization.getName(), false);
                node.setOrganization(organization);
                parent.add(node);
                node.setParent(parent);
                // The final organization at each level is marked last, even when it has contacts
                // of its own.
                if (j == list.size() - 1) {
                    node.setIsLast(true);
                }
                addChildrenNodes(node, organization.getContactList(), organization.getOrganizationList());
            }
        }
    }

    @Override
    public void IContactObserver_LoadFinish() {
        MyLogger.getLogger(TAG).d("数据更新了");
        setOrganizationName();
        bindAllData(true);
    }

    @Override
    public void IContactObserver_FirstLoadFinish() {
        MyLogger.getLogger(TAG).d("数据更新了");
        setOrganizationName();
        bindAllData(true);
    }
}
