/*
 * Binds plugin search results to rows showing name, icon, version, size and short description,
 * plus an action button that shows only when the plugin's package is installed. The button reads
 * as upgrade when PluginInfo reports an update and as open otherwise. A tap on it checks
 * installation again, then shows the upgrade dialog, starts the plugin's entry action, or opens
 * DetailPageActivity in download mode. Tapping the row itself always opens DetailPageActivity in
 * view mode.
 */
package com.evrerel.ercs.plugincenterplat.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.activity.DetailPageActivity;
import com.evrerel.ercs.plugincenterplat.imageManager.PluginImageManager;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginUpgradeDialog;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PluginSearchAdapter extends BaseAdapter {
    private static MyLogger log = MyLogger.getLogger("dev");
    private Context mContext;
    /**
     * Overwritten on each getView, so it only refers to the row currently being bound.
     */
    private PluginSearchItem mItemView;
    private List<PluginInfo> showPluginList;
    /**
     * One static single-thread executor shared by every instance and passed to PluginImageManager
     * for icon loads.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    public void setPluginInfoList(List<PluginInfo> list) {
        this.showPluginList = list;
    }

    /**
     * The argument is ignored; the method returns the adapter's current list reference.
     */
    public List<PluginInfo> getPluginInfoList(List<PluginInfo> list) {
        return showPluginList;
    }

    /**
     * Leaves the list null, so getCount returns 0 until setPluginInfoList supplies one.
     */
    public PluginSearchAdapter(Context context) {
        mContext = context;
    }

    public PluginSearchAdapter(Context context, ArrayList<PluginInfo> pluginfolist) {
        mContext = context;
        showPluginList = pluginfolist;
    }

    /**
     * Copies into the existing list instead of replacing it, so a list handed in earlier is
     * changed as well. With no list set nothing happens, and passing the adapter's own list
     * empties it, because clear runs before addAll.
     */
    public void refresh(List<PluginInfo> list) {
        if(showPluginList != null){
            showPluginList.clear();
            showPluginList.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return showPluginList != null ? showPluginList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return showPluginList != null ? showPluginList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_searchinglistview, null);
            mItemView = new PluginSearchItem();
            convertView.setTag(mItemView);
        } else
            mItemView = (PluginSearchItem) convertView.getTag();

        // Child views are looked up again on every bind, recycled or not.
        mItemView.plugin_name = (TextView) convertView.findViewById(R.id.plugin_search_label);
        mItemView.plugin_logo = (ImageView) convertView.findViewById(R.id.plugin_search_icon);
        mItemView.plugin_version_name = (TextView) convertView.findViewById(R.id.plugin_search_version);
        mItemView.plugin_size = (TextView) convertView.findViewById(R.id.plugin_search_size);
        mItemView.plugin_desc_short = (TextView) convertView.findViewById(R.id.plugin_search_listview_desc_short);
        mItemView.plugin_downloadoropen = (Button) convertView.findViewById(R.id.plugin_search_bt_downloadoropen);

        // set the data
        final PluginInfo pluginInfo = (PluginInfo) getItem(position);
        mItemView.info = pluginInfo;
        mItemView.plugin_name.setVisibility(View.VISIBLE);
        mItemView.plugin_name.setText(pluginInfo.getPluginName());
        PluginImageManager.from(mContext).createImage(executor, mItemView.plugin_logo,
                pluginInfo.getPluginInstalledIconUrl(), -1);

        mItemView.plugin_version_name.setText(PluginUtil.getShortVersion(pluginInfo.getPluginVersionName()));

        mItemView.plugin_size.setText(PluginUtil.getShowSize(pluginInfo.getPluginSize()));
        mItemView.plugin_desc_short.setText(pluginInfo.getPluginDescShort());
        // Installation is checked at bind time for the label and again at tap time, so the click
        // acts on the package state when it happens.
        if (PackageUtil.isComponentsInstalled(mContext, pluginInfo.getPluginPackage())) {
            mItemView.plugin_downloadoropen.setVisibility(View.VISIBLE);
            if (pluginInfo.isHasUpdate(mContext)) {
                mItemView.plugin_downloadoropen.setText("升级");
            } else {
                mItemView.plugin_downloadoropen.setText("打开");
            }
        } else {
            mItemView.plugin_downloadoropen.setVisibility(View.GONE);
        }
        mItemView.plugin_downloadoropen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PackageUtil.isComponentsInstalled(mContext, pluginInfo.getPluginPackage())) {
                    if (pluginInfo.isHasUpdate(mContext)) {
                        Dialog dialog = PluginUpgradeDialog.getPluginUpgradeDialog(mContext, pluginInfo);
                        dialog.show();
                    } else {
                        // The action name is the package plus a fixed suffix, for example
                        // "com.example.p" gives "com.example.p.RCSEntryAction";
                        // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an
                        // activity.
                        Intent intent = new Intent(pluginInfo.getPluginPackage() + ".RCSEntryAction", null);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                } else {
                    // 应用未安装，跳转到详情页进行下载
                    Intent it = new Intent(mContext, DetailPageActivity.class);
                    // The detail page gets the PluginInfo under "data", with "download" here and
                    // "view" on a row tap as the download_or_upgrade extra.
                    it.putExtra("data", pluginInfo);
                    it.putExtra("download_or_upgrade", "download");
                    mContext.startActivity(it);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent it = new Intent(mContext, DetailPageActivity.class);
                it.putExtra("data", pluginInfo);
                it.putExtra("download_or_upgrade", "view");
                mContext.startActivity(it);
            }
        });

        return convertView;
    }

    /**
     * Row holder stored as the view tag; each bind refills every field.
     */
    class PluginSearchItem {
        PluginInfo info;
        TextView plugin_name, plugin_version_name, plugin_size, plugin_desc_short;
        ImageView plugin_logo;
        Button plugin_downloadoropen;

    }

}
