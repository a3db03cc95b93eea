/*
 * Binds each attachment of a received mail to a list row: name, size and download-icon resource
 * come from the map list, while the file path and name come from the AttachEntity list at the same
 * index. Tapping the download image offers to save a copy of an already-downloaded file into a
 * folder picked under external storage. When the file is absent, a POP3 account gets a toast and
 * any other account starts MailAttachmentDownloadActivity for result. Tapping the icon or text
 * opens the local file with an intent from FileOpenSelect and falls back to the same download
 * path. The two lists must stay index-aligned, and the context must be a MailReceiveDetailActivity
 * because the listeners cast it.
 */
package com.evrerel.ercs.mail.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.FileOpenSelect;
import com.evrerel.ercs.mail.IconHelper;
import com.evrerel.ercs.mail.activity.MailAttachmentDownloadActivity;
import com.evrerel.ercs.mail.activity.MailReceiveDetailActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.view.OpenFoldDialog;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class AttachListViewAdapter extends BaseAdapter{
	private Context mcontext;
	private LayoutInflater mInflater;
	/**
	 * Each row map is read under the keys "name", "size" and "down"; the row count comes from this
	 * list, so detailAtts must be at least as long.
	 */
	private List<Map<String, Object>> listItems = null;
	private List<AttachEntity> detailAtts = null;
	private IconHelper iconHelper;
	/**
	 * The 30dp icon size is converted to pixels once in the constructor and reused for every row.
	 */
	private int iconSize = 0;
    private MailConfigDO mailConfig;
    private String mailId;
	
	public AttachListViewAdapter(MailConfigDO mailConfig, List<Map<String, Object>> listItems, Context c, List<AttachEntity> detailAtts, String mailId) {
		this.listItems = listItems;
		mcontext = c;
		mInflater = LayoutInflater.from(mcontext);
		this.detailAtts = detailAtts;
		this.iconHelper = new IconHelper(c);
		this.iconSize = CommonUtil.dip2px(c, 30);
        this.mailConfig = mailConfig;
        this.mailId = mailId;
	}
	

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		MyListener lis=new MyListener(position);
		// A fresh row is inflated on every call and convertView is never reused, so each row
		// always gets new listeners bound to its own position.
		convertView = mInflater.inflate(R.layout.mail_receive_detail_list_view, null);
		holder.title = (TextView) convertView.findViewById(R.id.mail_receive_detail_list_attach_name);
		holder.size = (TextView) convertView.findViewById(R.id.mail_receive_detail_list_attach_size);
		holder.icon = (ImageView) convertView.findViewById(R.id.mail_receive_detail_list_img);
		holder.download = (ImageView) convertView.findViewById(R.id.mail_receive_detail_list_download);
		holder.textLayout = (LinearLayout) convertView.findViewById(R.id.mail_receive_detail_attach_text_lay);
        
		convertView.setTag(holder);
		holder.title.setText((String) this.listItems.get(position).get("name"));
		holder.size.setText((String) this.listItems.get(position).get("size"));
		iconHelper.displayFileIcon(holder.icon, this.detailAtts.get(position).getLocalPath(), this.iconSize);
		// The "down" value is a drawable resource id; String.valueOf then parseInt accepts either
		// an Integer or a numeric String, and anything else throws NumberFormatException.
		holder.download.setImageResource(Integer.parseInt(String.valueOf(this.listItems.get(position).get("down"))));
		holder.download.setOnClickListener(lis);
		holder.icon.setOnClickListener(new FileOpenOnClickListener(position));
		holder.textLayout.setOnClickListener(new FileOpenOnClickListener(position));
		return convertView;
	}

	public final class ViewHolder {
		public TextView title;
		public TextView size;
		public ImageView icon;
		public ImageView download;
        public LinearLayout textLayout;
	}

	public Drawable convertBitmap2Drawable(Bitmap bitmap) {
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		Drawable d = (Drawable) bd;
		return d;
	}
	
	class MyListener implements  View.OnClickListener {
		int mPosition;
		public MyListener(int inPosition){
			mPosition=inPosition;
		}
		
		/**
		 * Whether the local file exists decides between saving a copy and downloading it.
		 */
		public void onClick(View v) {
			String oldFile = detailAtts.get(this.mPosition).getLocalPath();//内容在本地的位置
			File fileTmp = new File(oldFile);
	    	if(fileTmp.exists()) {
	    		//本地已经存在
	    		showFoldChooser(this.mPosition);
	    	} else {
	    		//本地不存在，
	    		if(mailConfig.isPop3()) {
	    			Toast.makeText(mcontext, "文件不存在", Toast.LENGTH_SHORT).show();
	    		} else {
	    			//imap下载
    				Intent intent = new Intent(mcontext, MailAttachmentDownloadActivity.class);
    				// The extras carry the account uuid, attachment name, row position and mail id
    				// so the download screen can find the attachment; the request code is 0.
    				intent.putExtra("uuid", mailConfig.getUuid());
    				intent.putExtra("file_name", detailAtts.get(this.mPosition).getName());
    				intent.putExtra("file_index", this.mPosition);
    				intent.putExtra("mail_id", mailId);
    				((MailReceiveDetailActivity)mcontext).startActivityForResult(intent, 0);
	    		}
	    	}
		}
	}
	
    class FileOpenOnClickListener implements  View.OnClickListener {
        int mPosition;
        public FileOpenOnClickListener(int inPosition){
            mPosition=inPosition;
        }

        public void onClick(View v) {
            String fileName = detailAtts.get(this.mPosition).getLocalPath();
            File file = new File(fileName);
            // A missing file is handled the same way as a download-button tap, and the return
            // keeps the open step from running.
            if (!file.exists()) {
            	if(mailConfig.isPop3()) {
	    			Toast.makeText(mcontext, "文件不存在", Toast.LENGTH_SHORT).show();
	    		} else {
	    			//imap下载
    				Intent intent = new Intent(mcontext, MailAttachmentDownloadActivity.class);
    				intent.putExtra("uuid", mailConfig.getUuid());
    				intent.putExtra("file_name", detailAtts.get(this.mPosition).getName());
    				intent.putExtra("file_index", this.mPosition);
    				intent.putExtra("mail_id", mailId);
    				((MailReceiveDetailActivity)mcontext).startActivityForResult(intent, 0);
	    		}
            	return;
            }

            // A null intent from FileOpenSelect is reported to the user as a missing file.
            Intent intent = FileOpenSelect.openFile(mcontext, fileName);

            if (null == intent) {
                Toast.makeText(mcontext, "文件不存在", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    mcontext.startActivity(intent);
                } catch (Exception e) {
                	MyLogger.getLogger(AttachListViewAdapter.class.getName()).e("", e);
                    Toast.makeText(mcontext, "未检测到打开该文件的应用", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
	
	
	/**
	 * Copies in 1 KB chunks and overwrites any existing target. A missing source, or a target that
	 * is the source itself, does nothing. Errors are logged and a partly written target is removed,
	 * so callers learn the outcome by checking the target file.
	 */
	public void copyFile(String oldPath, String newPath){
		// The streams are declared outside the try so the catch and finally blocks can close them.
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
					// Canonical paths match the same file reached two ways, such as "/a/./b" and
					// "/a/b"; opening an output stream on the source would truncate it before it
					// is read.
					if (oldfile.getCanonicalPath().equals(new File(newPath).getCanonicalPath())) {
						return;
					}
					inStream = new FileInputStream(oldPath); //读入原文件
					fs = new FileOutputStream(newPath);
					byte[] buffer = new byte[1024];
					while ( (byteread = inStream.read(buffer)) != -1) {
							fs.write(buffer, 0, byteread);
					}
					inStream.close();
					fs.close();
				}
			} catch 
		(Exception e) 
		{
        	MyLogger.getLogger(AttachListViewAdapter.class.getName()).e("", e);
        	// A non-null fs means the target was already opened and may be partly written, so it
        	// is closed before the file is deleted.
        	if (fs != null) {
        		closeQuietly(fs);
        		new File(newPath).delete();
        	}
				} finally {
			closeQuietly(inStream);
			closeQuietly(fs);
		}

	}

	/**
	 * A null argument is ignored, and an IOException is logged instead of thrown, so cleanup
	 * cannot mask the original outcome.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			MyLogger.getLogger(AttachListViewAdapter.class.getName()).e("", e);
		}
	}


	
	private void showFoldChooser(int position) {
		View dlgView = ((MailReceiveDetailActivity)mcontext).getLayoutInflater().inflate(R.layout.mail_fold_dialog, null);
		// The success dialog is built up front and shown only from the callback after a copy that
		// produced a non-empty file.
		final AlertDialog resultDialog = new AlertDialog.Builder(mcontext).setTitle("提示").setMessage("保存成功").setPositiveButton("确定", null).create();
		OpenFoldDialog.GetDialogCallback callback = new OpenFoldDialog.GetDialogCallback(){
	
			public void doPathDir( String path ){
				//把内容复制到弹出框里面的文件位置上。
				String oldFile = detailAtts.get(position).getLocalPath();//内容在本地的位置
				String fileName = detailAtts.get(position).getName();
				// For example, path "/sdcard/Download" and name "a.pdf" give
				// "/sdcard/Download/a.pdf".
				String newFile = path + "/" + fileName;
				// Names such as "../x" whose canonical target falls outside the chosen folder are
				// rejected silently, with no copy and no message.
				if (!isInsideFolder(new File(path), new File(newFile))) {
					return;
				}
				copyFile(oldFile, newFile);
				File fileTmp = new File(newFile);
				// copyFile reports nothing, so success is judged from the target alone; a
				// zero-length attachment copies but shows no dialog.
				if(fileTmp.exists()){
					if(fileTmp.length() > 0){
						resultDialog.show();	
					}
				}
			}
		};
		// The folder picker starts at the external storage root, or at "/" when none is mounted.
		OpenFoldDialog openfoldDialog = new OpenFoldDialog(mcontext, dlgView, callback, getSDPath());
		openfoldDialog.createDialog("请选择保存的文件夹", false);
	}

	/**
	 * The separator is appended so that "/sdcard/Down" does not match "/sdcard/Download/x"; the
	 * folder itself does not count as inside, and any IOException yields false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			MyLogger.getLogger(AttachListViewAdapter.class.getName()).e("", e);
			return false;
		}
	}
	
	
    /**
     * The external storage directory is returned only when its state is MEDIA_MOUNTED; otherwise
     * "/" is returned.
     */
    public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); //判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();//获取根目录
		}
		
		if(sdDir == null) {
			return "/";
		}
		return sdDir.toString();
  }
	
}
