/*
 * Shows in a grid the plugins that come after the first eleven entries of the main page's shared
 * static plugin list, and closes when the title is tapped. The list is filled in onCreate and
 * filled again in onResume before the adapter is told to redraw, so the grid picks up changes made
 * to the main page's list while this screen was hidden.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.adapter.PluginGridViewAdapter;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;

import java.util.ArrayList;

public class MoreInstallActivity extends Activity implements View.OnClickListener {
    PluginGridViewAdapter adapter;
    GridView gridView;
    View title;
    ArrayList<PluginInfo> extraList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugincenter_moreinstall);
        title = findViewById(R.id.title);
        title.setOnClickListener(this);
        extraList = new ArrayList<>();
        getExtraList(extraList);
        gridView = (GridView) findViewById(R.id.plugin_moreinstallapp_gridview);
        gridView.setNumColumns(PluginGridViewAdapter.columnNum);
        // The adapter is built with the main page's static context, not this activity, and holds
        // extraList itself, so later refills show without a new adapter.
        adapter = new PluginGridViewAdapter(PluginCenterMainPageActivity.mContext, extraList, true);
        gridView.setAdapter(adapter);
    }

    /** Collects the plugins beyond the first 11 shown on the main page. */
    public void getExtraList(ArrayList<PluginInfo> extraList) {
        // Clearing first stops repeated onResume calls from adding duplicates. With 15 plugins,
        // indexes 11 to 14 are copied, giving 4; with 11 or fewer the loop never runs and the grid
        // is empty.
        extraList.clear();
        int size = PluginCenterMainPageActivity.pluginListExist.size();
        for (int i = 11; i < size; i++) {
            extraList.add(PluginCenterMainPageActivity.pluginListExist.get(i));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getExtraList(extraList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        finish();
    }

}
