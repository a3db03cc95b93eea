/*
 * Backs a grid for choosing local photo files, keeping a checked flag per path in a boolean array
 * parallel to the path list. Tapping a thumbnail or its check image toggles the flag and mirrors
 * the selection as a 40dp thumbnail in a strip LinearLayout. Each change then posts a Handler
 * message whose what holds the current checked count. In single-pick mode, where the check box is
 * hidden, a tap returns that one path through setResult under PATHLIST and finishes the activity.
 * With preview enabled at most nine photos can be checked. The context must be a
 * MailAttachmentChoosePhotoActivity containing the strip and the grid, since the constructor casts
 * it to look them up.
 */
package com.evrerel.ercs.mail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.activity.MailAttachmentChoosePhotoActivity;
import com.evrerel.ercs.message.ui.progress.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AttachmentPhotoAdapter extends BaseAdapter {
    public enum Action {
        ADD, REMOVE
    }

    /**
     * Sized once from the path list in the constructor, so index i is the checked state of
     * urlsArrayList entry i.
     */
    private boolean[] CheckedStatus;

    /**
     * Refills the same checkedList object on each call, so a list a caller already holds changes
     * too; for example, flags [true, false, true] yield paths 0 and 2.
     */
    public ArrayList<String> GetCheckedList() {
        checkedList.clear();
        int count = getCount();
        for (int index = 0; index < count; index++) {
            if (CheckedStatus[index]) {
                checkedList.add((String) getItem(index));
            }
        }
        return checkedList;
    }

    private ArrayList<String> checkedList;

    public static class ViewHolder {
        public ImageView imgView;
        public ImageView checkBox;
    }

    private Context context;
    private int tempImageViewWidth;

    private LinearLayout layout;
    private GridView gridView;
    private Handler handler;
    private boolean isNeedPreView;
    private boolean bShowCheckBox;



    public AttachmentPhotoAdapter(Context context, ArrayList<String> paths,
    		boolean isNeedPreView, Handler handler, boolean bShowCheckBox) {
        this.context = context;
        this.urlsArrayList = paths;
        this.isNeedPreView = isNeedPreView;
        this.handler = handler;
        this.bShowCheckBox = bShowCheckBox;
        this.mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckedStatus = new boolean[paths.size()];
        layout = (LinearLayout) ((MailAttachmentChoosePhotoActivity) context)
                .findViewById(R.id.SelectedPhotosLinearLayout);
        gridView = (GridView) ((MailAttachmentChoosePhotoActivity) context)
                .findViewById(R.id.image_list_gridview);
        // Each cell is a square one third of the grid width, as measured when the adapter is
        // built.
        tempImageViewWidth = gridView.getWidth() / 3;

        checkedList = new ArrayList<String>();
    }

    private LayoutInflater mInflater;
    /** 存放照片的url */
    private ArrayList<String> urlsArrayList;

    public int getCount() {
        return urlsArrayList.size();
    }

    public Object getItem(int position) {
        return urlsArrayList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Recycled rows keep their holder in the view tag, but the child views are still looked up
        // and re-bound below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.attachment_choose_photo_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        holder.imgView = (ImageView) convertView.findViewById(R.id.photo_imageView);
        holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(tempImageViewWidth, tempImageViewWidth));
        holder.checkBox = (ImageView) convertView.findViewById(R.id.chosen_state_checkBox);
        // A hidden check box marks single-pick mode, in which a tap returns the photo immediately.
        if(!bShowCheckBox) {
        	holder.checkBox.setVisibility(View.GONE);
        }

        // The tint and check image are reset from CheckedStatus because a recycled row may still
        // show another position's state.
        if (CheckedStatus[position]) {
            holder.imgView.setColorFilter(context.getResources().getColor(R.color.bgcor5));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.imgView.clearColorFilter();
            holder.checkBox.setVisibility(View.GONE);
        }

        // The check image and the photo share the same toggle behaviour, bound to this position
        // and holder.
        holder.checkBox.setOnClickListener(new ItemOnClickListener(position, holder));

        ImageLoader.getInstance().displayImage("file://" + (String) getItem(position), holder.imgView);

        holder.imgView.setOnClickListener(new ItemOnClickListener(position, holder));


        return convertView;
    }

    /**
     * Does nothing when the activity has no strip layout, so in that case no count message is sent
     * either.
     */
    public void ChangeCheckedlayout(int index, Action action) {
        if (layout != null) {
            switch (action) {
                case ADD:
                    ImageView mPhoto = new ImageView(context);
                    ImageLoader.getInstance().displayImage("file://" + (String) getItem(index), mPhoto);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int) Utils.dp2px(context.getResources(), 40), (int) Utils.dp2px(context.getResources(), 40));
                    params.setMargins(10, 0, 0, 0);
                    mPhoto.setLayoutParams(params);
                    // The path tag lets REMOVE find this thumbnail with findViewWithTag; when two
                    // thumbnails share a path, the first match is removed.
                    mPhoto.setTag((String) getItem(index));
                    mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(mPhoto);

                    Message msg = handler.obtainMessage();
                    // Callers update CheckedStatus before calling this, so the count already
                    // includes or excludes this photo; arg1 is always -1.
                    msg.what = GetCheckedList().size();
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    break;
                case REMOVE:
                    layout.removeView(layout.findViewWithTag((String) getItem(index)));

                    msg = handler.obtainMessage();
                    msg.what = GetCheckedList().size();
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    break;
            }
        }
    }

    public static final int IMAGE_BROWSER_REQUEST_CODE = 111;
    /**
     * Key under which the chosen paths are returned in the result intent.
     */
    public static final String PATHLIST = "path_list";//保存照片路径的list
    public static final String NAMELIST = "name_list";
    public static final String TIMELIST = "time_list";
    public static final String FROM = "address";
    public static final String TRSFID = "trsf_id";
    public static final String PICLIST = "msg_pic_list";
    public static final String IDLIST = "msg_id_list";
    public static final String SEND_RECV_LIST = "send_recv_list";
    public static final String POSITION = "position";

    public class ItemOnClickListener implements View.OnClickListener {

        private int position;
        private ViewHolder holder;

        public ItemOnClickListener(int pos, ViewHolder holder) {
            this.position = pos;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // A checked photo is always unchecked, in every mode.
            if (CheckedStatus[position]) {
                CheckedStatus[position] = false;
                ChangeCheckedlayout(position, Action.REMOVE);
                holder.imgView.clearColorFilter();
                holder.checkBox.setVisibility(View.GONE);
            } else {
            	if(!bShowCheckBox) {
            		Intent intent = new Intent();
                    // In single-pick mode, the shared checkedList is overwritten with just the
                    // tapped path before it is returned.
                    checkedList.clear();
                    checkedList.add((String)getItem(position));
                    intent.putStringArrayListExtra(PATHLIST, checkedList);
                    ((Activity) context).setResult(Activity.RESULT_OK, intent);
                    ((Activity) context).finish();
            	} else {
            		if (isNeedPreView) {
                        // The limit is tested before adding, so with 8 checked a ninth is accepted
                        // and a tenth is refused with a toast.
                        if (GetCheckedList().size() < 9) {
                            // The flag is set before ChangeCheckedlayout so that the posted count
                            // includes the new photo.
                            CheckedStatus[position] = true;
                            ChangeCheckedlayout(position, Action.ADD);
                            holder.imgView.setColorFilter(context.getResources().getColor(R.color.bgcor5));
                            holder.checkBox.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, "您最多只能选择9张照片", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Without preview there is no limit on how many photos can be checked.
                        CheckedStatus[position] = true;
                        ChangeCheckedlayout(position, Action.ADD);
                        holder.imgView.setColorFilter(context.getResources().getColor(R.color.bgcor5));
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
            	}

            }

        }
    }

}
