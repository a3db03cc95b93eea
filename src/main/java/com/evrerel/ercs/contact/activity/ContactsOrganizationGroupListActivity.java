/*
 * Shows an organization tree one level at a time, with a horizontal breadcrumb of the levels
 * opened so far. Loading takes two handler messages: message 1 picks the starting organization
 * from the intent or falls back to the root, and message 0 builds a fresh adapter, binds it to the
 * deepest crumb and adds the starting crumb. A tap on an organization row goes to the adapter, and
 * the organization it then reports as current becomes a new crumb. Tapping a crumb or pressing
 * Back trims the crumbs and rebinds the list to the level left on top, and the contact-load
 * callbacks rerun the whole load.
 */
package com.evrerel.ercs.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.base.BaseActivity;
import com.evrerel.ercs.contact.activity.base.BaseView;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.organization.OrganizationAdapter;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 按组列表显示联系人
 *
 */
public class ContactsOrganizationGroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener, GestureDetector.OnGestureListener {
    private static final MyLogger logger = MyLogger.getLogger("ContactsOrganizationGroupListActivity");
    private ListView listView;
    private OrganizationAdapter adapter;
    private LinearLayout layout;
    /**
     * Organizations of the breadcrumb, from the starting one to the deepest; entry i always
     * belongs to textViewList entry i, so every add and removal touches both lists at the same
     * index.
     */
    private List<ContactOrganization> orgList;
    /**
     * Crumb views in the same order; each view's tag holds its own index, which its click listener
     * uses to work out how many crumbs to drop.
     */
    private List<TextView> textViewList;
    /**
     * Boolean intent extra; when true, buildData starts from the organization whose tag is in the
     * ORGANIZATION_TAG extra instead of the root.
     */
    public static final String IS_FROM_INDEX = "isfromindex";
    public static final String ORGANIZATION_TAG = "organazation_tag";

    /**
     * Starting organization chosen by buildData; it becomes the first crumb and is what message 0
     * binds while the breadcrumb is still empty.
     */
    private ContactOrganization root = null;

    /**
     * Created on the main thread while the activity is constructed, so both messages run there in
     * turn: 1 resolves root and queues 0, and 0 shows it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Rebuilds the adapter every time and shows it, so the breadcrumb and Back bind the
                // shown one. A reload keeps the breadcrumb: its organizations are read again by
                // tag, and the list shows the last crumb's level. addNavigationItem ignores a root
                // whose tag is already in the breadcrumb, so reloads add no duplicate crumb.
                case 0:
                    adapter = new OrganizationAdapter(ContactsOrganizationGroupListActivity.this);
                    for (int i = 0; i < orgList.size(); i++) {
                        // An organization that can no longer be found by its tag keeps its old
                        // object in place, so orgList keeps the same length as textViewList.
                        ContactOrganization fresh = ContactsUtil.getInstance(mContext).getOrganizationByID(orgList.get(i).getTag());
                        if (fresh != null) {
                            orgList.set(i, fresh);
                        }
                    }
                    adapter.bindData(orgList.isEmpty() ? root : orgList.get(orgList.size() - 1));
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    addNavigationItem(root);
                    // Clears the LOADING state that buildData set before resolving root.
                    setViewType(BaseView.ViewFlag.NONE, BaseView.ViewType.BASE);
                    break;
                case 1:
                    buildData();
                    break;
            }
        }
    };

    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_org_group_list);

        // initData must run before any message is handled, since both messages use orgList and
        // textViewList; loadingData only queues message 1, so the loading work runs after onCreate
        // returns.
        initViews();
        initData();
        bindData();
        loadingData();
    }

    private void initData() {
        orgList = new ArrayList<ContactOrganization>();
        textViewList = new ArrayList<TextView>();
    }

    @Override
    public void initViews() {
        super.initViews();
        tvTitle = (TextView) findViewById(R.id.titlebar_title_name);
        tvTitle.setText(R.string.organization);
        layout = (LinearLayout) findViewById(R.id.nagi_layout);
        listView = (ListView) findViewById(R.id.contact_tree_listview);
        listView.setOnItemClickListener(this);
        findViewById(R.id.contact_search).setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindData() {
        super.bindData();
    }

    /**
     * Queues buildData instead of calling it, so callers, including the contact-load callbacks,
     * only schedule a reload on the handler's thread.
     */
    private void loadingData() {
        handler.sendEmptyMessage(1);
    }

