/*
 * Searches the locally stored plugins as the user types, matching the text against the name, short
 * description and detailed description. Each non-empty change in the input starts an AsyncTask
 * that queries SafRCSFrameworkDB in the background and passes the rows to a new SearchCallback on
 * the main thread, which refreshes the list adapter and swaps the shadow overlay for the result
 * list. The clear icon empties the input and brings the shadow back, and touching the shadow
 * closes the screen. The static mContext points at the latest instance and is shared by the
 * adapter, database and toasts.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.adapter.PluginSearchAdapter;
import com.evrerel.ercs.plugincenterplat.callback.SearchCallback;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.SafRCSFrameworkDB;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

public class PluginSearchActivity extends Activity {
    private EditText pluginSearchInput;
    private String mSearchKey = "";
    public static Context mContext;

    private ImageView pluginSearchClear;
    private FrameLayout mSearchListLayout;
    private ImageView pluginShadow;

    SafRCSFrameworkDB mSafRCSFrameworkDB;


    private ListView searchingHint;
    private PluginSearchAdapter mPluginSearchAdapter;
    private ArrayList<PluginInfo> pluginSearchList = new ArrayList<PluginInfo>();

    public boolean hasGetServerData;


    private String TAG = "PluginSearchActivity";

    private SearchCallback lastCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.getLogger("all").d("searchOnCreate");
        mContext = this;
        setContentView(R.layout.plugincenter_searchactivity);
        initViews();
        resetUI();
    }

    public interface PluginQueryListener {
        void queryFinished(List<PluginInfo> queryResult);
    }

    private void initViews() {

        mSearchListLayout = (FrameLayout) findViewById(R.id.plugin_search_list_layout);
        pluginSearchInput = (EditText) findViewById(R.id.plugin_list_index_search_input);
        pluginShadow = (ImageView) findViewById(R.id.plugin_search_shadow);
        searchingHint = (ListView) findViewById(R.id.plugin_search_list);


        pluginSearchClear = (ImageView) findViewById(R.id.plugin_list_index_clear);


        // The screen starts with the overlay shown and the list hidden; the clear icon stays
        // hidden until text is typed.
        showShadow();
        pluginSearchClear.setVisibility(View.GONE);

        mPluginSearchAdapter = new PluginSearchAdapter(mContext, pluginSearchList);


        pluginSearchClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The empty text fires afterTextChanged, which ignores it, so no search runs;
                // showShadow then hides the list.
                pluginSearchInput.setText("");

                showShadow();
            }
        });


        pluginShadow.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the overlay, even the first down event, closes the screen.
                PluginSearchActivity.this.finish();
                return true;
            }
        });

        pluginSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                mSearchKey = s.toString();
                // Empty text never starts a search, so deleting characters until the input is
                // empty leaves the last results and the clear icon showing; only the clear icon
                // returns the overlay.
                if (!"".equals(mSearchKey)) {
                    pluginSearchClear.setVisibility(View.VISIBLE);
                    lastCallback = null;
                    SearchCallback currentCallback = getSearchCallback();
                    toSearch(mSearchKey, currentCallback);
                    lastCallback = currentCallback;
                }
            }
        });


    }

    /**
     * The input is emptied before the adapter is attached; afterTextChanged ignores the empty
     * text, so this starts no query.
     */
    public void resetUI() {
        pluginSearchInput.setText("");
        searchingHint.setAdapter(mPluginSearchAdapter);
        pluginSearchInput.requestFocus();
    }

    private void showShadow() {
        pluginShadow.setVisibility(View.VISIBLE);
        searchingHint.setVisibility(View.GONE);
        mSearchListLayout.setVisibility(View.GONE);
    }

    private void showSearchList() {
        pluginShadow.setVisibility(View.GONE);
        searchingHint.setVisibility(View.VISIBLE);
        mSearchListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The action-bar home item acts as back; other items return false so default handling
     * continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnValue = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnValue = false;
        }
        return returnValue;
    }

    /**
     * Has the public, View-taking signature that a layout onClick attribute needs.
     */
    public void onSearchBack(View v) {
        finish();
    }

    /**
     * A null list leaves the screen unchanged, while an empty list still shows the list view with
     * no rows.
     */
    private SearchCallback getSearchCallback() {
        return new SearchCallback() {
            @Override
            public void onSuccess(List<PluginInfo> resultList) {
                if (resultList != null) {
                    for (int i = 0; i < resultList.size(); i++) {
                        MyLogger.getLogger("all").d(resultList.get(i).getPluginName());
                    }
                    mPluginSearchAdapter.refresh(resultList);
                    showSearchList();
                }

            }

            @Override
            public void onError(String msg) {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void toSearch(final String searchKey, final SearchCallback callback) {


        // Filled on the background thread and read in onPostExecute, which runs only after
        // doInBackground returns.
        final List<PluginInfo> resultList = new ArrayList<>();
        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                if (mSafRCSFrameworkDB == null)
                    mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
                // Quotes are doubled so the key stays inside the SQL string literal
                String safeKey = searchKey.replace("'", "''");
                // The key is also placed inside the % wildcards, so a key of ab matches any of the
                // three columns containing ab anywhere.
                String where = "plugin_name"
                        + " like '%" + safeKey + "%' or "
                        + "plugin_desc_short"
                        + " like '%" + safeKey + "%' or "
                        + "plugin_desc_detail"
                        + " like '%" + safeKey + "%'";
                if (callback == null)
                    return 0;
                Cursor cursor = null;
                try {
                    cursor = mSafRCSFrameworkDB.select(where);
                    // With no matching rows moveToFirst fails, the loop is skipped and 1 is still
                    // returned, so onSuccess receives an empty list.
                    if (cursor != null && cursor.moveToFirst())
                    do {
                        PluginInfo plugin = SafRCSFrameworkDB
                                .getPluginFromCursor(mContext,
                                        mSafRCSFrameworkDB, cursor);
                        resultList.add(plugin);
                    } while (cursor.moveToNext());
                    return 1;
                } catch (Exception e) {
                    Log.e(TAG, "plugin search query failed", e);
                    // Any failure in the query or row mapping yields 0, which shows the error
                    // toast.
                    return 0;
                } finally {
                    // Runs on success and on failure, so every opened cursor is closed.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }


            }

            @Override
            protected void onPostExecute(Integer result) {
                if (callback != null)
                if (result == 0) {
                    callback.onError("失败");
                } else {
                    callback.onSuccess(resultList);
                }
            }
        };
        task.execute();

    }


}
