/*
 * Lets the user pick photos from the device's MediaStore and hand their file paths back to the
 * caller. onCreate runs manageLayout first, because it reads the "from" extra and sets
 * isNeedPreView, which initImageChooser then uses to decide whether the album filter is shown.
 * GetPathThread queries MediaStore off the UI thread and posts the path list to GetPathHandler,
 * which is created on the UI thread. That handler fills the grid and, in preview modes, the album
 * popup list. Selected paths leave either directly as a result, or through ImageBrowserActivity,
 * whose RESULT_OK data onActivityResult forwards unchanged.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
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
import com.evrerel.ercs.mail.adapter.AttachmentPhotoAdapter;
import com.evrerel.ercs.mail.adapter.DirectoryFilterAdapter;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailAttachmentChoosePhotoActivity extends Activity {

    public final static int IMAGE_WIDTH = 310;
    /**
     * Intent extra key read by manageLayout; its value selects one of the three FROM_* modes
     * below.
     */
    public static final String FROM = "from";
    public final static int FROM_MESSAGE_CODE = 0;
    public final static int FROM_MAIL_ATTACHMENT_CODE = 1;
    public static final int FROM_MORE_CONFIG = 2;
    private Cursor cursor;
    private Button okButton;
    private GetPathHandler handler;
    private GridView gridView;
    /**
     * Written by the worker thread in GetPathList while it queries MediaStore.
     */
    private String[] columns;
    private TextView textview;
    private TextView messageokButton;
    private TextView backView;
    private TextView mDirectoryNameTextView;
    private ArrayList<String> list;
    private AttachmentPhotoAdapter photoAdapter;
    /**
     * Album map produced only by the ALL branch of GetPathList, so it stays null unless
     * isNeedPreView was true when the thread ran. The filter list and its click listener read it
     * only in that mode.
     */
    private HashMap<String, ArrayList<String>> directories;
    private int from;
    private DirectoryFilterAdapter filterAdapter;
    private ListView filterListView;
    private LinearLayout mFilterLayout;
    private View menu;
    private PopupWindow mDirectoryPopup;

    /**
     * Set by manageLayout: true for the message and more-config modes, false otherwise. It must be
     * set before initImageChooser and GetPathThread read it.
     */
    private boolean isNeedPreView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_write_photo_attachment);
        manageLayout();
        initImageChooser();
        backView = (TextView) findViewById(R.id.attachment_photo_back);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MailAttachmentChoosePhotoActivity.this.finish();
            }
        });
        // The handler must exist before the thread starts, because the thread posts to it.
        // Creating it here binds it to the main looper, so handleMessage can touch views.
        handler = new GetPathHandler();
        new GetPathThread().start();
    }

    /**
     * 初始化图库目录菜单
     */
    public void initImageChooser() {
        mDirectoryNameTextView = (TextView) findViewById(R.id.filter_title);
        //初始化filter的dropdown size
        menu = getLayoutInflater().inflate(R.layout.image_chooser_menu_popup, null, true);
        filterListView = (ListView) menu.findViewById(R.id.image_chooser_listView);
        // The popup fills the width and has a fixed height of 1000 pixels. Passing true makes it
        // focusable.
        mDirectoryPopup = new PopupWindow(menu, WindowManager.LayoutParams.FILL_PARENT, 1000, true);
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
        // Without preview, the filter header is hidden and no item listener is attached, so the
        // album list is never usable.
        if (!isNeedPreView) {
            mFilterLayout.setVisibility(View.GONE);
        } else {
            filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes directories keys in HashMap iteration order, which is
                    // the same order initAdapterList walks.
                    list = directories.get(directories.keySet().toArray()[position]);
                    boolean bShowCheck = true;
                    if (from == FROM_MORE_CONFIG) {
                        bShowCheck = false;
                    }
                    photoAdapter = new AttachmentPhotoAdapter(MailAttachmentChoosePhotoActivity.this, list, isNeedPreView, handler, bShowCheck);
                    gridView.setAdapter(photoAdapter);
                    String tempTile = directories.keySet().toArray()[position].toString();
                    // Shows only the text after the last slash of the key, so a key "a/b/c" gives
                    // the title "c". A key without a slash is shown whole.
                    mDirectoryNameTextView.setText(tempTile.substring(tempTile.contains("/") ? (tempTile.lastIndexOf('/') + 1) : 0));
                    if (mDirectoryPopup != null && mDirectoryPopup.isShowing()) {
                        mDirectoryPopup.dismiss();
                    }
                }
            });
        }
    }

    public void manageLayout() {
        messageokButton = (TextView) findViewById(R.id.choose_ok_btn);
        okButton = (Button) findViewById(R.id.okButton);
        // A missing extra yields -1, which falls to the default case: no preview, and neither
        // button's label or visibility is changed.
        from = getIntent().getIntExtra(FROM, -1);

        switch (from) {
            case FROM_MESSAGE_CODE:
                messageokButton.setVisibility(View.VISIBLE);
                okButton.setText("预览");

                messageokButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // The checked list is sent only when at least one photo is selected;
                        // otherwise a toast asks for a selection and the activity stays open.
                        if (photoAdapter != null
                                && photoAdapter.GetCheckedList() != null
                                && photoAdapter.GetCheckedList().size() != 0) {
                            Intent intent = new Intent();

                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("path_list", photoAdapter.GetCheckedList());
                            intent.putExtras(bundle);
                            MailAttachmentChoosePhotoActivity.this.setResult(RESULT_OK, intent);
                            MailAttachmentChoosePhotoActivity.this.finish();
                        } else {
                            Toast.makeText(MailAttachmentChoosePhotoActivity.this, "请至少选择一张图片", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // In this mode okButton becomes the preview button, and messageokButton returns
                // the selection directly.
                isNeedPreView = true;
                break;
            case FROM_MAIL_ATTACHMENT_CODE:
                okButton.setText("确定");
                messageokButton.setVisibility(View.GONE);
                isNeedPreView = false;
                break;
            case FROM_MORE_CONFIG:
                isNeedPreView = true;
                // The more-config mode hides the whole bottom bar, and the adapters get bShowCheck
                // false, so photos show no check marks.
                findViewById(R.id.bottomLayout).setVisibility(View.GONE);
                messageokButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the preview browser started with request 103 is forwarded to this
        // activity's caller only on RESULT_OK. Any other result leaves the picker open, and the
        // request code is not checked.
        if (resultCode == RESULT_OK) {
            MailAttachmentChoosePhotoActivity.this.setResult(RESULT_OK, data);
            MailAttachmentChoosePhotoActivity.this.finish();
        }
    }

    /**
     * 获取系统中的照片路径
     *
     * @return ArrayList<String>
     */
    public ArrayList<String> GetPathList(PhotoResource resource) {
        ArrayList<String> list = new ArrayList<String>();
        switch (resource) {
            case ALL:
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
                // Returns images newest first by DATE_ADDED.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String  tempString= cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            // Skips any path containing "/eRcs" before the albums are built.
                            if (!tempString.contains("/eRcs")) {
                                list.add(tempString);
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends the scan but keeps the paths already gathered, and the
                        // cursor is still closed below.
                        MyLogger.getLogger(MailAttachmentChoosePhotoActivity.class.getName()).e("",e);
                    }
                    cursor.close();
                }
                //生成各个相册
                directories = PhotoDirectoryManager.getInstance(MailAttachmentChoosePhotoActivity.this).getDirectories(list);
                break;
            case ONLY_CAMERA:
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
                // Matches paths containing "DCIM" or "Camera" in ascending date order.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media.DATA + " like '%" + "DCIM" + "%' " + "OR " + MediaStore.Images.Media.DATA + " like '%" + "Camera" + "%' ", null, MediaStore.Images.Media.DATE_ADDED);
                if (cursor != null) {
                    // Walks from the last row backwards, so the list ends up newest first; rows
                    // dated 1, 2, 3 give paths in order 3, 2, 1. This branch does not build
                    // directories.
                    cursor.moveToLast();
                    do {
                        try {
                            String tempString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            list.add(tempString);
                        } catch (Exception e) {
                            MyLogger.getLogger(MailAttachmentChoosePhotoActivity.class.getName()).e("",e);
                        }
                    } while (cursor.moveToPrevious());
                }

                if (cursor != null) {
                    cursor.close();
                }
                break;
        }

        return list;
    }

    /**
     * ALL is requested when isNeedPreView is true; ONLY_CAMERA is requested otherwise.
     */
    public enum PhotoResource {
        ALL, ONLY_CAMERA;
    }

    /**
     * 设置图库目录的显示图片
     *
     * @return 图库目录
     */
    public List<Map<String, String>> initAdapterList() {
        // Builds one row per album in HashMap key order and skips albums with no paths. Each row
        // holds the last segment of the key as its name, the album's first path as its thumbnail,
        // and a "共N张" count label; an album of 12 paths shows "共12张".
        List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        for (String key : directories.keySet()) {
            if (directories.get(key).size() > 0) {
                Map<String, String> tempMap = new HashMap<String, String>();
                tempMap.put("directoryname", key.substring(key.contains("/") ? (key.lastIndexOf('/') + 1) : 0));
                tempMap.put("firstpath", directories.get(key).get(0));
                tempMap.put("count", "共" + String.valueOf(directories.get(key).size()) + "张");
                maps.add(tempMap);
            }
        }
        return maps;
    }

    /**
     * Does the MediaStore query away from the UI thread. A new Message has arg1 of 0, so the
     * handler treats this message as a path list.
     */
    public class GetPathThread extends Thread {
        public void run() {

            Bundle bundle = new Bundle();
            if (isNeedPreView) {
                bundle.putStringArrayList("pathlist", GetPathList(PhotoResource.ALL));
            } else {
                bundle.putStringArrayList("pathlist", GetPathList(PhotoResource.ONLY_CAMERA));
            }


            Message message = new Message();
            message.setData(bundle);

            handler.sendMessage(message);
        }
    }

    public class GetPathHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An arg1 other than -1 means a path-list message from GetPathThread. Messages with
            // arg1 -1 take the else branch as label updates. The handler is also passed to
            // AttachmentPhotoAdapter.
            if (msg.arg1 != -1) {
                Bundle bundle = msg.getData();
                // Replaces the whole list with the freshly loaded paths, which discards any album
                // chosen earlier.
                list = bundle.getStringArrayList("pathlist");

                boolean bShowCheck = true;
                if (from == FROM_MORE_CONFIG) {
                    bShowCheck = false;
                }

                gridView = (GridView) findViewById(R.id.image_list_gridview);
                textview = (TextView) findViewById(R.id.image_null_textview);

                // With no photos, the empty-state text is shown and the send button hidden.
                // okButton gets no listener in this case.
                if (list.size() == 0) {
                    gridView.setVisibility(View.GONE);
                    textview.setVisibility(View.VISIBLE);
                    messageokButton.setVisibility(View.GONE);
                } else {

                    gridView.setVisibility(View.VISIBLE);
                    textview.setVisibility(View.GONE);
                    // The adapter receives this handler, so it can post the arg1 -1 updates
                    // handled below.
                    photoAdapter = new AttachmentPhotoAdapter(MailAttachmentChoosePhotoActivity.this, list, isNeedPreView, handler, bShowCheck);
                    gridView.setAdapter(photoAdapter);
                    if (isNeedPreView) {
                        // The key names and view ids are paired by position: firstpath goes to the
                        // album image, directoryname to the title, and count to the count text.
                        filterAdapter = new DirectoryFilterAdapter(MailAttachmentChoosePhotoActivity.this, initAdapterList(), new String[]{"firstpath", "directoryname", "count"}, new int[]{R.id.album_image, R.id.album_title_textView, R.id.album_child_count_textView});
                        filterListView.setAdapter(filterAdapter);
                    }
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Preview mode opens ImageBrowserActivity on the checked paths from
                            // position 0, with request 103. Its RESULT_OK returns through
                            // onActivityResult.
                            if (isNeedPreView) {

                                if (photoAdapter.GetCheckedList().size() == 0) {
                                    Toast.makeText(MailAttachmentChoosePhotoActivity.this, "请至少选择一张图片进行预览", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(MailAttachmentChoosePhotoActivity.this, ImageBrowserActivity.class);
                                    intent.putStringArrayListExtra("path_list", photoAdapter.GetCheckedList());
                                    intent.putExtra("position", 0);
                                    intent.putExtra("image_from_type", ImageBrowserActivity._TYPE_FROM_PIC_SELECT);
                                    startActivityForResult(intent, 103);
                                }

                            } else {
                                // Without preview, the incoming Intent is reused, the checked
                                // paths are added under return_attach_path, and the activity
                                // finishes with result code 605. An empty selection does nothing.
                                ArrayList<String> tempCheckedList = photoAdapter.GetCheckedList();
                                if (tempCheckedList.size() > 0) {
                                    Intent intent = MailAttachmentChoosePhotoActivity.this.getIntent();
                                    intent.putStringArrayListExtra("return_attach_path", tempCheckedList);
                                    MailAttachmentChoosePhotoActivity.this.setResult(605, intent);
                                    MailAttachmentChoosePhotoActivity.this.finish();
                                }
                            }
                        }
                    });
                }

            } else {
                // Label updates apply only in preview modes. what 0 restores the preview and
                // choose labels, and any other value below 10 shows "发送(n)" with that number.
                // Values of 10 or more leave the labels unchanged.
                if (isNeedPreView) {
                    if (msg.what == 0) {
                        okButton.setText("预览");
                        messageokButton.setText("选择");
                    } else if (msg.what < 10) {
                        messageokButton.setText("发送(" + msg.what + ")");
                    }
                }
            }
        }
    }
}
