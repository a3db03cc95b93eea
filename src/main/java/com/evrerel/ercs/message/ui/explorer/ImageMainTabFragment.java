/*
 * The image scan runs on a worker thread, and its result reaches the UI only through mHandler's
 * SCAN_OK message. That message handler turns the shared folder map into group_list and attaches a
 * fresh MyExpandableListViewAdapter. Each group's grid adapter is built lazily and cached by group
 * position in mAdapterMap. Grid taps read and update selection state kept in static fields of
 * ExplorerActivity (imageMap, selectedMap, selected_size), which MyFileListAdapter also uses.
 * onCreateView must have run before onResume, because the handler and onResume both touch pb_list
 * and mExpandableListView.
 */
package com.evrerel.ercs.message.ui.explorer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.view.photoview.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Picture tab of the explorer. It scans jpeg and png images through the media store and groups
 * them by parent folder name. Each folder appears as an expandable group whose single child is a
 * grid of that folder's images. The scan result is kept in ExplorerActivity.mGroupMap, so later
 * resumes reuse it instead of scanning again.
 */
public class ImageMainTabFragment extends Fragment {

    private ExpandableListView mExpandableListView;
    private ProgressBar pb_list;
    private LayoutInflater mInflater;
    /**
     * Cache of grid adapters keyed by group position; once a position has an adapter, getChildView
     * reuses it instead of building a new one, and this class never removes entries.
     */
    private HashMap<Integer, MyGridViewAdapter> mAdapterMap = new HashMap<Integer, MyGridViewAdapter>();
    /**
     * One entry per folder, rebuilt from mGroupMap each time SCAN_OK is handled; empty until the
     * first SCAN_OK arrives.
     */
    private List<ImageBean> group_list = new ArrayList<ImageBean>();

