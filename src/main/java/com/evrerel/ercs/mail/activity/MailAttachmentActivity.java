/*
 * Lets the user choose one attachment source for a mail being written, and hands the chosen path
 * back to the caller with result code 604 as a "return_attach_path" string list. It offers three
 * sources: a photo picker activity started with request code 605, a folder dialog whose callback
 * returns one file path, and the camera, which writes to a timestamped file under the app data
 * path. mImagePath carries the camera target from onTakePicture to onActivityResult and is kept in
 * the saved instance state, so it survives the activity being recreated while the camera is open.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.adapter.AttachListViewAdapter;
import com.evrerel.ercs.mail.view.OpenFoldDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MailAttachmentActivity extends Activity{
    private RelativeLayout chooseAttachmentFromPhotoLayout;
    private TextView backView;
    private Context mcontext;
    private final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1022;
    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_write_attachment_selector);
        mcontext=this;
        if (savedInstanceState != null) {
            mImagePath = savedInstanceState.getString("mImagePath");
        }
        backView = (TextView) findViewById(R.id.mail_add_photo_attachment_back);


        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailAttachmentActivity.this.finish();
            }
        });

        chooseAttachmentFromPhotoLayout = (RelativeLayout) findViewById(R.id.choose_attachment_from_photo_Layout);
        chooseAttachmentFromPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MailAttachmentActivity.this,MailAttachmentChoosePhotoActivity.class);
                intent.putExtra("from",MailAttachmentChoosePhotoActivity.FROM_MAIL_ATTACHMENT_CODE);
                // 605 is both the request code and the result code that onActivityResult expects
                // from the picker; the Intent it returns is passed back unchanged.
                MailAttachmentActivity.this.startActivityForResult(intent,605);
            }
        });


        RelativeLayout layoutSelectFile = (RelativeLayout)findViewById(R.id.mail_attachment_select_file);
        layoutSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dlgView = ((MailAttachmentActivity) mcontext).getLayoutInflater().inflate(R.layout.mail_fold_dialog, null);
                // The callback finishes this activity with the selected file wrapped as a
                // one-element path list, the same shape the camera branch returns.
                OpenFoldDialog.GetDialogCallback callback = new OpenFoldDialog.GetDialogCallback() {
                    @Override
                    public void doPathDir(String sFileName) {
                        Intent it =new Intent();
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(sFileName);
                        it.putStringArrayListExtra("return_attach_path",paths);

                        MailAttachmentActivity.this.setResult(604,it);
                        MailAttachmentActivity.this.finish();
                    }
                };

                OpenFoldDialog dialog = new OpenFoldDialog(mcontext, dlgView, callback, AttachListViewAdapter.getSDPath());
                dialog.createDialog("请选择保存的文件夹", true);
            }
        });

        RelativeLayout layoutTakePhoto = (RelativeLayout)findViewById(R.id.mail_attachment_take_photo);
        layoutTakePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTakePicture(v);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Success is judged by the file existing, not by resultCode, so a capture that left no
        // file keeps this activity open.
        if(requestCode==CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && mImagePath!=null){
            File iFile = new File(mImagePath);
            if(iFile.exists()){

                Intent it =new Intent();
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(mImagePath);
                it.putStringArrayListExtra("return_attach_path",paths);
                this.setResult(604,it);
                this.finish();
            }
        }
        // Any picker result other than 605, such as a cancel, is ignored and the activity stays
        // open.
        if (requestCode == 605) {
            if(resultCode==605){
                this.setResult(604,data);
                this.finish();
            }
        }
     }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mImagePath", mImagePath);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    public void onTakePicture(View v) {
        // create Intent to take a picture and return control to the calling
        // application
        File file = new File(RCSApp.MTC_DATA_PATH, "MyCameraApp");
        // The directory is created when needed; if it cannot be made, the tap does nothing.
        if (file.exists() || file.mkdirs()) {
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);

            // The file name has the form IMG_<yyyyMMdd_HHmmss>.jpg, using the default locale.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File mediaFile =
                    new File(file.getPath() + File.separator +
                            "IMG_" + timeStamp + ".jpg");

            Uri fileUri = Uri.fromFile(mediaFile);
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, fileUri);
            // The path is recorded before the camera starts, so onActivityResult, or an instance
            // recreated through onSaveInstanceState, can find the file.
            mImagePath = mediaFile.getAbsolutePath();
            // start the image capture Intent
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
