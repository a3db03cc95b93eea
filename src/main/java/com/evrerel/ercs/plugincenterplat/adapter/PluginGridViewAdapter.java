/*
 * Fills a four-column grid with plugin tiles from a list of PluginInfo. getCount pads the last row
 * with empty filler cells. Unless showAll is set, it caps the grid at twelve cells, and getView
 * turns the last of those into a "more" tile that opens MoreInstallActivity. Each tile shows the
 * plugin name, an icon loaded on the shared executor, and an update badge for installed non-html
 * plugins that have an update. A long press toggles a delete badge, tracked by plugin code in the
 * static delViewList that all adapters share. A tap with the badge showing starts the system
 * uninstall; otherwise a tap starts an apk plugin through the main page activity.
 */
package com.evrerel.ercs.plugincenterplat.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.activity.MoreInstallActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterMainPageActivity;
import com.evrerel.ercs.plugincenterplat.download.PluginDownloadSDK;
import com.evrerel.ercs.plugincenterplat.imageManager.PluginImageManager;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PluginGridViewAdapter extends BaseAdapter {

    private List<PluginInfo> mSafRcsPluginListFromDB = new ArrayList<PluginInfo>();
    private Context mContext;
    /**
     * Holder for whichever cell getView is building; each getView call overwrites it, so listeners
     * read the holder from the view's tag instead.
     */
    private PluginGridViewItem mItemView;
    private List<PluginInfo> showPluginList = new ArrayList<PluginInfo>();
    private String TAG = "PluginCenterPluginAdapter";
    private static MyLogger PluginLogger = com.evrerel.ercs.util.MyLogger.getLogger("PluginCenterPluginAdapter");
    /**
     * Static, so all adapter instances share it: plugin code mapped to the delete badge of each
     * tile currently in delete mode.
     */
    public static Map<Long, ImageView> delViewList = new HashMap<Long, ImageView>();
    private PluginCenterMainPageActivity mPluginCenterMainPage;
    /**
     * When true, every plugin is shown with no twelve-cell cap and no "more" tile.
     */
    private boolean showAll = false;
    /**
     * One thread shared by every adapter, so icon loads run one at a time.
     */
    static Executor executor = Executors.newSingleThreadExecutor();
    boolean isClick = false;

    /**
     * Together with maxShowRows this gives the twelve-cell cap used by getCount and getView.
     */
    public static final int columnNum = 4;
    public static final int maxShowRows = 3;

    /**
     * Sets only the context; the list stays empty until setPluginInfoList, and no main page
     * activity is held.
     */
    public PluginGridViewAdapter(Context context) {
        this.mContext = context;
    }


    /**
     * The context must be a PluginCenterMainPageActivity or the cast throws ClassCastException;
     * the caller's list is stored by reference.
     */
    public PluginGridViewAdapter(Context context, ArrayList<PluginInfo> pluginfolist, boolean ifAll) {
        mContext = context;
        mPluginCenterMainPage = (PluginCenterMainPageActivity) context;
        showPluginList = pluginfolist;
        showAll = ifAll;
    }

    /**
     * Only swaps the reference; the grid changes only after notifyDataSetChanged.
     */
    public void setPluginInfoList(List<PluginInfo> showPluginList) {
        this.showPluginList = showPluginList;
    }

    /**
     * Inflates a placeholder tile tagged "null" whose touch listener returns true, so it consumes
     * every touch it receives.
     */
    private View getNullView(Context mContext) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_gridview_item, null);
        convertView.setTag("null");
        convertView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    for (long i = 0; i < delViewList.size(); i++) {
                        View mView = delViewList.get(i);
                        ImageView delImage = (ImageView) mView.findViewById(R.id.imageview_app_delete);
                        if (delImage.getVisibility() == View.VISIBLE) {
                            delImage.setVisibility(View.GONE);
                        }
                    }

                    // Empties the shared map on finger-up so no tile stays in delete mode.
                    delViewList.clear();
                }

                return true;
            }

        });
        return convertView;
    }

    /**
     * Stores a true flag under the plugin name in the private "html" preferences; commit writes it
     * synchronously.
     */
    private void putHtmlTag(PluginInfo info) {
        SharedPreferences preferences = mContext.getSharedPreferences("html", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(info.getPluginName(), true);
        editor.commit();
    }

    /**
     * Reads that flag, with false for plugins never marked.
     */
    private boolean getHtmlTag(PluginInfo info) {
        SharedPreferences preferences = mContext.getSharedPreferences("html", Context.MODE_PRIVATE);
        return preferences.getBoolean(info.getPluginName(), false);
    }

    /**
     * Clears the list in place, so a list passed in by the caller is emptied too.
     */
    public void clean() {
        showPluginList.clear();
    }

    /**
     * Plugin count without filler cells or the cap, unlike getCount.
     */
    public int getRealCount() {
        return showPluginList.size();
    }

    @Override
    public int getCount() {
        // Example: 5 plugins give filler 4 - 5 % 4 = 3, so 8 cells; 8 plugins give filler 4, reset
        // to 0, so 8 cells; 15 plugins without showAll give 12; an empty list gives 0.
        int result = 0;

        if (showPluginList != null) {
            if (showAll || showPluginList.size() < columnNum * maxShowRows) {
                int fillerCount = columnNum - showPluginList.size() % columnNum;
                if (fillerCount == columnNum) {
                    fillerCount = 0;
                }

                result = showPluginList.size() + fillerCount;
            } else {
                result = columnNum * maxShowRows;
            }
        }

        return result;
    }

    @Override
    public Object getItem(int position) {
        // getView calls this only for positions below the list size, since a filler position would
        // throw IndexOutOfBoundsException.
        return showPluginList != null ? showPluginList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * True when PackageUtil finds the package, or when the update type is "html" after trimming
     * and ignoring case; the result is also written into the PluginInfo's install flag. The update
     * type must be non-null whenever the package is missing.
     */
    private boolean isPluginAppInstalled(PluginInfo pluginAppInstance) {
        boolean isInstalled = false;
        if (!PackageUtil.isComponentsInstalled(mContext, pluginAppInstance.getPluginPackage())) {
            if (!"html".equalsIgnoreCase(pluginAppInstance.getPluginUpdateType().trim())) {
                isInstalled = false;
                pluginAppInstance.setIs_install(false);
                isInstalled = pluginAppInstance.getIs_install();
            } else {
                // add html web
                isInstalled = true;
                pluginAppInstance.setIs_install(true);
                isInstalled = pluginAppInstance.getIs_install();
            }
        } else {
            isInstalled = true;
            pluginAppInstance.setIs_install(true);
            isInstalled = pluginAppInstance.getIs_install();
        }

        return isInstalled;
    }


    private boolean isPluginAppDownLoaded(PluginInfo pluginAppInstance) {

        return PluginDownloadSDK.fileExists(mContext, pluginAppInstance);
    }

    /**
     * ACTION_DELETE with a "package:" URI asks the system to show its uninstall screen for that
     * package.
     */
    private void uninstall(PluginInfo mPlugininfo) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = Uri.parse("package:" + mPlugininfo.getPluginPackage());
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MyLogger.getLogger("all").d("getView()...position " + position);
        // Views are reused only in showAll mode; otherwise a recycled view could be the "more"
        // tile, which has no holder tag, so a fresh tile is inflated on every call.
        if (showAll) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_gridview_item, null);
                mItemView = new PluginGridViewItem();
                convertView.setTag(mItemView);
            } else {
                mItemView = (PluginGridViewItem) convertView.getTag();
            }
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_gridview_item, null);
            mItemView = new PluginGridViewItem();
            convertView.setTag(mItemView);
        }

        // The "more" tile appears only without showAll, with at least twelve plugins, at position
        // 11; so with exactly twelve plugins the twelfth is replaced by the more tile.
        if (showAll || showPluginList.size() < columnNum * maxShowRows || position != columnNum * maxShowRows - 1) {
            mItemView.mPluginAppNameTextView = (TextView) convertView.findViewById(R.id.textview_app_name);
            mItemView.mPluginAppLogoImageView = (ImageView) convertView.findViewById(R.id.imageview_app_logo);
            mItemView.mPluginAppUpdateImageView = (ImageView) convertView.findViewById(R.id.imageview_app_update);
            mItemView.mPluginAppDeleteImageView = (ImageView) convertView.findViewById(R.id.imageview_app_delete);

            // Filler cells hide every child and drop both listeners so a reused view cannot act on
            // an earlier plugin.
            if (showPluginList.size() <= position) {
                mItemView.mPluginAppNameTextView.setVisibility(View.INVISIBLE);
                mItemView.mPluginAppUpdateImageView.setVisibility(View.INVISIBLE);
                mItemView.mPluginAppLogoImageView.setVisibility(View.INVISIBLE);
                mItemView.mPluginAppDeleteImageView.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);

            } else {
                PluginInfo pluginInfo = (PluginInfo) getItem(position);
                mItemView.info = pluginInfo;
                mItemView.mPluginAppNameTextView.setVisibility(View.VISIBLE);
                mItemView.mPluginAppNameTextView.setText(pluginInfo.getPluginName());
                mItemView.mPluginAppLogoImageView.setVisibility(View.VISIBLE);

                // Icon loading is queued on the static single-thread executor, so loads from all
                // grids run one after another.
                PluginImageManager.from(mContext).createImage(executor,
                        mItemView.mPluginAppLogoImageView,
                        pluginInfo.getPluginInstalledIconUrl(), -1);

                mItemView.mPluginAppDeleteImageView.setVisibility(View.INVISIBLE);

                // The badge is shown again only for plugins already in delete mode; the put
                // repoints the map at this tile's new badge view.
                if (delViewList.get(pluginInfo.getPlugincode()) != null) {
                    delViewList.put(pluginInfo.getPlugincode(), mItemView.mPluginAppDeleteImageView);
                    mItemView.mPluginAppDeleteImageView.setVisibility(View.VISIBLE);
                }

                boolean isHtml = "html".equalsIgnoreCase(pluginInfo.getPluginUpdateType());
                mItemView.mPluginAppUpdateImageView.setVisibility(View.INVISIBLE);
                // isInstalled also updates the PluginInfo's install flag as it is drawn.
                if (isInstalled(pluginInfo) && !isHtml) {
                    if (pluginInfo.isHasUpdate(mContext)) {
                        mItemView.mPluginAppUpdateImageView.setVisibility(View.VISIBLE);
                    } else {
                        mItemView.mPluginAppUpdateImageView.setVisibility(View.INVISIBLE);
                    }

                }

                // The listener reads the holder from the clicked view's tag and the plugin from
                // the captured pluginInfo, not from the shared field.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        PluginGridViewItem mItemView = (PluginGridViewItem) view.getTag();
                        if (mItemView.mPluginAppDeleteImageView.getVisibility() == View.VISIBLE) {
                            uninstall(pluginInfo);
                            mItemView.mPluginAppDeleteImageView.setVisibility(View.INVISIBLE);
                            delViewList.remove(mItemView.info.getPlugincode());
                        } else {
                            // Plugins whose update type is not "apk" do nothing on a plain tap.
                            if (pluginInfo.getPluginUpdateType().equalsIgnoreCase("apk")) {
                                mPluginCenterMainPage.startApkPlugin(pluginInfo);
                            }
                        }
                    }
                });

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        PluginGridViewItem mItemView = (PluginGridViewItem) v.getTag();
                        if (mItemView.mPluginAppDeleteImageView.getVisibility() == View.VISIBLE) {
                            delViewList.remove(mItemView.info.getPlugincode());
                            mItemView.mPluginAppDeleteImageView.setVisibility(View.INVISIBLE);
                        } else {
                            // Adding the badge keyed by plugin code lets getView restore delete
                            // mode when the tile is rebuilt.
                            delViewList.put(mItemView.info.getPlugincode(), mItemView.mPluginAppDeleteImageView);
                            mItemView.mPluginAppDeleteImageView.setVisibility(View.VISIBLE);
                        }

                        return true;
                    }
                });
            }
        } else {
            // The "more" tile uses its own layout and no holder; tapping it opens
            // MoreInstallActivity.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.plugincenter_moreview, null);
            convertView.setOnClickListener(new MyTouch());
        }

        return convertView;
    }

    // 根据包名判断当前列表中是否有该包名的对象
    public boolean isExistFromPackageName(String pkgName) {
        // Null or empty names and a null or empty list return false before any search; the match
        // ignores case and stops at the first hit.
        if (pkgName == null || "".equals(pkgName)
                || showPluginList == null || showPluginList.size() <= 0) {
            return false;
        }

        for (int i = 0; i < showPluginList.size(); i++) {
            PluginInfo pluginInfo = showPluginList.get(i);
            if (pkgName.equalsIgnoreCase(pluginInfo.getPluginPackage())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as isPluginAppInstalled; this is the one getView uses.
     */
    private boolean isInstalled(PluginInfo mPlugininfo) {
        boolean isInstalled = false;
        if (!PackageUtil.isComponentsInstalled(mContext, mPlugininfo.getPluginPackage())) {
            if (!"html".equalsIgnoreCase(mPlugininfo.getPluginUpdateType().trim())) {
                isInstalled = false;
                mPlugininfo.setIs_install(false);
                isInstalled = mPlugininfo.getIs_install();
            } else {
                // add html web
                isInstalled = true;
                mPlugininfo.setIs_install(true);
                isInstalled = mPlugininfo.getIs_install();
            }
        } else {
            isInstalled = true;
            mPlugininfo.setIs_install(true);
            isInstalled = mPlugininfo.getIs_install();
        }

        return isInstalled;
    }


    class MyTouch implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(mContext, MoreInstallActivity.class);

            mContext.startActivity(intent);

        }

    }

    /**
     * One holder per inflated plugin tile, stored as the view's tag; info gives the listeners the
     * plugin code for delViewList.
     */
    class PluginGridViewItem {
        TextView mPluginAppNameTextView;
        ImageView mPluginAppLogoImageView;
        ImageView mPluginAppUpdateImageView;
        ImageView mPluginAppDeleteImageView;
        PluginInfo info;
    }
}
