/*
 * Lets the user pick images from the device's MediaStore and hands the chosen file paths back to
 * the calling activity. onCreate runs manageLayout first, which reads the "from" extra and sets
 * isNeedPreView and the confirm buttons; initImageChooser then relies on that flag to show or hide
 * the directory filter. A background GetPathThread queries the image paths and posts them to
 * GetPathHandler on the main thread, which fills the grid, builds the directory list and wires the
 * preview button. The same handler also takes messages whose arg1 is -1 and puts the number in
 * what into the button labels.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.PhotoDirectoryManager;
import com.evrerel.ercs.mail.adapter.DirectoryFilterAdapter;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.taskflow.adapter.TaskAttachmentPhotoAdapter;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskChoosePhotoActivity extends Activity {
    /**
     * 图片时是否预览点击事件标志
     */
    private boolean isNeedPreView = false;
    /**
     * Maps a directory key to the image paths in it; filled by PhotoDirectoryManager only on the
     * ALL query, and read by position through keySet order in the filter list.
     */
    private HashMap<String, ArrayList<String>> directorys;
    private TextView mDirectoryNameTextView;
    private View menu;
    private ListView filterListView;
    private GridView gridView;
    private DirectoryFilterAdapter filterAdapter;
    private PopupWindow mDirectoryPopup;
    private TaskAttachmentPhotoAdapter photoAdapter;
    private LinearLayout mFilterLayout;
    private Toast toast = null;
    private Toast preViewToast = null;
    /**
     * Caller's mode from the FROM extra, or -1 when absent; -1 matches no case in manageLayout, so
     * isNeedPreView stays false.
     */
    private int from;

    public static final String FROM = "from";
    public static final int FROM_MESSAGE_CODE = 0x00;
    public static final int FROM_MAIL_ATTACHMENT_CODE= 0x01;
    public static final int FROM_MORE_CONFIG = 0x02;
    /**
     * Public width constant; nothing in this class reads it.
     */
    public static final int IMAGE_WIDTH = 310;
    private TextView messageokTv;
    private Button okButton;
    private TextView backText;

    /**
     * Created in onCreate before the thread starts, because the thread posts its result through it
     * and the adapters receive it for count updates.
     */
    private GetPathHandler handler;
    private Cursor cursor;
    private String[] columns;
    private ArrayList<String> list;
    private TextView textView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.taskflow_photo_attachment);
        manageLayout();
        initImageChooser();
        backText = (TextView) findViewById(R.id.task_attachment_photo_back);
        backText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
        // The handler must exist before thread.start(), since run() calls handler.sendMessage at
        // its end.
        handler = new GetPathHandler();
        GetPathThread thread = new GetPathThread();
        thread.start();
    }

    /**
     * 初始化选择图片界面
     */
    public void initImageChooser() {
        mDirectoryNameTextView = (TextView) findViewById(R.id.filter_title);
        menu = this.getLayoutInflater().inflate(R.layout.image_chooser_menu_popup, null, true);
        filterListView = (ListView) menu.findViewById(R.id.image_chooser_listView);
        // Fixed height of 1000 pixels, full width; the last argument makes the popup focusable.
        mDirectoryPopup = new PopupWindow(menu, LinearLayout.LayoutParams.MATCH_PARENT, 1000, true);
        mDirectoryPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
        mFilterLayout = (LinearLayout) findViewById(R.id.directory_filter);
        mFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDirectoryPopup.isShowing()) {
                    mDirectoryPopup.showAsDropDown(v);
                }
            }
        });

        // Without preview mode (the camera-only list), the directory filter is hidden and no item
        // listener is set, since directorys is only built by the ALL query.
        if (isNeedPreView == false) {
            mFilterLayout.setVisibility(View.GONE);
        } else {
            filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's position indexes the keySet array; the directory's path
                    // list replaces the grid's current list.
                    list = directorys.get(directorys.keySet().toArray()[position]);
                    boolean bShowCheck = true;
                    if(from == FROM_MORE_CONFIG){
                        bShowCheck = false;
                    }
                    photoAdapter = new TaskAttachmentPhotoAdapter(TaskChoosePhotoActivity.this,
                            list, isNeedPreView, handler,bShowCheck);
                    gridView.setAdapter(photoAdapter);
                    String tempTile = directorys.keySet().toArray()[position].toString();
                    // Shows only the part after the last '/', e.g. "/sdcard/DCIM/Camera" becomes
                    // "Camera"; a key with no slash is shown whole.
                    mDirectoryNameTextView.setText(tempTile.substring(tempTile.contains("/") ? tempTile.lastIndexOf('/') + 1 : 0));
                    if (mDirectoryPopup != null && mDirectoryPopup.isShowing()) {
                        mDirectoryPopup.dismiss();
                    }
                }
            });
        }

    }


    public enum PhotoResource {
        ALL, ONLY_CAMERA
    }

    /**
     * Must run before initImageChooser and before the path thread starts, because both read
     * isNeedPreView set here.
     */
    public void manageLayout() {
        //因为既从私信和邮件进入 所以需要区分
        messageokTv = (TextView) findViewById(R.id.choose_ok_btn);
        okButton = (Button) findViewById(R.id.okButton);

        from = getIntent().getIntExtra(FROM, -1);
        switch (from) {
            case FROM_MESSAGE_CODE:    //从私信点击
                messageokTv.setVisibility(View.VISIBLE);
                okButton.setText("预览");
                messageokTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toast shown when no adapter exists yet or nothing is checked; otherwise
                        // the checked paths go back under "path_list" with RESULT_OK.
                        if (photoAdapter == null || photoAdapter.GetCheckedList().size() == 0) {
                            if (preViewToast == null) {
                                preViewToast = Toast.makeText(TaskChoosePhotoActivity.this, "请至少选择一张图片", Toast.LENGTH_SHORT);
                                preViewToast.show();
                            } else {
                                // Cancelling the previous toast before making a new one keeps
                                // repeated taps from queueing several messages.
                                preViewToast.cancel();
                                preViewToast = Toast.makeText(TaskChoosePhotoActivity.this, "请至少选择一张图片", Toast.LENGTH_SHORT);
                                preViewToast.show();
                            }
                        } else {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("path_list", photoAdapter.GetCheckedList());
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                isNeedPreView = true;
                break;
            case FROM_MAIL_ATTACHMENT_CODE:   //从邮件进入
                okButton.setText("预览");
                messageokTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null adapter means the path list came back empty, so no grid was
                        // built.
                        if (photoAdapter == null) {
                            Toast.makeText(TaskChoosePhotoActivity.this, "相册还没有图片", Toast.LENGTH_SHORT).show();
                        } else if (photoAdapter.GetCheckedList().size() == 0) {
                            if (toast == null) {
                                toast = Toast.makeText(TaskChoosePhotoActivity.this, "请选择一张图片", Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                Log.e("dd", "toast show");
                                toast.cancel();
                                toast = Toast.makeText(TaskChoosePhotoActivity.this, "请选择一张图片", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("path_list", photoAdapter.GetCheckedList());
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                isNeedPreView = true;
                break;
            // Settings mode: bottom bar and confirm text are hidden, and the grid later gets
            // bShowCheck false, so no check boxes are offered.
            case FROM_MORE_CONFIG:
                isNeedPreView = true;
                findViewById(R.id.bottomLayout).setVisibility(View.GONE);
                messageokTv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Any RESULT_OK from a started activity, such as the preview browser launched with code 103,
     * is forwarded unchanged as this screen's result and closes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            this.setResult(RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * Returns image file paths newest first; ALL also rebuilds directorys, while ONLY_CAMERA
     * leaves it untouched.
     */
    public ArrayList<String> GetPathList(PhotoResource resource) {
        ArrayList<String> list = new ArrayList<String>();
        switch (resource) {
            case ALL: {
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_ADDED};
                try {
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            , columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String tempString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            list.add(tempString);
                        }
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                } finally {
                    if(cursor!=null) cursor.close();
                }
                directorys = PhotoDirectoryManager.getInstance(this).getDirectories(list);
            }
            break;
            case ONLY_CAMERA: {
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_ADDED};
                try{
                    // Keeps only rows whose path contains "DCIM" or "Camera", sorted ascending by
                    // date.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            , columns, MediaStore.Images.Media.DATA + " like '%DCIM%' OR "
                                    + MediaStore.Images.Media.DATA + " like '%Camera%' "
                            , null, MediaStore.Images.Media.DATE_ADDED);
                    if (cursor != null) {
                        // Walking from the last row back with moveToPrevious yields newest first,
                        // matching the ALL order.
                        cursor.moveToLast();
                    }
                    do {
                        // A failing row is logged and skipped while the loop continues.
                        try {
                            String tempString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            list.add(tempString);
                        } catch (Exception e) {
                            MyLogger.getLogger("all").e("", e);
                        }
                    } while (cursor.moveToPrevious());
                }catch(Exception e){
                    MyLogger.getLogger("all").e("", e);
                }finally {
                    if(cursor!=null) cursor.close();
                }
            }
            break;
        }
        return list;
    }

    /**
     * Builds one row per non-empty directory for DirectoryFilterAdapter: the last path segment as
     * the name, the first path as the thumbnail and a "共N张" count label, e.g. 12 images gives
     * "共12张". Needs directorys built by an ALL query first.
     */
    public List<Map<String, String>> initAdapterList() {
        List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        for (String key : directorys.keySet()) {
            if (directorys.get(key).size() > 0) {
                Map<String, String> tempMap = new HashMap<String, String>();
                tempMap.put("directoryname", key.substring(key.contains("/") ? key.lastIndexOf('/') + 1 : 0));
                tempMap.put("firstpath", directorys.get(key).get(0));
                tempMap.put("count", "共" + String.valueOf(directorys.get(key).size()) + "张");
                maps.add(tempMap);
            }
        }
        return maps;
    }

    public class GetPathHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages from GetPathThread keep arg1 at its default 0 and carry the path list;
            // messages with arg1 of -1 carry only a count in what.
            if (msg.arg1 != -1) {
                Bundle bundle = msg.getData();
                list = bundle.getStringArrayList("pathlist");

                boolean bShowCheck = true;
                if(from == FROM_MORE_CONFIG){
                    bShowCheck = false;
                }
                gridView = (GridView) findViewById(R.id.image_list_gridview);
                textView = (TextView) findViewById(R.id.image_null_textview);
                // An empty result hides the grid and shows the placeholder text; photoAdapter then
                // stays null.
                if (list.size() == 0) {
                    gridView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    photoAdapter = new TaskAttachmentPhotoAdapter(TaskChoosePhotoActivity.this,
                            list, isNeedPreView, handler,bShowCheck);
                    gridView.setAdapter(photoAdapter);

                    // The directory list is only filled in preview mode, the only mode where
                    // directorys is built.
                    if (isNeedPreView == true) {
                        filterAdapter = new DirectoryFilterAdapter(TaskChoosePhotoActivity.this, initAdapterList(),
                                new String[]{"firstpath", "directoryname", "count"}, new int[]{R.id.album_image,
                                R.id.album_title_textView, R.id.album_child_count_textView});
                        filterListView.setAdapter(filterAdapter);
                    }
                    //预览点击事件
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Preview mode opens ImageBrowserActivity on the checked paths from
                            // position 0 with request code 103; its RESULT_OK comes back through
                            // onActivityResult.
                            if (isNeedPreView == true) {
                                if (photoAdapter.GetCheckedList().size() == 0) {
                                    Toast.makeText(TaskChoosePhotoActivity.this, "请至少选择一张图片进行预览", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(TaskChoosePhotoActivity.this,
                                            ImageBrowserActivity.class);
                                    intent.putStringArrayListExtra("path_list", photoAdapter.GetCheckedList());
                                    intent.putExtra("position", 0);
                                    intent.putExtra(ImageBrowserActivity._IMAGE_FROM_TYPE, ImageBrowserActivity._TYPE_FROM_PIC_SELECT);
                                    startActivityForResult(intent, 103);
                                }
                            } else {
                                // Without preview the checked paths go back under
                                // "return_attach_path" on the launching intent with result code
                                // 605; an empty selection does nothing.
                                ArrayList<String> tempCheckedList = photoAdapter.GetCheckedList();
                                if (tempCheckedList.size() > 0) {
                                    Intent intent = getIntent();
                                    intent.putStringArrayListExtra("return_attach_path", tempCheckedList);
                                    setResult(605, intent);
                                    finish();
                                }
                            }
                        }
                    });

                }
            } else {
                if (isNeedPreView) {
                    // A count of 0 restores the plain labels; 1 to 9 show the count, e.g. 3 gives
                    // "预览(3)" and "完成(3)"; 10 or more leaves the labels as they were.
                    if (msg.what == 0) {
                        okButton.setText("预览");
                        messageokTv.setText("选择");
                    } else {
                        if (msg.what < 10) {
                            okButton.setText("预览" + "(" + msg.what + ")");
                            messageokTv.setText("完成" + "(" + msg.what + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the MediaStore query off the main thread; ALL is used in preview mode, otherwise only
     * camera images.
     */
    public class GetPathThread extends Thread {
        @Override
        public void run() {
            Bundle bundle = new Bundle();
            if (isNeedPreView) {
                bundle.putStringArrayList("pathlist", GetPathList(PhotoResource.ALL));
            } else {
                bundle.putStringArrayList("pathlist", GetPathList(PhotoResource.ONLY_CAMERA));
            }
            // arg1 is left at 0, so the handler takes this as the path-list message.
            Message message = new Message();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public void doBack(View view){
        super.onBackPressed();
    }

    /**
     * Pending toasts are cancelled and nulled, so the next tap after returning builds a fresh one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (preViewToast != null) {
            preViewToast.cancel();
            preViewToast = null;
        }
    }
}
