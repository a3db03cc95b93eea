/*
 * Takes the plugin list reply from the inherited query and syncs the local plugin table in
 * SafRCSFrameworkDB with it, then broadcasts "update.plugin.list" with flag 1 on success and 0 on
 * failure or a null result. Local rows are loaded into a map keyed by plugin code. Each server
 * plugin either refreshes the matching local record, keeping its old version as the patch base
 * version, or is inserted with its latest version. Local codes the server no longer lists are
 * deleted. A blank reply, or one without "plugins", changes no plugin rows but still broadcasts
 * flag 1.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.evrerel.ercs.RCSApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailCheckTask extends QueryTask {

    /**
     * Kept for opening the framework database in onPostExecute.
     */
    private Context mAppContext;

    protected DetailCheckTask(String type, Context applicationContext) {
        super(type, applicationContext);
        mAppContext = applicationContext;

    }

    @Override
    protected String doInBackground(String... params) {
        // Delegates the request to QueryTask unchanged; only the result handling differs.
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String results) {
        if (results != null) {
            // Newlines and tabs become spaces before trimming, so a reply of only whitespace such
            // as "\n\t" ends up empty and skips parsing.
            results = results.replace("\n", " ").replace("\t", " ").trim();
            if (!TextUtils.isEmpty(results)) {
                try {
                    SafRCSFrameworkDB frameworkDb = SafRCSFrameworkDB.getInstance(mAppContext);
                    JSONObject content = new JSONObject(results);
                    // Read before any database change; a missing or non-integer value throws and
                    // the catch broadcasts flag 0.
                    int serverversion = content.getInt("serverversion");
                    frameworkDb.checkServerVersion();
                    if (content.has("plugins")) {

                        HashMap<Long, PluginInfo> localPluginInfos = new HashMap<Long, PluginInfo>();
                        // Filled first so that each server entry can be matched to its local row
                        // by plugin code.
                        loadPluginsFromLocalDB(frameworkDb, localPluginInfos);
                        HashMap<Long, PluginInfo> serverPlugins = new HashMap<Long, PluginInfo>();

                        JSONArray plugins = content.getJSONArray("plugins");
                        int pluginsSize = plugins.length();
                        for (int index = 0; index < pluginsSize; index++) {
                            JSONObject plugin = plugins.getJSONObject(index);
                            PluginInfo pi = PluginInfo.createFromJson(plugin);
                            // Records every code the server sent, for the deletion pass below; if
                            // a code repeats, the later entry wins.
                            serverPlugins.put(pi.getPlugincode(), pi);
                            if (localPluginInfos.containsKey(pi.getPlugincode())) {

                                PluginInfo info = localPluginInfos.get(pi.getPlugincode());
                                info.setPluginVersionName(pi.getPluginVersionName());
                                info.setPluginPackage(pi.getPluginPackage());
                                info.setPluginDigest(pi.getPluginDigest());
                                info.setPluginInstalledIconUrl(pi.getPluginInstalledIconUrl());
                                info.setPluginUrl(pi.getPluginUrl());
                                info.setPluginSize(pi.getPluginSize());
                                info.setPluginMD5(pi.getPluginMD5());
                                info.setPluginActionName(pi.getPluginActionName());
                                info.setPluginPatchUrl(pi.getPluginPatchUrl());
                                info.setPluginPatchSize(pi.getPluginPatchSize());
                                // Must run before setPluginVersion below, which overwrites the old
                                // version: local version 3 and server version 5 give patch base 3
                                // and version 5.
                                info.setPluginPatchBaseVersion(info.getPluginVersion()); //客户版本插件基础版本
                                info.setPluginName(pi.getPluginName());
                                info.setPluginVersion(pi.getPluginVersion());
                                info.setPluginVersionLatest(pi.getPluginVersionLatest());
                                info.setPluginDescImgUrl(pi.getPluginDescImgUrl());
                                info.setPluginVersionDescription(pi.getPluginVersionDescription());

                                info.setPluginDescShort(pi.getPluginDescShort());
                                info.setPluginDescDetail(pi.getPluginDescDetail());
                                info.setPluginsort(pi.getPluginsort());
                                info.setPluginOption(pi.getPluginOption());
                                info.setPluginPatchSize(pi.getPluginPatchSize());
                                frameworkDb.insertPluginInfo(info);
                            } else {
                                // A plugin not yet stored starts with its version set to the
                                // server's latest version.
                                pi.setPluginVersion(pi.getPluginVersionLatest());
                                frameworkDb.insertPluginInfo(pi);
                                // Also present in serverPlugins, so the deletion pass keeps it.
                                localPluginInfos.put(pi.getPlugincode(), pi);
                            }
                        }
                        // Deletes from the database only; the map itself is not modified while its
                        // keys are iterated.
                        if (localPluginInfos.size() > 0) {
                            Set<Long> keySet = localPluginInfos.keySet();
                            Iterator<Long> iterator = keySet.iterator();
                            while (iterator.hasNext()) {

                                Long key = iterator.next();
                                // A local code missing from the server list is removed from the
                                // table.
                                if (!serverPlugins.containsKey(key)) {
                                    frameworkDb.deletePluginsInfo(key);
                                }
                            }
                        }
                        // Saved only after all inserts and deletes; an exception before this point
                        // leaves the stored server version unchanged.
                        frameworkDb.updateServerVersion(serverversion);
                        serverPlugins.clear();
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from the database ends up here; the parent
                    // still gets the result, but flag 0 is broadcast and the return skips the
                    // flag-1 broadcast.
                    Log.w("DetailCheckTask", "plugin list update failed", e);
                    super.onPostExecute(results);
                    Intent intent = new Intent();
                    intent.setAction("update.plugin.list");
                    intent.putExtra("flag", 0);
                    RCSApp.getInstance().sendBroadcast(intent);
                    return;
                }
            }
            // Runs for parsed replies and for blank ones, after any database sync.
            super.onPostExecute(results);
            Intent intent = new Intent();
            intent.setAction("update.plugin.list");
            intent.putExtra("flag", 1);
            RCSApp.getInstance().sendBroadcast(intent);
        } else {
            // A null result means the query gave nothing back, so only the failure broadcast is
            // sent.
            Intent intent = new Intent();
            intent.setAction("update.plugin.list");
            intent.putExtra("flag", 0);
            RCSApp.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Turns every row from selectAll into a PluginInfo keyed by plugin_code, so a later row with
     * the same code replaces an earlier one. A null or empty cursor leaves the map untouched, and
     * getColumnIndexOrThrow throws if a named column is absent.
     */
    private void loadPluginsFromLocalDB(SafRCSFrameworkDB frameworkDb, HashMap<Long, PluginInfo> localPluginInfos) {

        Cursor cursor = frameworkDb.selectAll();
        if (cursor != null && cursor.moveToFirst()) {

            do {
                String action = cursor.getString(cursor.getColumnIndexOrThrow("plugin_action"));
                String plugin_name = cursor.getString(cursor.getColumnIndexOrThrow("plugin_name"));
                long plugin_code = cursor.getLong(cursor.getColumnIndexOrThrow("plugin_code"));
                String plugin_uid = cursor.getString(cursor.getColumnIndexOrThrow("plugin_uid"));
                int plugin_version = cursor.getInt(cursor.getColumnIndexOrThrow("plugin_version"));
                String plugin_version_name = cursor.getString(cursor.getColumnIndexOrThrow("plugin_version_name"));
                String plugin_size = cursor.getString(cursor.getColumnIndexOrThrow("plugin_size"));
                String plugin_description = cursor.getString(cursor.getColumnIndexOrThrow("plugin_descreption"));
                String plugin_desc_short = cursor.getString(cursor.getColumnIndexOrThrow("plugin_desc_short"));
                String plugin_desc_detail = cursor.getString(cursor.getColumnIndexOrThrow("plugin_desc_detail"));

                String plugin_type = cursor.getString(cursor.getColumnIndexOrThrow("plugin_type"));
                String plugin_url = cursor.getString(cursor.getColumnIndexOrThrow("plugin_url"));
                String plugin_installed_icon_url = cursor.getString(cursor.getColumnIndexOrThrow("plugin_installed_icon_url"));
                String plugin_not_installed_icon_url = cursor.getString(cursor.getColumnIndexOrThrow("plugin_not_installed_icon_url"));
                String plugin_digest = cursor.getString(cursor.getColumnIndexOrThrow("plugin_digest"));
                int plugin_sort = cursor.getInt(cursor.getColumnIndexOrThrow("plugin_sort"));
                String plugin_package = cursor.getString(cursor.getColumnIndexOrThrow("plugin_package"));
                String plugin_md5 = cursor.getString(cursor.getColumnIndexOrThrow("plugin_md5"));
                String plugin_patch_url = cursor.getString(cursor.getColumnIndexOrThrow("plugin_patch_url"));
                String patch_file_size = cursor.getString(cursor.getColumnIndexOrThrow("plugin_patch_size"));

                int plugin_option = cursor.getInt(cursor.getColumnIndexOrThrow("plugin_option"));

                String plugin_desc_img_url = cursor.getString(cursor.getColumnIndexOrThrow("plugin_desc_img_url"));
                int downloadedfile_version = cursor.getInt(cursor.getColumnIndexOrThrow("downloadedfile_version"));

                PluginInfo pluginInfo = new PluginInfo(action, plugin_code, plugin_uid, plugin_name, plugin_version, plugin_version_name, plugin_size, plugin_description, plugin_desc_short, plugin_desc_detail, plugin_type, plugin_url, plugin_installed_icon_url, plugin_not_installed_icon_url, plugin_digest, plugin_sort, plugin_package, plugin_md5, plugin_patch_url, patch_file_size, plugin_option, plugin_desc_img_url, false);
                // The constructor takes no downloaded file version, so it is set separately.
                pluginInfo.setPluginFileVersion(downloadedfile_version);
                localPluginInfos.put(plugin_code, pluginInfo);

            } while (cursor.moveToNext());
        }
        // Closed after reading, also when the cursor held no rows.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