    /**
     * what code handled by mHandler, sent both after a fresh scan and when onResume finds an
     * existing map.
     */
    private static final int SCAN_OK = 0;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_expand_explorer, container, false);
        // Built from the application context and used by both inner adapters to inflate group
        // rows, grid containers and grid cells.
        mInflater = LayoutInflater.from(RCSApp.getInstance());
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.list_img);
        pb_list = (ProgressBar) view.findViewById(R.id.list_loading_pb);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mGroupMap is static and stays null until getImages assigns it, so only the first resume
        // that gets past the storage check scans; an empty scan still leaves a non-null map.
        if (ExplorerActivity.mGroupMap == null) {
            pb_list.setVisibility(View.VISIBLE);
            // 显示进度条
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(RCSApp.getInstance(), "没有SD卡，无法搜索图片!", Toast.LENGTH_SHORT)
                        .show();
                // Returning here leaves mGroupMap null, so the next resume checks storage and
                // tries the scan again.
                pb_list.setVisibility(View.GONE);
                return;
            }
            // The query and grouping run off the calling thread; the result is published to
            // mGroupMap and the UI update is handed to mHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getImages();

                }
            }).start();
        } else {
            // Cached result: the handler rebuilds group_list and the adapter from the existing map
            // without querying again.
            mHandler.sendEmptyMessage(SCAN_OK);
        }

    }

    /**
     * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中，按所在文件夹分组
     */
    private void getImages() {
        // Filled locally and assigned to mGroupMap only once the scan is done, even if the cursor
        // is null and the map stays empty.
        HashMap<String, List<String>> groupMap = new HashMap<String, List<String>>();

        // Restricted to images on external storage.
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver mContentResolver = RCSApp.getInstance().getContentResolver();

        // 只查询jpeg和png的图片
        Cursor mCursor = mContentResolver.query(mImageUri, null,
                MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE
                        + "=?", new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED);

        if (mCursor != null) {
            // Rows come sorted by DATE_MODIFIED ascending (no direction given), so each folder's
            // list is in that order and its first path is the earliest modified.
            while (mCursor.moveToNext()) {
                // 获取图片的路径
                String path = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                // Only the last segment of the parent directory is the key, so /a/Camera/x.jpg and
                // /b/Camera/y.jpg land in the same "Camera" group.
                String parentName = new File(path).getParentFile().getName();
                // 根据父路径名将图片放入到mGroupMap中
                if (!groupMap.containsKey(parentName)) {
                    // A folder's list is created holding its first path, so no list in the map is
                    // ever empty; subGroupOfImage relies on this for value.get(0).
                    List<String> chileList = new ArrayList<String>();
                    chileList.add(path);
                    groupMap.put(parentName, chileList);
                } else {
                    groupMap.get(parentName).add(path);
                }
            }
            // Closed only after the whole cursor is read into groupMap.
            mCursor.close();
        }
        // Assigned only after the loop so readers on other threads never see a half-built map.
        ExplorerActivity.mGroupMap = groupMap;
        // Handler() with no looper binds to the thread that constructed this fragment, so
        // handleMessage runs there rather than on the scan thread.
        mHandler.sendEmptyMessage(SCAN_OK);

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    pb_list.setVisibility(View.GONE);
                    // 为View绑定数据
                    group_list = subGroupOfImage(ExplorerActivity.mGroupMap);

                    if (group_list != null) {
                        // A new adapter each time, but mAdapterMap is kept, so grid adapters built
                        // for earlier group positions are reused.
                        mExpandableListView.setAdapter(new MyExpandableListViewAdapter());
                    } else {
                        Toast.makeText(RCSApp.getInstance(), "SD卡中未找到图片!", Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;
            }
        }

    };

    /**
     * 组装分组界面GridView的数据源，因为我们扫描手机的时候将图片信息放在HashMap中 所以需要遍历HashMap并将数据组装成List
     */
    private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGroupMap) {
        // Returns null rather than an empty list; the handler tests for null.
        if (mGroupMap.size() == 0) {
            return null;
        }
        List<ImageBean> list = new ArrayList<ImageBean>();

        // Group order follows HashMap iteration, not scan order or folder name.
        Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            ImageBean mImageBean = new ImageBean();
            String key = entry.getKey();
            List<String> value = entry.getValue();

            mImageBean.setFolderName(key);
            mImageBean.setImageCounts(value.size());
            // Safe to index 0 because getImages creates each list with one path; with the
            // ascending sort this is the earliest modified image in the folder.
            mImageBean.setTopImagePath(value.get(0));// 获取该组的第一张图片

            list.add(mImageBean);
        }

        return list;

    }

    /**
     * View holders are stored as view tags so recycled views skip findViewById.
     */
    public final class GridHolder {
        public MyGridView toolbarGrid;
    }

    public final class ItemHolder {
        public ImageView item_img;
        public ImageView cb_select;
    }

    public final class GroupHolder {
        public TextView tv_app_name;
        public TextView tv_app_size;
        public RoundImageView iv_app_icon;
    }

    /**
     * Grid over one folder's image paths. It holds the same list that mGroupMap holds.
     */
    private class MyGridViewAdapter extends BaseAdapter {
        /**
         * Same list instance as the matching value in ExplorerActivity.mGroupMap.
         */
        private List<String> child_img;

        public MyGridViewAdapter(List<String> img_source) {
            child_img = img_source;
        }

        @Override
        public int getCount() {
            return child_img.size();
        }

        @Override
        public Object getItem(int position) {
            return child_img.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ItemHolder itemHolder = null;
            // Used as the selection key (absolute path) and for its byte length when selecting.
            File file = new File(child_img.get(position));
            if (view == null) {
                view = mInflater.inflate(R.layout.explorer_gridview_item, null);
                itemHolder = new ItemHolder();
                itemHolder.item_img = (ImageView) view.findViewById(R.id.item_image);
                itemHolder.cb_select = (ImageView) view.findViewById(R.id.select_check_img);
                view.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) view.getTag();
            }
            // Selection is read from imageMap on every bind, so a recycled cell is reset to the
            // state of its new path, not the one it last showed.
            if (ExplorerActivity.imageMap.contains(file.getAbsolutePath())) {
                itemHolder.item_img.setColorFilter(RCSApp.getInstance().getResources().getColor(R.color.bgcor5));
                itemHolder.cb_select.setVisibility(View.VISIBLE);
            } else {
                itemHolder.item_img.clearColorFilter();
                itemHolder.cb_select.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage("file://" + child_img.get(position),
                    itemHolder.item_img);
            // A fresh listener per bind, so it holds this position's file and the cell's current
            // views.
            view.setOnClickListener(new MyItemClickListener(itemHolder.cb_select,
                    itemHolder.item_img, file));

            return view;
        }

        private class MyItemClickListener implements View.OnClickListener {
            ImageView cb_select;
            File file;
            ImageView item_img;

            public MyItemClickListener(ImageView cb_select, ImageView item_img, File file) {
                this.cb_select = cb_select;
                this.file = file;
                this.item_img = item_img;
            }

            @Override
            public void onClick(View v) {

                // The check overlay's visibility is the selection state this toggle reads.
                if (cb_select.getVisibility() == View.VISIBLE) {
                    cb_select.setVisibility(View.GONE);
                    item_img.clearColorFilter();
                    // Deselect subtracts the file length, notifies ExplorerActivity.mHandler with
                    // what 0 and drops the path from both collections.
                    ExplorerActivity.selected_size -= file.length();
                    ExplorerActivity.mHandler.sendEmptyMessage(0);
                    ExplorerActivity.imageMap.remove(file.getAbsolutePath());
                    ExplorerActivity.selectedMap.remove(file.getAbsolutePath());
                } else if (ExplorerActivity.selectedMap.size() < 9) {
                    ExplorerActivity.selectedMap.add(file.getAbsolutePath());
                    ExplorerActivity.imageMap.add(file.getAbsolutePath());
                    cb_select.setVisibility(View.VISIBLE);
                    item_img.setColorFilter(RCSApp.getInstance().getResources().getColor(R.color.bgcor5));
                    ExplorerActivity.selected_size += file.length();
                    ExplorerActivity.mHandler.sendEmptyMessage(0);
                } else {
                    Toast.makeText(getActivity(), "最多只能选取9个文件！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Groups are the group_list entries; each group has exactly one child, the grid of its
     * folder's images.
     */
    class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return group_list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return group_list.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Only childPosition 0 is ever requested because getChildrenCount returns 1, so this
            // yields the folder's first path.
            return ExplorerActivity.mGroupMap.get(group_list.get(groupPosition).getFolderName())
                    .get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions themselves, valid as long as group_list is unchanged.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder groupHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_file_item, null);
                groupHolder = new GroupHolder();
                groupHolder.tv_app_name = (TextView) convertView
                        .findViewById(R.id.app_name);
                groupHolder.iv_app_icon = (RoundImageView) convertView
                        .findViewById(R.id.app_icon);
                groupHolder.tv_app_size = (TextView) convertView
                        .findViewById(R.id.app_size);
                groupHolder.iv_app_icon.setRect_adius(10);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            // list_file_item is the same row layout MyFileListAdapter fills, so its checkbox and
            // play button are hidden here for folder rows.
            convertView.findViewById(R.id.select_check_file).setVisibility(
                    View.GONE);
            convertView.findViewById(R.id.iv_browser_play).setVisibility(
                    View.GONE);
            // Replaces the layout params of file_select_item with wrap_content and a 38dp left
            // margin, converted with Utility.dip2px.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Utility.dip2px(ImageMainTabFragment.this.getActivity(), 38), 0, 0, 0);
            ((RelativeLayout) convertView.findViewById(R.id.file_select_item))
                    .setLayoutParams(lp);
            groupHolder.tv_app_name
                    .setText(group_list.get(groupPosition).getFolderName());
            ImageLoader
                    .getInstance()
                    .displayImage(
                            "file://" + group_list.get(groupPosition)
                                    .getTopImagePath(),
                            groupHolder.iv_app_icon);
            // Shows the folder's image count followed by a unit character.
            groupHolder.tv_app_size.setText(group_list.get(groupPosition)
                    .getImageCounts() + "张");
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            GridHolder gridHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_gridview, null);
                gridHolder = new GridHolder();
                gridHolder.toolbarGrid = (MyGridView) convertView
                        .findViewById(R.id.GridView_toolbar);
                gridHolder.toolbarGrid.setGravity(Gravity.CENTER);
                convertView.setTag(gridHolder);
            } else {
                gridHolder = (GridHolder) convertView.getTag();
            }
            // The grid adapter for a position is created once, from the folder's list in
            // mGroupMap, then reused from mAdapterMap.
            if (mAdapterMap.get(groupPosition) == null) {
                MyGridViewAdapter myGridViewAdapter = new MyGridViewAdapter(
                        ExplorerActivity.mGroupMap.get(group_list
                                .get(groupPosition).getFolderName()));
                gridHolder.toolbarGrid.setAdapter(myGridViewAdapter);
                mAdapterMap.put(groupPosition, myGridViewAdapter);
            } else {
                gridHolder.toolbarGrid.setAdapter(mAdapterMap.get(groupPosition));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

}
