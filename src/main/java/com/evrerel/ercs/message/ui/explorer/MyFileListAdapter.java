/*
 * Binds an array of File objects to rows of the list_file_item layout. Each row shows the file
 * name, its formatted size and an icon chosen by the adapter's type. A row's check state is read
 * from the static ExplorerActivity.selectedMap on every bind. Tapping a row toggles that path in
 * selectedMap and adjusts ExplorerActivity.selected_size, under the same nine-item limit that
 * ImageMainTabFragment enforces. For music and video rows the play button launches an ACTION_VIEW
 * intent through the adapter's context.
 */
package com.evrerel.ercs.message.ui.explorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.io.File;

/**
 * 文件列表适配器，type 0 为文档，1 为音乐，2 为视频。
 */
@SuppressLint("InflateParams")
public class MyFileListAdapter extends BaseAdapter {
    private File[] fileList;
    private Context context;
    /**
     * Compared against ExplorerActivity.TYPE_DOCUMENT, TYPE_MUSIC and TYPE_VIDEO; any other value
     * leaves the icon and play button untouched.
     */
    private int type;

    public MyFileListAdapter(Context context, File[] fileList, int type) {
        this.fileList = fileList;
        this.type = type;
        this.context = context;
    }

    @Override
    public int getCount() {
        // fileList must be non-null; an empty array yields an empty list.
        return fileList.length;
    }

    @Override
    public Object getItem(int position) {
        return fileList[position];
    }

    /**
     * Since the data comes from an array, just returning the index is
     * sufficient to get at the data. If we were using a more complex data
     * structure, we would return whatever object represents one row in the list.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to reinflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = LayoutInflater.from(RCSApp.getInstance()).inflate(
                    R.layout.list_file_item, null);
            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.tv_app_name = (TextView) convertView.findViewById(R.id.app_name);
            holder.tv_app_size = (TextView) convertView.findViewById(R.id.app_size);
            holder.iv_app_icon = (RoundImageView) convertView
                    .findViewById(R.id.app_icon);
            holder.cb_select = (CheckBox) convertView.findViewById(R.id.select_check_file);
            holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_browser_play);
            holder.iv_app_icon.setRect_adius(10);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }
        // Bind the data efficiently with the holder
        holder.tv_app_name.setText(fileList[position].getName());
        // Raw byte length formatted by ExplorerActivity.getFileLength.
        holder.tv_app_size.setText(ExplorerActivity.getFileLength(fileList[position].length()));
        switch (type) {
            case ExplorerActivity.TYPE_DOCUMENT:
                // Document rows hide the play button and choose an icon from the file name through
                // getFileDrawable.
                holder.iv_play.setVisibility(View.GONE);
                holder.iv_app_icon.setImageDrawable(getFileDrawable(fileList[position]));
                break;
            case ExplorerActivity.TYPE_MUSIC:
                // The play listener is replaced on every bind so it points at this row's file.
                holder.iv_play.setOnClickListener(new MyItemPlayListener(
                        fileList[position]));
                holder.iv_app_icon.setImageDrawable(RCSApp.getInstance().getResources()
                        .getDrawable(R.drawable.msg_icon_file_list_music));
                break;
            case ExplorerActivity.TYPE_VIDEO:
                holder.iv_play.setOnClickListener(new MyItemPlayListener(
                        fileList[position]));
                holder.iv_app_icon.setImageDrawable(RCSApp.getInstance().getResources()
                        .getDrawable(R.drawable.msg_icon_file_list_video));
                break;
            default:
                break;
        }
        // Checked state is set on every bind because recycled row views would otherwise keep the
        // state of their previous file.
        if (ExplorerActivity.selectedMap.contains(fileList[position]
                .getAbsolutePath()))
            holder.cb_select.setChecked(true);
        else
            holder.cb_select.setChecked(false);
        // The whole row handles the click; the checkbox state it carries is what the listener
        // toggles on.
        convertView.setOnClickListener(new MyItemClickListener(
                holder.cb_select, fileList[position]));
        return convertView;
    }

    private class MyItemClickListener implements View.OnClickListener {
        CheckBox cb_select;
        File file;

        public MyItemClickListener(CheckBox cb_select, File file) {
            this.cb_select = cb_select;
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            // The checkbox state decides the direction of the toggle: deselect subtracts the
            // length and removes the path.
            if (cb_select.isChecked()) {
                ExplorerActivity.selected_size -= file.length();
                ExplorerActivity.mHandler.sendEmptyMessage(0);
                cb_select.setChecked(false);
                ExplorerActivity.selectedMap.remove(file.getAbsolutePath());
            } else if (ExplorerActivity.selectedMap.size() < 9) {
                ExplorerActivity.selectedMap.add(file.getAbsolutePath());
                ExplorerActivity.selected_size += file.length();
                ExplorerActivity.mHandler.sendEmptyMessage(0);
                cb_select.setChecked(true);
            } else {
                // Shown when nine paths are already selected; nothing is added.
                Toast.makeText(context, "最多只能选取9个文件！", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private class MyItemPlayListener implements View.OnClickListener {

        File file;

        public MyItemPlayListener(File file) {
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            // Only music and video open a viewer; documents never get this listener.
            switch (type) {
                case ExplorerActivity.TYPE_MUSIC:
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "audio/*");
                    context.startActivity(it);

                    break;
                case ExplorerActivity.TYPE_VIDEO:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "video/*");
                    context.startActivity(intent);
                    break;
            }
        }

    }

    /**
     * Names are matched by plain suffix with no dot, so "a.doc" and "a.docx" both get the Word
     * icon and "notes.txt" gets the text icon. Any other name also falls back to the text icon.
     */
    private Drawable getFileDrawable(File outputFile) {
        Drawable drawable;
        if (outputFile.getName().endsWith("doc") || outputFile.getName().endsWith("docx")) {
            drawable = RCSApp.getInstance().getResources().getDrawable(
                    R.drawable.msg_icon_file_list_word);
        } else if (outputFile.getName().endsWith("xls") || outputFile.getName().endsWith("xlsx")) {
            drawable = RCSApp.getInstance().getResources().getDrawable(
                    R.drawable.msg_icon_file_list_excel);
        } else if (outputFile.getName().endsWith("ppt") || outputFile.getName().endsWith("pptx")) {
            drawable = RCSApp.getInstance().getResources().getDrawable(
                    R.drawable.msg_icon_file_list_ppt);
        } else if (outputFile.getName().endsWith("txt")) {
            drawable = RCSApp.getInstance().getResources().getDrawable(
                    R.drawable.msg_icon_file_list_text);
        } else
            drawable = RCSApp.getInstance().getResources().getDrawable(
                    R.drawable.msg_icon_file_list_text);
        return drawable;
    }

    /**
     * Row view holder kept in the view tag; cb_select doubles as the selection state for
     * MyItemClickListener.
     */
    public class ViewHolder {
        public TextView tv_app_name;
        public TextView tv_app_size;
        public RoundImageView iv_app_icon;
        public ImageView iv_play;
        public CheckBox cb_select;

    }

}
