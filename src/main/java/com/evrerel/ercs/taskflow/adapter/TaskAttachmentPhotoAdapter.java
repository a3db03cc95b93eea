/*
 * Shows image paths in a grid inside TaskChoosePhotoActivity for picking a photo attachment.
 * Tapping a cell flips its flag in CheckedStatus and, through ChangeCheckedlayout, adds or removes
 * a tagged thumbnail in the activity's selected-photos strip. It then posts the current selected
 * count to the handler. When the check box is hidden, a tap instead returns that single path to
 * the caller and closes the activity. GetCheckedList derives the selected paths from the flags on
 * each call.
 */
package com.evrerel.ercs.taskflow.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.evrerel.ercs.taskflow.TaskChoosePhotoActivity;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.imageloader.ImageManager;

import java.util.ArrayList;

public class TaskAttachmentPhotoAdapter extends BaseAdapter {
    /**
     * Intent extra keys; PATHLIST carries the chosen paths in the result set below.
     */
    public static final String PICLIST = "msg_pic_list";
    public static final String SEND_RECV_LIST = "send_recv_list";
    public static final String IDLIST = "msg_id_list";
    public static final String NAMELIST = "name_list";
    public static final String FROM = "address";
    public static final String TIMELIST = "time_list";
    public static final String PATHLIST = "path_list";
    public static final String TRSFID = "trsf_id";

    public static final String POSITION = "position";

    private Context context;


    private ArrayList<String> urlsArrayList;

    private LayoutInflater mInflater;

    /**
     * One flag per path, indexed like urlsArrayList and sized at construction.
     */
    private boolean[] CheckedStatus;

    public static final int MAX_PIC_NUM = 1;
    public static final int IMAGE_BROWSER_REQUEST_CODE = 111;

    private LinearLayout layout;

    /**
     * When true, at most MAX_PIC_NUM photos can be selected; when false, selection is unlimited.
     */
    private boolean isNeedPreView;

    private GridView gridView;

    private Handler handler;

    /**
     * False switches to single-tap pick mode: check boxes are hidden and the first tapped path is
     * returned at once.
     */
    private boolean bShowCheckBox= true;

    /**
     * A third of the grid's width as read in the constructor, used for both sides of each cell;
     * e.g. 900 px gives 300 x 300 cells.
     */
    private int tempImageViewWidth;

    private ArrayList<String> checkedList;

    /**
     * Tells ChangeCheckedlayout whether to add or remove a strip thumbnail.
     */
    public enum Action{
        ADD,REMOVE
    };

    public static class ViewHolder {
        public ImageView imgView;

        public ImageView checkBox;
    }

    /**
     * Rebuilds the shared checkedList from the flags in position order and returns that same
     * instance, which the next call clears and refills.
     */
    public ArrayList<String> GetCheckedList() {
        checkedList.clear();
        for (int i = 0, n = getCount(); i < n; i++) {
            if(CheckedStatus[i]){
                checkedList.add((String) getItem(i));
            }
        }
        return checkedList;
    }

    public TaskAttachmentPhotoAdapter(Context con, ArrayList<String> pathsArrayList, boolean isNeedPreView,
                                      Handler handler,boolean bShowCheckBox) {
        this.context = con;
        this.urlsArrayList = pathsArrayList;
        this.isNeedPreView=isNeedPreView;
        this.handler=handler;
        this.bShowCheckBox=bShowCheckBox;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckedStatus = new boolean[pathsArrayList.size()];
        // The context must be a TaskChoosePhotoActivity; the strip and the grid are looked up in
        // its layout.
        layout = (LinearLayout) ((TaskChoosePhotoActivity) con).findViewById(R.id.SelectedPhotosLinearLayout);
        gridView=(GridView) ((TaskChoosePhotoActivity) con).findViewById(R.id.image_list_gridview);
       tempImageViewWidth =  gridView.getWidth()/3;
        checkedList=new ArrayList<>();
    }