    private void buildData() {
        setViewType(BaseView.ViewFlag.LOADING, BaseView.ViewType.BASE);

        Intent intent = getIntent();
        boolean isFromIndex = false;
        if (intent != null) {
            isFromIndex = intent.getBooleanExtra(IS_FROM_INDEX, false);
        }

        // Example: an intent with the flag set but a tag that getOrganizationByID cannot resolve
        // still starts at the root organization, the same as an intent without the flag.
        if (isFromIndex) {
            String orgTag = intent.getStringExtra(ORGANIZATION_TAG);
            root = ContactsUtil.getInstance(mContext).getOrganizationByID(orgTag);

            if (root == null) {
                root = ContactsUtil.getInstance(mContext).getRootOrganization();
            }
        } else {
            root = ContactsUtil.getInstance(mContext).getRootOrganization();
        }

        handler.sendEmptyMessage(0);
    }


    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    /**
     * Appends org as the deepest crumb and scrolls the row to show it. A null org, or one whose
     * tag already has a crumb, is ignored, so repeated reloads add nothing.
     */
    private void addNavigationItem(ContactOrganization org) {
        if (org == null) {
            return;
        }
        for (ContactOrganization temp : orgList) {
            if (temp.getTag().equals(org.getTag())) {
                return;
            }
        }

        // The new crumb's index equals the current count, for example 2 when two crumbs exist, and
        // it is stored as the view's tag.
        int index = textViewList.size();
        TextView tv = new TextView(mContext);
        tv.setTag(index);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setText(org.getName());
        tv.setTextColor(getResources().getColor(R.color.cor2));
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        int onedp = Utility.dip2px(mContext, 1);
        // The first crumb gets a wider left padding and an arrow; a later crumb starts without an
        // arrow and gives one to the crumb before it, so each crumb except the deepest shows an
        // arrow, while a lone first crumb keeps its own.
        if (index == 0) {
            tv.setPadding(onedp * 16, 0, 0, onedp * 2);
            showTextViewRightIcon(tv);
        } else {
            tv.setPadding(onedp * 5, 0, 0, onedp * 2);
            hideTextViewRightIcon(tv);
            showTextViewRightIcon(textViewList.get(index - 1));
        }

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crumbs are dropped from the end back towards position so the indices still to be
                // removed stay valid; tapping crumb 1 of four removes index 3, then 2, leaving
                // crumbs 0 and 1.
                int position = (Integer) v.getTag();
                for (int i = textViewList.size() - 1; i > position; i--) {
                    layout.removeView(textViewList.get(i));
                    textViewList.remove(i);
                    orgList.remove(i);
                }
                // The tapped crumb is now the deepest, so it gets the highlight color back and,
                // unless it is the first, loses its arrow; the list then shows its level from the
                // top.
                textViewList.get(position).setTextColor(mContext.getResources().getColor(R.color.cor2));
                if (position > 0) {
                    hideTextViewRightIcon(textViewList.get(position));
                }
                adapter.bindData(orgList.get(position));
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
            }
        });

        // Dims every existing crumb; the new one keeps the highlight color set above, so only the
        // deepest crumb is highlighted.
        for (int i = 0; i < textViewList.size(); i++) {
            textViewList.get(i).setTextColor(mContext.getResources().getColor(R.color.cor4));
        }

        textViewList.add(tv);
        orgList.add(org);
        layout.addView(tv);

        setScrollerPosition(layout);
    }

    private void showTextViewRightIcon(TextView tv) {
        int onedp = Utility.dip2px(mContext, 1);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.address_icon_next), null);
        tv.setCompoundDrawablePadding(onedp * 5);
    }

    private void hideTextViewRightIcon(TextView tv) {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Measures the crumb row with unspecified specs so its measured width is its full content
     * width, then scrolls the parent HorizontalScrollView by that width; the scroll view stops at
     * its right end, so the deepest crumb comes into view.
     */
    private void setScrollerPosition(LinearLayout layout) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(w, h);

        // The crumb row's parent must be a HorizontalScrollView, whose single child is this row,
        // so hswidth is the width measured just above.
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        final int hswidth = hsView.getChildAt(0).getMeasuredWidth();

        // The scroll runs 100 ms later on a new handler, after the current call has returned and
        // the row holds the added crumb.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only organization adapters are handled; after the adapter processes the tap, its current
        // organization is added as a crumb, and the duplicate-tag check skips it if it already has
        // one.
        ContactBaseAdapter adapter = (ContactBaseAdapter) parent.getAdapter();
        if (adapter.getType() == AdapterType.ORGANIZATION) {
            adapter.onItemClick(parent, view, position);

            addNavigationItem(((OrganizationAdapter) adapter).getCurrentOrg());
        }
    }

    public void onSearch(View v) {
        Intent intent = new Intent(this, ContactSearchActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back = true;
            if (orgList.size() <= 1) {
                this.finish();
            } else {
                int index = textViewList.size() - 1;
                layout.removeView(textViewList.get(index));
                textViewList.remove(index);
                orgList.remove(index);
                // The new deepest crumb is highlighted again and, unless it is the first crumb,
                // loses its arrow, matching what a crumb tap does.
                textViewList.get(index - 1).setTextColor(mContext.getResources().getColor(R.color.cor2));
                if ((index - 1) > 0) {
                    hideTextViewRightIcon(textViewList.get(index - 1));
                }
                adapter.bindData(orgList.get(index - 1));
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
            }
        }
        return back;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A scroll seen by this listener puts the crumb row back at zero horizontal translation;
        // the other gesture callbacks return false and consume nothing.
        layout.setTranslationX(0);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Both load callbacks rerun the full load through message 1, so root is resolved again and
     * message 0 refreshes the existing crumbs in place.
     */
    @Override
    public void IContactObserver_LoadFinish() {
        loadingData();
    }

    @Override
    public void IContactObserver_FirstLoadFinish() {
        loadingData();
    }
}
