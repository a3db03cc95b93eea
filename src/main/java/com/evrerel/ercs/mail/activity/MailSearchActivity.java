/*
 * Searches the stored mail of one account folder by keyword and lists the matches. The "uuid"
 * extra picks the account and the CURRENT_SEARCH_PARENT extra picks the folder, whose name from
 * the account's folder list becomes the page title. Every edit of the keyword, every filter choice
 * from the popup menu and every resume calls executeSearch, which queries MailProviderManager
 * through doSearch and either sets a new result adapter or shows the no-result text. Tapping a
 * result opens WriteMailActivity with that mail's remote id and account uuid.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.adapter.MailSearchResultAdapter;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MailSearchActivity extends Activity {

    /**
     * Filter codes passed to searchMailByKey as currentSearchFilter.
     */
    public static final int FILTER_SUBJECT = 1;
    public static final int FILTER_SENDER = 2;
    public static final int FILTER_RECEIVER = 3;
    public static final int FILTER_BODY = 4;
    public static final int FILTER_ALL = 0;
    /**
     * Intent extra key carrying the folder index that is searched.
     */
    public static final String CURRENT_SEARCH_PARENT = "current_search_parent";
    private ListView searchResultListView, filterListView;
    /**
     * currentSearchFilter holds one of the FILTER codes; mailType is the folder index from the
     * intent, or -1 when it is absent.
     */
    private int currentSearchFilter, mailType;
    private EditText keyEditText;
    private TextView filterTextView, pageTitleTextView, noResultTextView;
    private LinearLayout filterLinearLayout;
    private MailSearchResultAdapter mailAdapter;
    private ArrayList<MailEntity> mailResultList;
    private MailConfigDO mailConfig;
    private View menu;
    private PopupWindow menupopup;
    private String[] filterItems;
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_search);
        // Search starts with no field restriction until a filter is picked.
        currentSearchFilter = FILTER_ALL;
        initView();
        registerListener();
        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");
        mailType = intent.getIntExtra(CURRENT_SEARCH_PARENT, -1);
        mailConfig = MailConfigDO.getInstance(uuid);
        String[] folderNames = mailConfig.getmFolderNames();
        // The folder index selects the title from the account's folder names, so it must be a
        // valid index into that array.
        pageTitleTextView.setText(folderNames[mailType]);
        // The five labels are ordered to match the filter codes 0 to 4, from FILTER_ALL through
        // FILTER_BODY.
        filterItems = new String[]{"全部", "主题", "发件人", "收件人", "正文"};
        initFilter();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Searching on every resume refreshes the results after returning from an opened mail.
        executeSearch();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        pageTitleTextView = (TextView) findViewById(R.id.mail_search_top_textView);
        filterTextView = (TextView) findViewById(R.id.mail_search_filter_textView);
        keyEditText = (EditText) findViewById(R.id.mail_search_key_editText);
        searchResultListView = (ListView) findViewById(R.id.mail_search_result_listView);
        noResultTextView = (TextView) findViewById(R.id.no_result_textView);
        filterLinearLayout = (LinearLayout) findViewById(R.id.mail_combobox_layout);

        // The filter menu is inflated once into a focusable popup window that is reused each time
        // it opens.
        menu = this.getLayoutInflater().inflate(R.layout.mail_search_menu_popup, null, true);
        filterListView = (ListView) menu.findViewById(R.id.mail_search_filter_listView);
        menupopup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menupopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
    }

    /**
     * 为控件注册监听器
     */
    public void registerListener() {
        pageTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        filterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check keeps a second tap from reopening a popup that is already showing; it
                // drops 3 pixels below the filter box.
                if (!menupopup.isShowing()) {
                    menupopup.showAsDropDown(v, 0, 3);
                }
            }
        });

        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In every folder the menu position is the filter code, e.g. position 2 gives 2.
                // The label uses the same position.
                currentSearchFilter = position;
                filterTextView.setText(filterItems[position]);
                menupopup.dismiss();
                // Choosing a filter reruns the search at once with the current keyword.
                executeSearch();
            }
        });

        keyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change to the keyword triggers a full new query, with no delay between
                // keystrokes.
                executeSearch();
            }
        });
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mailResultList is replaced on every search, so the position indexes the list
                // that the current adapter was built from.
                MailEntity tempMail = mailResultList.get(position);

                Intent intent = new Intent(MailSearchActivity.this, WriteMailActivity.class);
                intent.putExtra("id", tempMail.getMailRemoteId());
                intent.putExtra("uuid", tempMail.getUuid());
                startActivity(intent);

            }
        });
    }

    /**
     * 执行搜索，并展示
     */
    public void executeSearch() {
        String temp = keyEditText.getText().toString();
        ArrayList<MailEntity> resultList = doSearch(temp);
        mailResultList = resultList;
        // A null result (empty keyword) and an empty result both clear the list and show the
        // no-result text.
        if (resultList != null && resultList.size() > 0) {
            noResultTextView.setVisibility(View.GONE);
            // The adapter also receives the keyword, folder, filter and uuid together with the
            // results.
            mailAdapter = new MailSearchResultAdapter(
                    this,
                    resultList,
                    temp,
                    mailType,
                    currentSearchFilter, uuid);
            searchResultListView.setAdapter(mailAdapter);
        } else {
            searchResultListView.setAdapter(null);
            noResultTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化筛选选项菜单
     */
    public void initFilter() {

        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // One map per label, each under the "title" key, which the SimpleAdapter binds to
        // item_textView.
        for (int i = 0; i < filterItems.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", filterItems[i]);
            list.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.mail_search_filter_item,
                new String[]{"title"}, new int[]{R.id.item_textView});
        filterListView.setAdapter(adapter);
    }

    /**
     * 执行关键字搜索
     *
     * @param key
     * @return
     */
    public ArrayList<MailEntity> doSearch(String key) {
        ArrayList<MailEntity> searchResult = null;
        // An empty or null keyword skips the query and returns null rather than an empty list.
        if (key != null && !key.isEmpty()) {
            MailProviderManager providerManager = MailProviderManager.getInstance(this);
            // The query is scoped by account uuid, folder index and filter code, and receives the
            // keyword as typed, without trimming.
            searchResult = providerManager.searchMailByKey(uuid, mailType, currentSearchFilter, key);
        }
        return searchResult;
    }
}
