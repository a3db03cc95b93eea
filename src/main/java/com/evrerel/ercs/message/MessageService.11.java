package com.evrerel.ercs.message;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Message;

public class MessageService implements ConnectionListener{
	private MyLogger logger = MyLogger.getLogger("MessageService");
	private Context mContext = RCSApp.getInstance();
	private WorkHandler mWorkHandler;
	/**
	 * Static, so it is shared by every MessageService instance. Entries are keyed by message row
	 * id and removed in onPostExecute on the UI thread.
	 */
	public static HashMap<Integer,MyFileDownLoadAsyncTask> mTaskDownMap = new HashMap<Integer,MyFileDownLoadAsyncTask>();
	
	
	/**
	 * Streams a file to localFilePath and writes the outcome back to the message row whose _id
	 * equals id. Clearing isRunning aborts the copy, and the task then reports false.
	 */
	public class MyFileDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {
		private String urlSite;
		private String localFilePath;
		private FileTransferListener fileTransferListener;
		private int id ;
		public boolean isRunning = true;

		public MyFileDownLoadAsyncTask(int id,String url, String filePath, FileTransferListener fileTransferListener) {
			this.urlSite = url;
			this.id = id;
			this.localFilePath = filePath;
			this.fileTransferListener = fileTransferListener;
		}

		
		@Override
    	protected void onPreExecute() {
			
    	}
		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean isSucess = false;
			// Checked once before connecting and again between chunks, so cancelling takes effect
			// within one 1024-byte read.
			if(!isRunning){
				return isSucess;
			}
			try {
				URL url = new URL(urlSite);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				InputStream is = urlConn.getInputStream();
				int size = urlConn.getContentLength();
				FileOutputStream out = null;
				if (is != null) {
					File file = new File(localFilePath);
					out = new FileOutputStream(file);
					byte[] b = new byte[1024];
					int ch = 0, readNum = 0;
					while((ch = is.read(b)) != -1){
						// stop copying once the task has been cancelled
						if(!isRunning){
							break;
						}
						// read may return fewer than 1024 bytes, so only the first ch bytes of the
						// buffer are written.
						out.write(b, 0, ch);
						readNum += ch;
						Log.i("ImageDownLoadAsyncTask", "总字节数：" + size + " 已下载字节数：" + readNum);
						publishProgress(readNum, size);
					}
					// A loop that ended through the isRunning break counts as failure even though
					// part of the file was written.
					if(isRunning){
						isSucess = true;
					}else{
						isSucess = false;
					}
				}
				out.flush();
				if (out != null) {
					out.close();
				}
				if (is != null) {
					is.close();
				}
				if(urlConn!=null)urlConn.disconnect();
			} catch (Exception e) {
				MyLogger.getLogger("all").e("", e);
			}
			return isSucess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (fileTransferListener != null) {
				// Divides in float, so partial progress does not truncate to 0. For example, 512
				// of 2048 bytes gives 25.
				fileTransferListener.onFileTransferProgress((int) ((float) progress[0] / (float) progress[1] * 100), progress[0], progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Removing the entry first means a later lookup by this id finds no running task,
			// whatever the result.
			mTaskDownMap.remove(id);
			if (fileTransferListener != null) {
				fileTransferListener.onFileTransferCompleted(result,urlSite);
			}
			ContentValues values = new ContentValues();
			// Success stores status 5 and the local path in _content. Failure stores only status 6
			// and leaves _content unchanged.
			if(result){
				values.put("_status", 5);
				values.put("_content", localFilePath);
			}else{
				values.put("_status", 6);
			}
			mContext.getContentResolver().update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, id), values,null, null);
		}

		
	}
	
	/**
	 * Same copy loop as MyFileDownLoadAsyncTask, but with no cancel flag and no database update.
	 * It reports only to the listener.
	 */
	class ImageDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {
		private String urlSite;
		private String address ;
		private String localFilePath;
		private ImageBrowserActivity.MyFetchFileListener fileTransferListener;
		private Activity activity;
	

		public ImageDownLoadAsyncTask(Activity activity,String address,String url, String filePath, ImageBrowserActivity.MyFetchFileListener fileTransferListener) {
			this.urlSite = url;
			this.address = address ;
			this.activity = activity ;
			this.localFilePath = filePath;
			this.fileTransferListener = fileTransferListener;
		}

		
		@Override
    	protected void onPreExecute() {
    	}
		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean isSucess = false;
			try {
				URL url = new URL(urlSite);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				InputStream is = urlConn.getInputStream();
				int size = urlConn.getContentLength();
				FileOutputStream out = null;
				if (is != null) {
					File file = new File(localFilePath);
					out = new FileOutputStream(file);
					byte[] b = new byte[1024];
					int ch = 0, readNum = 0;
					while((ch = is.read(b)) != -1){
						out.write(b, 0, ch);
						readNum += ch;
						Log.i("ImageDownLoadAsyncTask", "总字节数：" + size + " 已下载字节数：" + readNum);
						publishProgress(readNum, size);
					}
					isSucess = true;
				}
				out.flush();
				if (out != null) {
					out.close();
				}
				if (is != null) {
					is.close();
				}
				if(urlConn!=null)urlConn.disconnect();
			} catch (Exception e) {
				MyLogger.getLogger("all").e("", e);
			}
			return isSucess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (fileTransferListener != null) {
				fileTransferListener.onFileTransferProgress((int) ((float) progress[0] / (float) progress[1] * 100), progress[0], progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (fileTransferListener != null) {
				fileTransferListener.onFileTransferCompleted(result,urlSite);
			}
		}

	}
	class FileDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {
		private String url;
		private String originalUrl;
		private String contact;
		private String fileName;
		private String contribution_id;
		private String localFilePath;
		private String packetId;
		private int content_type = -1;
		private int conversationType;
		private boolean isAfter;
		private long time;
		public FileDownLoadAsyncTask(int conversationType ,String url, String originalUrl ,String fileName, String contact, 
				String contribution_id, String packetId,int content_type,boolean isAfter,long time) {
			this.conversationType = conversationType ;
			this.url = url;
			this.originalUrl = originalUrl;
			this.fileName = fileName ;
			this.contact = contact;
			this.contribution_id = contribution_id ;
			this.packetId = packetId;
			this.content_type = content_type;
			this.isAfter = isAfter;
			this.time = time;
		}
		@Override
    	protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so localFilePath is always
			// set by the time the path check reads it. Only content_type 1 gets the ".eq" suffix.
			if(content_type == 1){
			    localFilePath = new String(RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH+"/"+fileName+".eq");
			}else{
			    localFilePath = new String(RCSApp.MTC_DOWNLOAD_PATH+"/"+fileName);
			}
    	}
		/**
		 * Resolves both paths to canonical form, so ".." segments and symlinks cannot place a
		 * target outside baseDir. The separator is appended before the prefix test: with base
		 * "/sdcard/dl", the target "/sdcard/dl2/x" fails because it does not start with
		 * "/sdcard/dl/". If either path cannot be resolved, this returns false and the download is
		 * refused.
		 */
		private boolean isInsideDir(String baseDir, String path) {
			try {
				String base = new File(baseDir).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean isSucess = false;
			// This must pick the same directory that onPreExecute used for localFilePath, or every
			// download fails this check. The check runs before any network work.
			String baseDir = content_type == 1 ? RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH : RCSApp.MTC_DOWNLOAD_PATH;
			if(!isInsideDir(baseDir, localFilePath)){
				return false;
			}
			HttpClient httpClient = new DefaultHttpClient();  
	        httpClient.getParams().setParameter("http.protocol.version",HttpVersion.HTTP_1_1);  
			logger.e("start to download:   " + url);
			if(url == null){
				return false;
			}
            HttpGet httpget = new HttpGet(url);  
            try {  
                HttpResponse httpResponse = httpClient.execute(httpget);
                // Only status 200 writes a file. Any other status leaves isSucess false, so
                // onPostExecute sends nothing.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {  
                    HttpEntity httpEntity = httpResponse.getEntity();  
                    InputStream inputStream = httpEntity.getContent();
                    FileOutputStream outputStream = null;
                    if(inputStream != null){
	                    File dir = new File(RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH);
	                    if(!dir.exists()){
		                    dir.mkdirs();
	                    }
                    	File file = new File(localFilePath);
                    	outputStream = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int readNum = 0;
                        while((readNum = inputStream.read(b)) != -1){
                        	outputStream.write(b, 0, readNum);
                        }
                        isSucess = true;
                    }
                    outputStream.flush();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                    	inputStream.close();
                    }
                }
            } catch (ClientProtocolException e) {
           	 MyLogger.getLogger("all").e("", e);  
            } catch (ConnectTimeoutException e){
            	MyLogger.getLogger("all").e("", e);
            } catch (Exception  e) {  
            	MyLogger.getLogger("all").e("", e);  
            } finally {  
                // Runs on success and on every exception. Each task creates its own client, so
                // shutting its connection manager down affects no other download.
                if(httpClient!=null&&httpClient.getConnectionManager()!=null){  
                	httpClient.getConnectionManager().shutdown();  
                }  
            } 
			
			return isSucess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Posts to the work handler only when the file was written. conversationType 0 uses the
		 * contact as address with a null contribution_id. Type 1 uses contribution_id as address
		 * with isgroup true. Any other type sends nothing.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				if(conversationType == 0){
					Bundle bundle = new Bundle();
					bundle.putString("contribution_id", null);
					bundle.putString("contact",contact);
					bundle.putString("packetId", packetId);
					bundle.putBoolean("isgroup", false);
					bundle.putInt("content_type", content_type);
					bundle.putString("address", contact);
					bundle.putString("content", localFilePath);
					bundle.putBoolean("isAfter", isAfter);
					// trsfId carries originalUrl only for content_type 1. Every other content type
					// gets null.
					bundle.putString("trsfId", content_type == 1?originalUrl:null);
					bundle.putLong("time", time);
					
					android.os.Message msg = mWorkHandler.obtainMessage();
					msg.what = 205;
					msg.obj = bundle;
					msg.sendToTarget();
				}else if(conversationType == 1){
					Bundle bundle = new Bundle();
					bundle.putString("contribution_id", contribution_id);
					bundle.putString("contact", contact);
					bundle.putString("packetId", packetId);
					bundle.putBoolean("isgroup", true);
					bundle.putInt("content_type", content_type);
					bundle.putBoolean("isAfter", isAfter);
					bundle.putString("address", contribution_id);
					bundle.putString("content", localFilePath);
					bundle.putString("trsfId", content_type == 1?originalUrl:null);
					bundle.putLong("time", time);


					android.os.Message msg = mWorkHandler.obtainMessage();
					msg.what = 205;
					msg.obj = bundle;
					msg.sendToTarget();
				}
			}
		}
	}

	private class MyMessageRunnable  implements Runnable {
		private List<Message> msgList;
		private int type;

		public MyMessageRunnable(List<Message> msgList,int type){
			this.msgList = msgList;
			this.type = type;
		}

		@Override
		public void run() {
			// Type 1 inserts a batch of messages and type 2 inserts group messages. Any other type
			// does nothing.
			switch(this.type){
				case 1 :
					doInsertMultiMessage(msgList);
					break;
				case 2 :
					doInsertGroupMessage(msgList);
					break;
			}
		}

	}
	public interface AddUsersListener {
		void onAddUsersSuccess(String contriId);

		void onAddUsersFailed(
				int reason
		);
	}
	
	public static class QuitGroupInfo {
		public String mContributionId;
		public String mGroupName;
		public String mTele;
		public QuitGroupListener mQuitListener;
	}
	public interface QuitGroupListener {
		void onGroupQuit(boolean isQuit);
		void onRenameSubject(QuitGroupInfo groupInfo,boolean isSuccess);
		void onKickGroup(QuitGroupInfo groupInfo ,boolean isKick);
	}
	private class CreateGroupInfo {
		public String mSubject;
		public CreateGroupListener mCreateListener;
		public String[] mAddressArray;
	}
	public interface CreateGroupListener {
		/**
		 * Zero means no failure reason. The negative values are the failure reasons passed to
		 * onGroupCreateFailed.
		 */
		static final int REASON_NON = 0;
		static final int REASON_SESS_ESATB_FAIL = -1;
		static final int REASON_SESS_CANCEL = -2;

		void onGroupCreateSuccess(int resultCode,String contriId);

		void onGroupCreateFailed(int reason);
	}
	public interface FileTransferListener extends Serializable{
		void onFileTransferProgress(int process, int readNum, int total);

		void onFileTransferCompleted(boolean result,String url);
	}

}