    @Override
    public int getCount() {
        return urlsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return urlsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.task_attachment_choose_photo_item, null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The child views are looked up again on every bind, so the holder only keeps the latest
        // ones.
        viewHolder.imgView = (ImageView) convertView
                .findViewById(R.id.task_iv_photo);
        viewHolder.imgView.setLayoutParams(new RelativeLayout.LayoutParams( tempImageViewWidth, tempImageViewWidth));
        viewHolder.checkBox = (ImageView) convertView
                .findViewById(R.id.task_iv_checkbox_state);
        if(!bShowCheckBox){
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // Selected cells get the bgcor5 tint and show the check mark. The tint is cleared
        // otherwise, because a recycled cell may still carry it.
        if (CheckedStatus[position]) {
            viewHolder.imgView.setColorFilter(context.getResources().getColor(R.color.bgcor5));
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgView.clearColorFilter();
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        viewHolder.checkBox.setOnClickListener(new ItemOnClickListener(position,viewHolder.checkBox));
        // 更改默认背景图
        ImageManager.from(context).displayImage(viewHolder.imgView, (String) getItem(position), R.drawable.mail_picture_attachfile_icon);

        viewHolder.imgView.setOnClickListener(new ItemOnClickListener(position,viewHolder.checkBox));
        return convertView;
    }

    /**
     * Returns null for an empty path or a non-positive size. The bounds-only decode reads the
     * original size. The sample size is the smaller of the two ratios, at least 1: a 4000 x 3000
     * image for 200 x 200 gives 20 and 15, so 15.
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imagePath) && width > 0 && height > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            options.inJustDecodeBounds = false;
            int h = options.outHeight;
            int w = options.outWidth;
            int beWidth = w / width;
            int beHeight = h / height;
            int be = 0;
            if (beWidth < beHeight) {
                be = beWidth;
            } else {
                be = beHeight;
            }
            if (be <= 0) {
                be = 1;
            }
            MyLogger.getLogger("all").d(h+"-----"+w);
            options.inSampleSize = be;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            // Originals taller than 700 are cut to the top 400 rows of the decoded bitmap;
            // otherwise originals wider than 700 are cut to its left 400 columns. The decision
            // uses the original size, not the decoded one.
            if(h>700 ||w>700){
                if(h>700){
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), Math.min(400, bitmap.getHeight()));
                }else {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,Math.min(400, bitmap.getWidth()), bitmap.getHeight());
                }
            }

            // Center-crops to exactly width x height and recycles the intermediate bitmap.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * Does nothing when the activity has no strip. Callers set or clear the flag first, so the
     * count sent as msg.what already includes the change; arg1 is always -1.
     */
    public void ChangeCheckedlayout(int position, Action action) {
        if (layout != null) {
            switch (action) {
                case ADD:
                    ImageView img = new ImageView(context);
                    // If decoding runs out of memory, the flag is reset and the case ends without
                    // adding a thumbnail or posting a message.
                    try {
                        img.setImageBitmap(ImageUtil.decodeScaleImage((String) getItem(position), 300, 300));
                    } catch (OutOfMemoryError e) {
                        MyLogger.getLogger("all").e("" ,e);
                        Toast.makeText(context, "内存不足，无法加载", Toast.LENGTH_SHORT).show();
                        CheckedStatus[position] = false;
                        break;
                    }
                    // Width equals the strip height, so thumbnails are
                    // roughly square.
                    img.setLayoutParams(new LinearLayout.LayoutParams(layout.getHeight(), LinearLayout.LayoutParams.MATCH_PARENT));
                    img.setPadding(10, 0, 0, 0);
                    // The path tag lets REMOVE find this thumbnail again.
                    img.setTag((String) getItem(position));
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(img);
                    Message msg = handler.obtainMessage();
                    msg.what = TaskAttachmentPhotoAdapter.this.GetCheckedList().size();
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    break;
                case REMOVE:
                    View view = layout
                            .findViewWithTag((String) getItem(position));
                    layout.removeView(view);
                    msg = handler.obtainMessage();
                    msg.what = TaskAttachmentPhotoAdapter.this.GetCheckedList().size();
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    break;
            }
        }
    }

    public class ItemOnClickListener implements android.view.View.OnClickListener {

        private int position;

        private ImageView checkBox;

        public ItemOnClickListener(int position, ImageView checkBox) {
            this.position = position;
            this.checkBox = checkBox;
        }

        /**
         * Tapping either the image or the check box toggles the cell.
         */
        @Override
        public void onClick(View v) {
            if (CheckedStatus[position]) {
                // The flag is cleared before REMOVE so the posted count no longer includes this
                // photo.
                CheckedStatus[position] = false;
                ChangeCheckedlayout(position, Action.REMOVE);
                notifyDataSetChanged();
            } else {
                //判断是选择后直接回传还是只是选取图片用于预览  可进行编辑
                if(!bShowCheckBox){
                    Intent intent = new Intent();
                    checkedList.clear();
                    checkedList.add((String) getItem(position));
                    intent.putStringArrayListExtra(PATHLIST, checkedList);

                    ((Activity) context).setResult(Activity.RESULT_OK, intent);
                    ((Activity) context).finish();
                }else if(isNeedPreView){
                    // With MAX_PIC_NUM at 1, a second photo is refused until the first is cleared.
                    if (GetCheckedList().size() < MAX_PIC_NUM) {
                        CheckedStatus[position] = true;
                        ChangeCheckedlayout(position, Action.ADD);
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, "您最多只能选择1张照片",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Without preview there is no limit on how many photos are selected.
                    CheckedStatus[position] = true;
                    ChangeCheckedlayout(position, Action.ADD);
                    notifyDataSetChanged();
                }


            }
        }
    }


}
