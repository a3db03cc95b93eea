/*
 * Shows the signed-in user's own profile from the ProfileDO singleton, lets the user replace the
 * avatar, and starts logout. The avatar path runs through three activity results: a list dialog
 * launches the photo picker or the camera, that result is passed to ProfileCaptureActivity, and
 * its output is downscaled if large, saved and posted by UploadPicTask. On success the task clears
 * cached portrait files, stores the new avatar URL in ProfileDO and the contact records, and
 * redraws the photo. The photo view and the upload dialog are static fields, and originLink is
 * shared between the upload task and head_zoomOut.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.activity.MailAttachmentChoosePhotoActivity;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.PanoDiskCache;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.evrerel.ercs.smack.ReconnectionManager;
import com.evrerel.ercs.util.StringUtils;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class ProfileActivity extends Activity{
	private MyLogger logger = MyLogger.getLogger("ProfileActivity");
	/**
	 * Reassigned by every onCreate, so UploadPicTask redraws into the view of the most recently
	 * created instance.
	 */
	private static ImageView mProfilePhotoIV = null;
	private View mProfileQRCardView = null;
	private TextView mProfileNameTV = null;
	private TextView mProfileDutyTV= null;
	private TextView mProfileDepartmentTV = null;
	private TextView mProfileEmailTV = null;
	private TextView mProfileShortNumTV = null;
	private TextView mProfileMobilePhoneTV = null;
	private TextView mProfileCompany = null;

	/**
	 * Refreshed from ProfileDO.getInstance() on every updateView; UploadPicTask reads its
	 * avatarUrl and name.
	 */
	private ProfileDO myProfile;
	/**
	 * The three dialogs below are dismissed in onDestroy if they are still showing.
	 */
	private Dialog chooseImageDialog = null;
	private Dialog logoutConfirmDialog = null;
	private Dialog logoutDialog = null;

	/**
	 * Null until the first successful upload or the first zoom. head_zoomOut rewrites it in place,
	 * so later calls start from the already rewritten value.
	 */
	private String originLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Views are only wired here; their content is filled in updateView from onResume, so the
		// screen refreshes whenever it returns to the foreground.
		mProfilePhotoIV = (ImageView) findViewById(R.id.profile_photo);
		mProfileQRCardView = findViewById(R.id.profile_qr_code_card);
		mProfileQRCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "二维码生成方案待定", Toast.LENGTH_SHORT).show();
			}
		});
        mProfileCompany = (TextView) findViewById(R.id.profile_company);
		mProfileNameTV = (TextView) findViewById(R.id.profile_name);
		mProfileDutyTV = (TextView) findViewById(R.id.profile_duty);
		mProfileDepartmentTV = (TextView) findViewById(R.id.profile_department);
		mProfileEmailTV = (TextView) findViewById(R.id.profile_email);
		mProfileShortNumTV = (TextView) findViewById(R.id.profile_short_num);
		mProfileMobilePhoneTV = (TextView) findViewById(R.id.profile_mobile_phone);

		findViewById(R.id.title_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileActivity.this.finish();
			}
		});

		findViewById(R.id.profile_photo_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseImageDialog();
			}
		});

		// The arrow opens the same chooser as the photo row.
		findViewById(R.id.profile_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseImageDialog();
			}
		});

		findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutConfirmDialog();
			}
		});


	}


	/**
	 * The confirm dialog is built once and reused. Its logout button shows a loading dialog, stops
	 * IM reconnection, clears the contacts "updated from server" flag and broadcasts
	 * RESPONSE_TO_LOGOUT; no logout call is made in this class itself.
	 */
	private void showLogoutConfirmDialog(){
		if(logoutConfirmDialog == null) {
			logoutConfirmDialog = DialogFactory.getConfirmDialog(ProfileActivity.this, -1,
					R.string.logout_tip, R.string.cancel, R.string.logout,null, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					logger.d("SettingActivity MtcCli.Mtc_CliLogout OK");
					showLogoutDialog();

					// 取消 IM 重连
					ReconnectionManager.stopReconnection();

					ContactsUtil.getInstance(ProfileActivity.this).setHasUpdateFromServer(false);
					Intent broadcastIntent = new Intent("broadcast_response");
					broadcastIntent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
					sendBroadcast(broadcastIntent);
				}
			});
		}


		// The guard keeps a second tap from showing the same dialog twice.
		if(!logoutConfirmDialog.isShowing()) {
			logoutConfirmDialog.show();
		}
	}

	private void showLogoutDialog(){
		// A new loading dialog is built on every call and replaces the field, so onDestroy only
		// dismisses the latest one.
		logoutDialog = DialogFactory.getLoadingDialog(ProfileActivity.this, getString(R.string.hint_logouting), false, null);
		if(!logoutDialog.isShowing()) {
			logoutDialog.show();
		}
	}

	private void hideDialog(Dialog dialog) {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
		UEProbAgent.onResume(this);
        YouMeng.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideDialog(logoutConfirmDialog);
		hideDialog(logoutDialog);

		hideDialog(chooseImageDialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * With exactly one department, its name and the first duty are shown. With several, the duty
	 * row is hidden, the label is changed and tapping the row opens DutyAndDepartmentActivity. A
	 * null or empty array clears the department text.
	 */
	private void updateView() {
		myProfile = ProfileDO.getInstance();

		ContactInfo.getAvatarBitmap(mProfilePhotoIV,myProfile.avatarUrl,myProfile.name);
		mProfileNameTV.setText(myProfile.name);

        //一个部门：显示部门名及第一个职位
        //有多个部门：隐藏职位，点击部门则打开部门及职位列表
        if(myProfile.departmentName!=null && myProfile.departmentName.length==1){
            mProfileDepartmentTV.setText(myProfile.departmentName[0]);
            if(myProfile.duty != null && myProfile.duty[0] != null  ) {
                mProfileDutyTV.setText(myProfile.duty[0]);
            }else{
                mProfileDutyTV.setText("");
            }
        }else if (myProfile.departmentName!=null && myProfile.departmentName.length>1){
            findViewById(R.id.rl_duty).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.tv_department)).setText("部门及职位");
            // Runs on each resume, replacing the listener set on the previous pass.
            findViewById(R.id.rl_department).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ProfileActivity.this, DutyAndDepartmentActivity.class));
                }
            });
        } else {
            mProfileDepartmentTV.setText("");
        }
        mProfileEmailTV.setText(myProfile.email);
        mProfileShortNumTV.setText(myProfile.shortNum);
        mProfileMobilePhoneTV.setText(myProfile.mobilePhone);
        mProfileCompany.setText(myProfile.companyName);

	}

	protected void getImage() {

		// The "from" extra tells the picker it was opened from this screen; onActivityResult reads
		// its "path_list" result.
		Intent choosePic = new Intent(this, MailAttachmentChoosePhotoActivity.class);
		choosePic.putExtra("from",MailAttachmentChoosePhotoActivity.FROM_MORE_CONFIG);
		startActivityForResult(choosePic, REQUEST_CODE_PICK_IMAGE);
	}

	protected void getImageFromAlbum() {
		Intent choosePic = new Intent(this,MailAttachmentChoosePhotoActivity.class);
		choosePic.putExtra("from",MailAttachmentChoosePhotoActivity.FROM_MORE_CONFIG);
		choosePic.setType("image/*");
		startActivityForResult(choosePic,REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * The camera writes to avstar000.jpg under MTC_DATA_PATH, the same path onActivityResult reads
	 * for REQUEST_CODE_CAPTURE_CAMERA. Without mounted external storage only a toast is shown and
	 * no request is started.
	 */
	protected void getImageFromCamera() {
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			File f = new File(RCSApp.MTC_DATA_PATH + "/avstar000.jpg");
			Uri u = Uri.fromFile(f);
			getImageByCamera.putExtra("orientation", 0);
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);
			startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMERA);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens InfoHead with the full-size avatar URL and the displayed name. The middle-size URL is
	 * rewritten: "a/middle/b_middle.jpg" becomes "a/original/real/b_middle.jpg", then
	 * "a/original/real/b.jpg". A null or empty link is passed on unchanged.
	 */
	public void head_zoomOut(View v) {

		Intent intent = new Intent();
		if (originLink==null){
			originLink=ProfileDO.getInstance().avatarUrl;
		}
		if (originLink!=null&&!originLink.equals("")){
			originLink=originLink.replace("middle/","original/real/");
			originLink=originLink.replace("_middle","");
		}
		intent.putExtra("photoUrl",originLink);
		intent.putExtra("name", mProfileNameTV.getText());
		intent.setClass(this, InfoHead.class);
		startActivity(intent);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled picks and captures fall through to super without starting anything.
		if(resultCode == RESULT_OK) {
			Intent i = new Intent(this, ProfileCaptureActivity.class);
			switch(requestCode) {
				case REQUEST_CODE_PICK_IMAGE:
					ArrayList<String> path = data.getStringArrayListExtra("path_list");
					// Only the first selected path is used.
					i.putExtra("file", path.get(0));
					startActivityForResult(i, REQUEST_CODE_CAPTURE_PIC);
					break;
				case REQUEST_CODE_CAPTURE_CAMERA:
					String tmp = RCSApp.MTC_DATA_PATH + "/avstar000.jpg";
					i.putExtra("file", tmp);
					startActivityForResult(i, REQUEST_CODE_CAPTURE_PIC);
					break;
				case REQUEST_CODE_CAPTURE_PIC:
					String clipPath =  data.getStringExtra("bitmap");
					Bitmap bitmap = BitmapFactory.decodeFile(clipPath);
					// The limit applies to the decoded bitmap's byte count, not to the file size.
					// A 1920x1080 ARGB_8888 bitmap is 1920*1080*4 = 8,294,400 bytes, above
					// 2,097,152, so it is scaled.
					if(bitmap.getByteCount() > MAX_AVATAR_SIZE) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int scaleBit = 480;
						// Rounded-up division picks the larger of the width and height ratios to 480.
						// For 1920x1080, scale = 4 and the height ratio is 3, so 4 is kept and the
						// result is 480x270. For 1080x1920 the height ratio 4 wins and the result
						// is 270x480.
						int scale = (width + scaleBit - 1) / scaleBit;
						// 取宽、高缩放比例中较大者
						if((width > scaleBit || height > scaleBit) && scale <= (height + scaleBit - 1) / scaleBit) {
							scale = (height + scaleBit - 1) / scaleBit;
						}
						// A scale of 0 is never used as a divisor.
						if(scale > 0) {
							bitmap = ImageUtil.zoomBitmap(bitmap, width / scale, height / scale);
						}
					}
					// Saved under a different name from the camera's avstar000.jpg, and this saved
					// file is the one posted.
					tmp = RCSApp.MTC_DATA_PATH + "/avstar.jpg";
					ImageUtil.saveMyBitmap(tmp, bitmap);
					uploadingDialog = DialogFactory.getLoadingDialog(this,
							getString(R.string.hint_uploading_avst),
							false,null);
					// The dialog cannot be cancelled, so the user stays on this screen until
					// UploadPicTask dismisses it.
					uploadingDialog.setCanceledOnTouchOutside(false);
					uploadingDialog.setCancelable(false);
					uploadingDialog.show();
					UploadPicTask uploadPicTask = new UploadPicTask();
					uploadPicTask.addFileValuePair(tmp);
					// THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead
					// of queuing behind them on the default serial executor.
					uploadPicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							URLHandler.getRequest("updateavatar"));
					break;
				default:
			}
		}


		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * The three request codes must stay distinct, since onActivityResult tells the stages apart
	 * only by these values.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 1;
	public static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
	public static final int REQUEST_CODE_CAPTURE_PIC = 3;
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes of decoded pixel data.
	 */
	private final int MAX_AVATAR_SIZE = 2 * 1024 * 1024;
	private void showChooseImageDialog() {
		// A new dialog is built on every call. Item 0 opens the picker and item 1 opens the
		// camera, and the dialog is hidden after either one starts.
		chooseImageDialog = DialogFactory.getListDialog(this, getResources().getString(R.string.getphoto),
				new String[]{"从相册选取","拍照"},
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						switch (position){
							case 0:
								getImage();
								hideDialog(chooseImageDialog);
								break;
							case 1:
								getImageFromCamera();
								hideDialog(chooseImageDialog);
								break;
						}
					}
				});
		chooseImageDialog.show();
	}


	/**
	 * Shown by onActivityResult and dismissed only by UploadPicTask.onPostExecute.
	 */
	private static Dialog uploadingDialog = null;
	/**
	 * Posts the saved avatar file and handles the reply on the UI thread. A non-200 code, a status
	 * other than "1", or an exception each end with the dialog dismissed; only the success path
	 * changes any profile or contact state.
	 */
	private class UploadPicTask extends HttpPostTask {
		@Override
		protected void onPostExecute(String result) {
			if(getResponseCode() == HttpStatus.SC_OK) {
				try {
					JSONObject responseJson = new JSONObject(result);
					String status = responseJson.getString("status");
					if (uploadingDialog != null && uploadingDialog.isShowing()) {
						uploadingDialog.dismiss();
					}
					if ("1".equalsIgnoreCase(status)) {

						// Deletes the disk-cache file for every key of mPortraitCountMap, so
						// cached portraits are not reused after the avatar changes.
						Set<String> set = MessageService.mPortraitCountMap.keySet();
						Iterator<String> iter = set.iterator();
						while (iter.hasNext()) {
							String key = iter.next();
							PanoDiskCache.getInstance().removeFile(RCSApp.MTC_CACHE_PATH + "/" + key + ".cache");
						}
						Toast.makeText(RCSApp.getInstance().getApplicationContext(),
								R.string.hint_uploading_succeed, Toast.LENGTH_SHORT).show();
						JSONObject data = responseJson.getJSONObject("data");
						String middleLink = CommonUtil.getJsonStringValue("middle_link", "", data);
						// If the response lacks original_link, the current avatarUrl is kept as
						// the zoom target.
						originLink=CommonUtil.getJsonStringValue("original_link",myProfile.avatarUrl,data);

						// The profile and the contact stored under the user's uid are updated only
						// when the server returned a non-empty middle link.
						if (middleLink != null && !middleLink.equals("")) {
							ProfileDO.getInstance().avatarUrl = middleLink;
							ContactsUtil.getInstance(RCSApp.getInstance()).updateContactAvatarUrlByPhone(ProfileDO.getInstance().uid, ProfileDO.getInstance().avatarUrl);
						}
						ContactInfo.getAvatarBitmap(mProfilePhotoIV, myProfile.avatarUrl, myProfile.name);
						String imAcct = ProfileDO.getInstance().imacct;
						imAcct = StringUtils.removeAppKey(imAcct);
						// The app key is stripped from the IM account before the lookup. The
						// in-memory contact's imag is set to middleLink even when that is empty.
						ContactInfo contactInfo = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByImacct(imAcct);
						if(contactInfo != null) {
							contactInfo.imag = middleLink;
						}

						// Every contact extra matching the user's formatted mobile number also
						// gets the new link.
						List<ContactInfo> contactInfoList = ContactsUtil.getInstance(RCSApp.getInstance()).
								getContactExtraByPhone(CommonUtil.formatPhoneNum(ProfileDO.getInstance().mobilePhone));
						for(int i=0;contactInfoList!=null&&i<contactInfoList.size();i++) {
							ContactInfo myInfo = contactInfoList.get(i);
							if(myInfo!=null) {
								myInfo.imag = middleLink;
							}
						}

					} else {
						if (uploadingDialog != null && uploadingDialog.isShowing()) {
							uploadingDialog.dismiss();
						}
						Toast.makeText(RCSApp.getInstance().getApplicationContext(),
								R.string.hint_uploading_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
					// The failure toast here is shown only if the dialog was still showing, unlike
					// the two other failure paths.
					if (uploadingDialog != null && uploadingDialog.isShowing()) {
						uploadingDialog.dismiss();
						Toast.makeText(RCSApp.getInstance().getApplicationContext(),
								R.string.hint_uploading_failed, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Any HTTP code other than 200 counts as a failed upload.
				if (uploadingDialog != null && uploadingDialog.isShowing()) {
					uploadingDialog.dismiss();
				}
				Toast.makeText(RCSApp.getInstance().getApplicationContext(),
						R.string.hint_uploading_failed, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
