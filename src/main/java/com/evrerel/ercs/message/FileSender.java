/*
 * Uploads chat attachments over HTTP, then announces them as XMPP messages that carry the returned
 * links, for one-to-one chats and group rooms. preSendFile records a pending row in the message
 * provider first. sendFile and sendGroupFile queue work and, once the shared send counter reaches
 * zero, hand each item to a background handler thread that starts one FileUploadAsyncTask per
 * file. The upload's JSON reply feeds onSendFileMsgExtention, which builds the stanza and posts a
 * MessageSendRunable to the same thread. Success or failure returns through the handler to the
 * transfer listener and the row's status, matched by the message URI string used as the stream id.
 */
package com.evrerel.ercs.message;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.plugincenterplat.plugincenter.UpdateManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.smack.packet.FileMessageExtention;
import com.evrerel.ercs.smckx.extension.GroupTeamExtension;
import com.evrerel.ercs.smckx.extension.LetterExtension;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.DeliveryReceiptFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;

public class FileSender {

    private static final String SMS_SCHEME = "content";

    /**
     * 对file类型的消息的处理
     */
    private HashMap<Integer, SendFileInfo> mFileMsgMap;
    private Context mContext;

    /**
     * Pending uploads keyed by the task id, which is the message URI string; an entry is added
     * when an upload starts and removed once updateMessageStatus writes a final status.
     */
    private HashMap<String, SendFileInfo> mMediaMsgMap; //  streamID <-> SendFileInfo

    private MyLogger logger = MyLogger.getLogger("XXX");
    private HashMap<String,Uri> mMsgUriMap=new HashMap<String, Uri>();

    private static final String SMS_SENT_ACTION = "action.rcs.sms.sent";

    /**
     * Handler message codes. Thumb and full sends share one handler branch, as do the group and
     * thumb group sends.
     */
    private static final int MSG_FETCH_THUMB_FILE = 100;
    private static final int MSG_SEND_THUMB_FILE = 101;
    private static final int MSG_SEND_FILE = 102;
    private static final int MSG_SEND_FILE_OK = 103;
    private static final int MSG_SEND_FILE_FAIL = 104;
    private static final int MSG_SEND_GROUP_FILE = 105;
    private static final int MSG_SEND_THUMB_GROUP_FILE = 106;



    /**
     * Created in start(), so every send, fetch and callback method that posts to it needs start()
     * to have run first.
     */
    private SendHandler mSendHandler;
    /**
     * HTTP client of each running upload, keyed by message URI; it is put before the request runs
     * and removed in uploadFile's finally block, so it is only present while a request is in
     * flight.
     */
    public static HashMap<Uri, HttpClient> mUploadMap = new HashMap<>();
    /**
     * Per-message flag that the queueing methods set to true for each message they hand to the
     * handler.
     */
    public static HashMap<Uri, Boolean> mUploadExtraMap = new HashMap<Uri, Boolean>();
    /**
     * Running upload tasks keyed by message URI; every access in this class is synchronized on the
     * map itself, because the handler thread adds entries and onPostExecute removes them.
     */
    public static HashMap<Uri, FileUploadAsyncTask> mTaskMap = new HashMap<>();
    /**
     * Sends held back until MessageActivity.sendCount drops to zero; popping is last-in first-out,
     * so the last file queued in a batch is handed over first.
     */
    Stack<Temp> stack = new Stack<>();


    public FileSender(Context context) {
        mContext = context;
        mFileMsgMap = new HashMap<Integer, SendFileInfo>(10);
        mMediaMsgMap = new HashMap<String, SendFileInfo>(10);
    }

    /**
     * Clears both pending maps and starts a fresh background thread whose looper backs
     * mSendHandler; uploads, stanza sends and status updates all run there.
     */
    public void start() {
        mFileMsgMap.clear();
        mMediaMsgMap.clear();

        HandlerThread sendThread = new HandlerThread("FileSender",
                Process.THREAD_PRIORITY_BACKGROUND);
        sendThread.start();
        mSendHandler = new SendHandler(sendThread.getLooper());
    }

    /**
     * Quitting the looper drops any message still queued, and later posts to mSendHandler are not
     * handled.
     */
    public void stop() {
        mFileMsgMap.clear();
        mMediaMsgMap.clear();
        if (mSendHandler != null) {
            mSendHandler.getLooper().quit();
        }
    }

    /**
     * Inserts the outgoing message row with status 0 before any upload runs. The SendFileInfo
     * built here has address and conversation type 0 and serves only for the conversation lookup.
     */
    public void preSendFile(String address, FileUtil.FileInfo fi, int fileType){
        fi.sendType = fileType;
        SendFileInfo info = new SendFileInfo(0, address, fi,0);

        // A result of -1 means no conversation exists for this address, and the method returns
        // without writing anything.
        int conversationId = MsgUtil.getConversationId(info.addressType,
                info.address, info.conversationType);
        if (conversationId == -1) {
            logger.e("fSender<doSendFile> can not get conversation id, that's bad!");
            return;
        }

        // A missing file info or empty path also ends the method without inserting a row.
        if (info.fileInfo == null
                || TextUtils.isEmpty(info.fileInfo.mPath)) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put("_content", info.fileInfo.mPath);

        // The type code is copied into _content_type for 1, 2, 6 and 10; any other type leaves
        // that column unset. Type 10 also tags _backup3 so the row reads as a letter.
        switch (fileType) {
            case 2: {
                values.put("_content_type", 2);
            }
            break;
            case 1: {
                // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
                // loading pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(info.fileInfo.mPath, options);
                int degree = ImageUtil.readPictureDegree(info.fileInfo.mPath);
                float scale;
                // The scale is height over width for an upright or upside-down image and width
                // over height otherwise. For a 4000 by 3000 file: 3000/4000 = 0.75 at 0 degrees,
                // 4000/3000 ≈ 1.33 at 90.
                if (degree == 0 || degree == 180) {
                    scale = ((float) options.outHeight) / options.outWidth;
                } else {
                    scale = ((float) options.outWidth) / options.outHeight;
                }
                values.put("_content_type", 1);
                values.put("_scale", scale);
            }
            break;
            case 6: {
                values.put("_content_type", 6);
            }
            break;
            case 10:{
                values.put("_content_type", 10);
                values.put("_backup3","isLetter");
            }
            break;
            default:
                break;
        }
        // The row starts unread, outgoing (_send_recv 0), status 0 and stamped with MsgUtil's
        // current time; the OK and fail paths later rewrite only _status.
        values.put("_conversation_id", conversationId);
        values.put("_read", 0);
        values.put("_send_recv", 0);
        values.put("_address", info.address);
        values.put("_status", 0);
        long time=MsgUtil.getCurrentTime();
        values.put("_time", time);

        mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
    }

    /**
     * One send waiting in the stack. The chat constructor serves one-to-one sends; the other keeps
     * the room address, group URI and subject for group sends.
     */
    private class Temp{
        Chat chat;
        FileUtil.FileInfo fi;
        int id;
        String address;
        String GroupUri;
        String subject;

        public String getAddress() {
            return address;
        }

        public String getGroupUri() {
            return GroupUri;
        }

        public String getSubject() {
            return subject;
        }

        public Chat getChat() {
            return chat;
        }

        public FileUtil.FileInfo getFi() {
            return fi;
        }

        public int getId() {
            return id;
        }

        public Temp(Chat chat, FileUtil.FileInfo fi, int id) {
            this.chat = chat;
            this.fi = fi;
            this.id = id;
        }

        public Temp(FileUtil.FileInfo fi, int id,String address,String GroupUri,String subject) {
            this.fi = fi;
            this.id = id;
            this.address=address;
            this.GroupUri=GroupUri;
            this.subject=subject;
        }
    }


    /**
     * Queues a one-to-one send and flushes the whole stack once MessageActivity.sendCount reaches
     * zero, so the caller must set that counter to the number of files in the batch before the
     * first call.
     */
    public void sendFile(Chat chat,FileUtil.FileInfo fi,int id) {

        Temp temp = new Temp(chat, fi, id);
        stack.add(temp);
        // Each call consumes one count. With a batch of 3, the first two calls only push, and the
        // third empties the stack into the handler.
        MessageActivity.sendCount--;

        if (MessageActivity.sendCount == 0) {

            while (!stack.isEmpty()) {
                Temp t=stack.pop();

                // The flag is cleared and then set again to true just below, so a stale value from
                // an earlier send never survives.
                if(mUploadExtraMap.get(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, t.getId()))!=null){
                    mUploadExtraMap.remove(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, t.getId()));
                }

                Message msg = mSendHandler.obtainMessage();
                msg.what = MSG_SEND_FILE;
                mUploadExtraMap.put(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, t.getId()), true);
                // Address and conversation types 0 select the one-to-one branch in
                // onSendFileMsgExtention, which reads the chat stored here.
                msg.obj = new SendFileInfo(0,t.getChat(), t.getFi(),0);
                Bundle bundle = new Bundle();
                bundle.putString(
                        "msg_uri",
                        ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                t.getId()).toString());
                // The listener comes from MessageService.mFileMap under the same id used to build
                // the message URI; a missing entry gives a null listener, which every callback
                // path checks.
                bundle.putSerializable("file_listener", MessageService.mFileMap.get(t.getId()));
                msg.setData(bundle);
                msg.sendToTarget();

            }

        }
    }


    /**
     * Fetch thumb file.
     */
    public void fetchThumbFile(String address, String trsfId,
                               String filePath, String fileType,MessageService.FileTransferListener fileTransferListener) {
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_FETCH_THUMB_FILE;
        Bundle bundle = new Bundle();
        bundle.putString("address",address);
        bundle.putString("trsf_id", trsfId);
        bundle.putString("file_path", filePath);
        bundle.putString("file_type", fileType);
        bundle.putSerializable("file_listener", fileTransferListener);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Send thumb file.
     *
     * @param fileInfo
     *            file info
     * @param msg_uri
     *            the associated uri
     */
    public void sendThumbFile(String address, FileUtil.FileInfo fileInfo, Uri msg_uri,MessageService.FileTransferListener fileTransferListener) {
        // Queues an immediate one-to-one upload of fileInfo for the given row, bypassing the batch
        // stack and send counter.
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_SEND_THUMB_FILE;
        msg.obj = new SendFileInfo(0,address, fileInfo,0);
        Bundle bundle = new Bundle();
        bundle.putString("msg_uri", msg_uri.toString());
        bundle.putSerializable("file_listener", fileTransferListener);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Group counterpart of sendFile with the same send-counter batching. The room address also
     * goes out as contribution_id.
     */
    public void sendGroupFile(String address, String GroupUri, String subject, FileUtil.FileInfo fi, int id) {
        Temp temp = new Temp(fi, id, address, GroupUri, subject);
        stack.add(temp);
        MessageActivity.sendCount--;

        if (MessageActivity.sendCount == 0) {
            while (!stack.isEmpty()) {
                Temp t=stack.pop();
                Message msg = mSendHandler.obtainMessage();
                msg.what = MSG_SEND_GROUP_FILE;
                // Types 1 put this send on the room branch of onSendFileMsgExtention, which finds
                // the room by this address.
                msg.obj = new SendFileInfo(1, t.getAddress(), t.getFi(),1);
                mUploadExtraMap.put(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, t.getId()),true);
                Bundle bundle = new Bundle();
                bundle.putString(
                        "msg_uri",
                        ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                t.getId()).toString());
                bundle.putString("groupuri",t.getGroupUri());
                bundle.putString("subject",t.getSubject());
                bundle.putString("contribution_id", t.getAddress());
                bundle.putSerializable("file_listener", MessageService.mFileMap.get(t.getId()));
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    public void sendThumbGroupFile(String address, String GroupUri, String subject, FileUtil.FileInfo fi,
                                   Uri msg_uri,MessageService.FileTransferListener fileTransferListener){
        // Immediate group upload for one row, with no batching.
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_SEND_THUMB_GROUP_FILE;
        msg.obj = new SendFileInfo(1, address, fi,1);
        Bundle bundle = new Bundle();
        bundle.putString("msg_uri", msg_uri.toString());
        bundle.putString("groupuri",GroupUri);
        bundle.putString("subject",subject);
        bundle.putString("contribution_id", address);
        bundle.putSerializable("file_listener", fileTransferListener);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Posts to the same OK branch that media sends use; only arg1 is filled with the message id.
     */
    public void onSendFileMessageOk(int msgId) {
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_SEND_FILE_OK;
        msg.arg1 = msgId;
        msg.sendToTarget();
    }

    /**
     * Carries the message id in arg1 and the status code in arg2.
     */
    public void onSendFileMessageFailed(int msgId, int statusCode) {
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_SEND_FILE_FAIL;
        msg.arg1 = msgId;
        msg.arg2 = statusCode;
        msg.sendToTarget();
    }

    /**
     * Moves completion back onto the handler thread; streamId is the message URI string that keys
     * mMediaMsgMap.
     */
    public void onSendMediaFileOk(String streamId,MessageService.FileTransferListener fileTransferListener) {
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_SEND_FILE_OK;
        msg.obj = fileTransferListener;
        Bundle bundle = new Bundle();
        bundle.putString("streamId", streamId);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Failure counterpart of onSendMediaFileOk, reached from a failed upload, a stanza build error
     * or a failed or timed-out XMPP send.
     */
    public void onSendMediaFileFailed(String streamId,MessageService.FileTransferListener fileTransferListener) {
        Message msg = mSendHandler.obtainMessage();
        msg.what = MSG_SEND_FILE_FAIL;
        msg.obj = fileTransferListener;
        Bundle bundle = new Bundle();
        bundle.putString("streamId", streamId);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * messageUri has to be set before the task is built, because the task constructor takes its id
     * from messageUri.toString().
     */
    private void doSendMediaFile(SendFileInfo info, Uri msg_uri,MessageService.FileTransferListener fileTransferListener) {
        info.messageUri = msg_uri;
        FileUploadAsyncTask task = new FileUploadAsyncTask(mContext,info,fileTransferListener);
        // The entry is keyed by the URI string, which later comes back as streamId, so
        // doSendMediaOK and doSendMediaFail can find it.
        mMediaMsgMap.put(task.getId(), info);
        File file = new File(info.fileInfo.mPath);
        synchronized (mTaskMap) {
            mTaskMap.put(info.messageUri, task);
        }
        Log.d("uploadlog", "taskmap put--" + info.messageUri);
        // The file is sent exactly as found at the path; any ".eq" suffix is only stripped from
        // the upload name.
        task.execute(file);
    }

    private void doSendMediaGroupFile(SendFileInfo info,Uri msg_uri,MessageService.FileTransferListener fileTransferListener){
        info.messageUri = msg_uri;
        // The room JID built here is only logged; the stanza's destination comes from the room
        // found in onSendFileMsgExtention.
        String to = info.address + "@" + XMPPLoginConfig.getInstance().getXmppConferenceServiceName();
        logger.e("to:"+to);
        FileUploadAsyncTask task = new FileUploadAsyncTask(mContext,info,fileTransferListener);
        mMediaMsgMap.put(task.getId(), info);
        File file = new File(info.fileInfo.mPath);
        synchronized (mTaskMap) {
            mTaskMap.put(info.messageUri, task);
        }
        task.execute(file);
    }

    /**
     * Tells the listener first, then writes status 2 to the row if the stream is still pending; an
     * unknown stream id gets only the listener call.
     */
    private void doSendMediaOK(String streamId,MessageService.FileTransferListener fileTransferListener) {
        if(fileTransferListener!=null)
            fileTransferListener.onFileTransferCompleted(true, streamId);
        SendFileInfo info = mMediaMsgMap.get(streamId);
        if (info != null) {
            logger.d("fSender<doSendMediaOK> stream id: " + streamId
                    + ", Uri: " + info.messageUri);
            updateMessageStatus(streamId, info.messageUri, 2);
        }
    }

    /**
     * Same as doSendMediaOK but reports false and writes status 3.
     */
    private void doSendMediaFail(String streamId,MessageService.FileTransferListener fileTransferListener) {
        if(fileTransferListener!=null)
            fileTransferListener.onFileTransferCompleted(false, streamId);
        SendFileInfo info = mMediaMsgMap.get(streamId);
        if (info != null) {
            logger.d("MSender<onSendFileFailed> streamId id: " + streamId
                    + ", Uri: " + info.messageUri);
            updateMessageStatus(streamId, info.messageUri,
                    3);
        }
    }

    /**
     * The pending entry is dropped only when there is a URI to update, so a send without a URI
     * stays in mMediaMsgMap.
     */
    private void updateMessageStatus(String streamId, Uri msgUri, int status) {
        if (msgUri != null) {
            ContentValues values = new ContentValues();
            values.put("_status", status);
            mContext.getContentResolver().update(msgUri, values, null, null);
            mMediaMsgMap.remove(streamId);
        }
    }



    /**
     * Per-send state handed from the queueing methods through the handler to the upload task.
     * addressType and conversationType are 0 for one-to-one and 1 for group sends here, and
     * exactly one of address and chat is set.
     */
    private class SendFileInfo {
        int transferId = -1;
        Uri messageUri = null;

        final int addressType;
        final String address;
        final FileUtil.FileInfo fileInfo;
        final int conversationType;
        final Chat chat;

        public SendFileInfo(int addressType, String address,
                            FileUtil.FileInfo fileInfo,int conversationType) {
            this.addressType = addressType;
            this.address = address;
            this.fileInfo = fileInfo;
            this.conversationType=conversationType;
            this.chat=null;

        }

        public SendFileInfo(int addressType, Chat chat,
                            FileUtil.FileInfo fileInfo,int conversationType) {
            this.addressType = addressType;
            this.address = null;
            this.fileInfo = fileInfo;
            this.conversationType=conversationType;
            this.chat=chat;

        }
    }


    /**
     * Uploads one file as a multipart POST on a background thread, reports progress to the
     * listener, then starts the stanza send or the failure path on the main thread.
     */
    public class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {

        String url;
        /**
         * Checked once at the start of doInBackground; when false no request is made and the task
         * reports failure.
         */
        public boolean isRunning;
        private String id;

        private String resultJson;
        private SendFileInfo info;
        private MessageService.FileTransferListener fileTransferListener;
        private long totalSize;
        private long tempTime;

        private StringBuilder sb;

        /**
         * The upload URL is read from XMPPLoginConfig when the task is built. info.messageUri must
         * already be set, or toString() fails here.
         */
        public FileUploadAsyncTask(Context context, SendFileInfo info, MessageService.FileTransferListener fileTransferListener) {
            this.url = XMPPLoginConfig.getInstance().getOpenfireFileAddress();
            this.isRunning = true;
            this.id = info.messageUri.toString();
            this.info = info;
            this.fileTransferListener = fileTransferListener;

        }

        public String getId() {
            return id;
        }

        private long getSpendTime(long startTime) {
            return System.currentTimeMillis() - startTime;
        }

        @Override
        protected void onPreExecute() {
            // Timing suffix later appended to the file links; it starts as "?" so the first
            // appended pair forms a query string.
            sb = new StringBuilder("?");
            tempTime = System.currentTimeMillis();
        }

              @Override
        protected Boolean doInBackground(File... params) {
            boolean flag = false;
            Log.d("uploadlog", info.messageUri + "---" + isRunning);
            if (isRunning) {
                MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
                entitys.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                entitys.setCharset(Charset.forName("UTF-8"));
                File file = params[0];
                String fileName = file.getName();
                // The ".eq" suffix is dropped from the sent name, so "photo.jpg.eq" is uploaded as
                // "photo.jpg", and that name is both the text field and the part name.
                if (fileName.contains(".eq")) {
                    fileName = fileName.replace(".eq", "");
                }
                entitys.addTextBody("fileName", fileName);
                FileBody fileBody = new FileBody(file);
                entitys.addPart(fileName, fileBody);

                HttpEntity httpEntity = entitys.build();
                // The full multipart length, headers included, is the denominator for the
                // percentages below.
                totalSize = httpEntity.getContentLength();
                ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(httpEntity, new ProgressListener() {

                    @Override
                    public void transferred(long transferredBytes) {
                        // For example 512 of 2048 bytes gives 25. The long byte counts are cast to
                        // int for publishProgress.
                        int percent = (int) (100 * transferredBytes / totalSize);
                        publishProgress(new Integer[]{percent, (int) transferredBytes, (int) totalSize});
                        // At 100 percent the time spent streaming is appended, e.g. "?stream=840",
                        // and the clock restarts to time the server's processing.
                        if (percent >= 100) {
                            sb.append("stream=" + getSpendTime(tempTime));
                            tempTime = System.currentTimeMillis();
                        }
                    }
                });
                // On success uploadFile leaves the reply in resultJson for onPostExecute.
                flag = uploadFile(url, progressHttpEntity).booleanValue();

            }
            return flag;
        }



        @Override
        protected void onProgressUpdate(Integer... values) {
            // values holds percent, bytes sent and total bytes in that order.
            if (fileTransferListener != null)
                fileTransferListener.onFileTransferProgress(values[0], values[1], values[2]);
        }


        @Override
        protected void onPostExecute(Boolean result) {

            // Removing the task first means it is no longer listed even if the follow-up stanza
            // send fails.
            synchronized (mTaskMap) {
                mTaskMap.remove(info.messageUri);
            }

            // true means a 200 reply; the JSON may still be null if the reply had no entity, and
            // the stanza builder then fails and reports failure.
            if (result) {

                onSendFileMsgExtention(info, id, resultJson, sb, fileTransferListener);


            } else {
                onSendMediaFileFailed(id, fileTransferListener);
            }
        }


        /**
         * Runs the POST on a fresh client and returns true only for status 200. Any exception,
         * including a connect timeout, is logged and gives false.
         */
        public Boolean uploadFile(String url, ProgressOutHttpEntity p) {
            boolean flag = false;
            HttpClient httpClient = null;
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            // Only the connection timeout is set (5000 ms); no socket read timeout is configured
            // here.
            httpClient.getParams().setParameter("http.connection.timeout", 5000);

            // Publishing the client under the message URI lets other code reach the running
            // request while execute() blocks.
            mUploadMap.put(info.messageUri, httpClient);

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(p);

            HttpResponse httpResponse;
            try {
                httpResponse = httpClient.execute(httpPost);
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // Appends the server time, turning "?stream=840" into
                        // "?stream=840&process=120".
                        sb.append("&process=" + getSpendTime(tempTime));
                        tempTime = System.currentTimeMillis();
                        resultJson = EntityUtils.toString(entity, "utf-8");
                    }
                    flag = true;

                    mUploadMap.remove(info.messageUri);

                }
            } catch (ClientProtocolException ce) {
                MyLogger.getLogger("Exception").e("",ce  );
            } catch (ConnectTimeoutException co) {
                MyLogger.getLogger("Exception").e("",co  );
            } catch (Exception e) {
                MyLogger.getLogger("Exception").e("",e  );
            } finally {
                // The connection manager is shut down whatever the outcome, which also ends this
                // client's pooled connections.
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                }

                mUploadMap.remove(info.messageUri);

            }
            return flag;
        }
    }

    private void onSendFileMsgExtention(SendFileInfo info,String id, String json, StringBuilder sb, MessageService.FileTransferListener fileTransferListener) {
        if (info.conversationType == 1) {
            // Without a joined room for this address nothing is sent, and neither success nor
            // failure is reported.
            MultiUserChat muc = MessageService.getService().getMuc(info.address);
            if (muc != null) {
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(muc.getRoom(),
                        org.jivesoftware.smack.packet.Message.Type.groupchat);
                message.setBody("file msg");
                try {
                    // A JSON error or missing "original_link" throws into the catch below, which
                    // reports failure.
                    JSONObject result = new JSONObject(json);
                    String url = result.getString("original_link");
                    String url2 = result.optString("small_link");
                    String packageName = RCSApp.getInstance().getPackageName();

                    PackageInfo packageInfo = RCSApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
                    String versionName = packageInfo.versionName;
                    if (versionName.contains("fujian")) {
                        if(!url.equals("")){
                            int startIndex=url.indexOf("//");
                            int endIndex=url.indexOf('/',startIndex+2);
                            String remark = url.substring(startIndex + 2,endIndex);
                            url = url.replace(remark, "10.3.5.202");
                            MyLogger.getLogger(UpdateManager.class.getName()).d("url: "+ url);
                        }
                        if(!url2.equals("")){
                            int startIndex=url2.indexOf("//");
                            int endIndex=url2.indexOf('/',startIndex+2);
                            String remark = url2.substring(startIndex + 2,endIndex);
                            url2 = url2.replace(remark, "10.3.5.202");
                            MyLogger.getLogger(UpdateManager.class.getName()).d("url: "+ url2);
                        }

                    }

                    String prefixFileName;
                    // The shown name is the last path segment, cut before ".eq" if present:
                    // "/x/y/a.jpg.eq" gives "a.jpg".
                    if(!info.fileInfo.mPath.contains(".eq")){
                        prefixFileName = info.fileInfo.mPath.substring(info.fileInfo.mPath.lastIndexOf("/") + 1, info.fileInfo.mPath.length());
                    }else{
                        prefixFileName = info.fileInfo.mPath.substring(info.fileInfo.mPath.lastIndexOf("/") + 1, info.fileInfo.mPath.lastIndexOf(".eq"));
                    }

                    // Empty links stay empty and get no suffix.
                    if (!TextUtils.isEmpty(url)) {
                        url = url + sb;
                    }
                    if (!TextUtils.isEmpty(url2)) {
                        url2 = url2 + sb;
                    }
                    // Types 2 (voice), 1 (image) and 6 (file) each add one file extension; any
                    // other type sends the stanza with the body alone.
                    switch (info.fileInfo.sendType) {
                        case 2: {
                            // The last argument is the number between the first "_" and first "."
                            // of the name, so "rec_12.amr" gives 12; a name without that shape
                            // throws and ends in failure.
                            message.addExtension(new FileMessageExtention(prefixFileName, 2, 0L, url, url2, Integer.parseInt(prefixFileName.substring(prefixFileName.indexOf("_") + 1, prefixFileName.indexOf(".")))));

                            MyLogger.getLogger().i("feather id:" + id + "address:" +  info.address);
                            // Voice stanzas are registered with FeatherLetterManager under the URI
                            // string id, and those it marks as letters also carry the sender's
                            // company.
                            FeatherLetterManager.getInstance(RCSApp.getInstance()).updateVoiceId(id,message, info.address);
                            if(FeatherLetterManager.getInstance(RCSApp.getInstance()).isLetterMsg(id)){
                                LetterExtension letExt = new LetterExtension();
                                letExt.setCorporation(ProfileDO.getInstance().companyName);
                                message.addExtension(letExt);
                            }
                        }
                        break;
                        case 1: {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(info.fileInfo.mPath, options);
                            int degree = ImageUtil.readPictureDegree(info.fileInfo.mPath);
                            // As in one-to-one chats, width and height are passed as decoded for 0
                            // or 180 degrees and swapped otherwise, so a 4000 by 3000 file rotated
                            // 90 degrees is sent as 3000 by 4000.
                            if (degree == 0 || degree == 180) {
                                message.addExtension(new FileMessageExtention(prefixFileName, 1, new File(info.fileInfo.mPath).length(), url, url2, options.outWidth, options.outHeight));
                            } else {
                                message.addExtension(new FileMessageExtention(prefixFileName, 1, new File(info.fileInfo.mPath).length(), url, url2, options.outHeight, options.outWidth));
                            }

                        }
                        break;
                        case 6: {
                            // Uses the file info's own name when it has one, else the name derived
                            // from the path.
                            if (info.fileInfo.getName().equals("")) {
                                message.addExtension(new FileMessageExtention(prefixFileName, 6, new File(info.fileInfo.mPath).length(), url, url2,0));
                            } else {
                                message.addExtension(new FileMessageExtention(info.fileInfo.getName(), 6, new File(info.fileInfo.mPath).length(), url, url2,0));
                            }

                        }
                        break;
                        default:
                            break;

                    }

                    // Posting to the handler puts the blocking XMPP send on the background thread
                    // rather than the main thread that runs onPostExecute.
                    mSendHandler.post(new MessageSendRunable(message, null, muc, id, fileTransferListener,1));

                } catch (Exception e) {
                    // Any exception while building the stanza is treated as a failed send.
                    onSendMediaFileFailed(id, fileTransferListener);
                    MyLogger.getLogger("Exception").e("",e  );
                }
            }
        } else if (info.conversationType == 0) {

            Chat chat = info.chat;
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(chat.getParticipant(),
                    org.jivesoftware.smack.packet.Message.Type.chat);
            // One-to-one file stanzas carry an empty body, while room stanzas carry "file msg".
            message.setBody("");
            try {
                JSONObject result = new JSONObject(json);
                String url = result.getString("original_link");
                String url2 = result.optString("small_link");
                String packageName = RCSApp.getInstance().getPackageName();

                PackageInfo packageInfo = RCSApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
                String versionName = packageInfo.versionName;
                if (versionName.contains("fujian")) {
                    if(!url.equals("")){
                        int startIndex=url.indexOf("//");
                        int endIndex=url.indexOf('/',startIndex+2);
                        String remark = url.substring(startIndex + 2,endIndex);
                        url = url.replace(remark, "10.3.5.202");
                        MyLogger.getLogger(UpdateManager.class.getName()).d("url: "+ url);
                    }
                    if(!url2.equals("")){
                        int startIndex=url2.indexOf("//");
                        int endIndex=url2.indexOf('/',startIndex+2);
                        String remark = url2.substring(startIndex + 2,endIndex);
                        url2 = url2.replace(remark, "10.3.5.202");
                        MyLogger.getLogger(UpdateManager.class.getName()).d("url: "+ url2);
                    }
                }

                String prefixFileName;
                if(!info.fileInfo.mPath.contains(".eq")){
                    prefixFileName = info.fileInfo.mPath.substring(info.fileInfo.mPath.lastIndexOf("/") + 1, info.fileInfo.mPath.length());
                }else{
                    prefixFileName = info.fileInfo.mPath.substring(info.fileInfo.mPath.lastIndexOf("/") + 1, info.fileInfo.mPath.lastIndexOf(".eq"));
                }


                if (!TextUtils.isEmpty(url)) {
                    url = url + sb;
                }

                if (!TextUtils.isEmpty(url2)) {
                    url2 = url2 + sb;
                }
                switch (info.fileInfo.sendType) {
                    case 2: {
                        message.addExtension(new FileMessageExtention(prefixFileName, 2, 0L, url, url2, Integer.parseInt(prefixFileName.substring(prefixFileName.indexOf("_") + 1,prefixFileName.indexOf(".")))));

                        FeatherLetterManager.getInstance(RCSApp.getInstance()).updateVoiceId(id,message, info.address);
                        if(FeatherLetterManager.getInstance(RCSApp.getInstance()).isLetterMsg(id)){
                            LetterExtension letExt = new LetterExtension();
                            letExt.setCorporation(ProfileDO.getInstance().companyName);
                            message.addExtension(letExt);
                        }
                    }
                    break;
                    case 1: {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(info.fileInfo.mPath, options);

                        // A participant containing a fixed marker gets a GroupTeamExtension
                        // instead of the file extension, stamped with the current time as
                        // "yyyy-MM-dd HH:mm:ss".
                        if (info.chat.getParticipant().contains("msggw1")) {
                            GroupTeamExtension extension = new GroupTeamExtension();
                            Date date = new Date(MsgUtil.getCurrentTime());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            GroupTeamExtension.MsgContent content = new GroupTeamExtension.MsgContent(ProfileDO.getInstance().uid, "2", sdf.format(date), ProfileDO.getInstance().groupCode);
                            content.setImg(url);
                            // Uses the decoded size without rotation, e.g. "real_1080_1920|".
                            String imgs_measure = "real_" + options.outWidth + "_" + options.outHeight + "|";
                            content.setImgMeasure(imgs_measure);
                            extension.setMsgContent(content);
                            extension.setMsgId(ProfileDO.getInstance().imacct);
                            message.addExtension(extension);

                        } else {
                            int degree = ImageUtil.readPictureDegree(info.fileInfo.mPath);
                            // In one-to-one chats, width and height are kept when the rotation
                            // is 0 or 180; every other rotation swaps them.
                            if (degree == 0 || degree == 180) {
                                message.addExtension(new FileMessageExtention(prefixFileName, 1, new File(info.fileInfo.mPath).length(), url, url2, options.outWidth, options.outHeight));
                            } else {
                                message.addExtension(new FileMessageExtention(prefixFileName, 1, new File(info.fileInfo.mPath).length(), url, url2, options.outHeight, options.outWidth));
                            }
                        }
                    }
                    break;
                    case 6: {
                        // Name choice matches the room branch: the file info's name if set, else
                        // the path name.
                        if (info.fileInfo.getName().equals("")) {
                            message.addExtension(new FileMessageExtention(prefixFileName, 6, new File(info.fileInfo.mPath).length(), url, url2,0));
                        } else {
                            message.addExtension(new FileMessageExtention(info.fileInfo.getName(), 6, new File(info.fileInfo.mPath).length(), url, url2,0));
                        }

                    }
                    break;
                    default:
                        break;

                }

                // Type 0 makes the runnable send through the chat and wait for a delivery receipt.
                mSendHandler.post(new MessageSendRunable(message, chat, null, id, fileTransferListener,0));

            } catch (Exception e) {
                // This branch reports failure without logging the exception.
                onSendMediaFileFailed(id, fileTransferListener);
            }
        }
    }


    /**
     * Runs on the FileSender thread, so uploads start, statuses are written and stanzas are sent
     * one message at a time in posting order.
     */
    private class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A thumb is sent as the file it is. Any other what value reaching the handler, such
            // as a thumb fetch, is ignored.
            switch (msg.what) {
                case MSG_SEND_THUMB_FILE:
                case MSG_SEND_FILE: {
                    doSendMediaFile((SendFileInfo) msg.obj, Uri.parse(msg.getData()
                                    .getString("msg_uri")),
                            (MessageService.FileTransferListener) msg.getData().getSerializable("file_listener"));
                }
                break;
                case MSG_SEND_FILE_OK: {
                    doSendMediaOK(msg.getData().getString("streamId"),(MessageService.FileTransferListener)msg.obj);
                }
                break;
                case MSG_SEND_FILE_FAIL: {
                    doSendMediaFail(msg.getData().getString("streamId"),(MessageService.FileTransferListener)msg.obj);
                }
                break;
                case MSG_SEND_THUMB_GROUP_FILE:
                case MSG_SEND_GROUP_FILE:{
                    doSendMediaGroupFile((SendFileInfo)msg.obj,Uri.parse(msg.getData().getString(
                            "msg_uri")),(MessageService.FileTransferListener)msg.getData().getSerializable(
                            "file_listener"));
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends one finished file stanza and waits for confirmation; type 1 sends to a room, type 0 to
     * a chat, and any other value does nothing.
     */
    private class MessageSendRunable implements Runnable {
        org.jivesoftware.smack.packet.Message message;
        Chat chat;
        MultiUserChat muc;
        String id;
        MessageService.FileTransferListener fileTransferListener;
        int type;

        public MessageSendRunable(org.jivesoftware.smack.packet.Message message, Chat chat, MultiUserChat muc, String id, MessageService.FileTransferListener listener,int type) {
            this.message = message;
            this.chat = chat;
            this.muc = muc;
            this.id = id;
            this.type = type;
            this.fileTransferListener = listener;

        }

        @Override
        public void run() {
            try {
                // If the connection is missing, closed or unauthenticated, nothing is sent and no
                // success or failure callback fires.
                XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();

                PacketCollector response;

                switch (type) {
                    case 1:

                        if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
                            // The collector is created before sending so the reply cannot arrive
                            // unobserved. For a room it matches any message with the same packet
                            // id, as the room reflects the message back to its sender.
                            PacketFilter responseFilter = new AndFilter(new PacketIDFilter(message.getPacketID()),
                                    new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
                            response = XmppConnectionManager.getInstance().getConnection().createPacketCollector(responseFilter);

                            muc.sendMessage(message);
                            // Throws if nothing matches within 10 seconds, which the catch turns
                            // into a failure.
                            response.nextResultOrThrow(1000 * 10);
                            // Posts the OK back through the handler, where the row gets status 2.
                            onSendMediaFileOk(id, fileTransferListener);

                        }
                        break;
                    case 0:

                        if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
                            // For one-to-one chats confirmation is a delivery receipt that names
                            // this packet id.
                            PacketFilter responseFilter = new AndFilter(new DeliveryReceiptFilter("received", "urn:xmpp:receipts", message.getPacketID()),
                                    new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
                            response = conn.createPacketCollector(responseFilter);


                            // The receipt request must be added before sending, or the peer has
                            // nothing to acknowledge.
                            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
                            chat.sendMessage(message);
                            // Same 10 second limit; a missing receipt counts as a failed send even
                            // if the message was delivered.
                            response.nextResultOrThrow(10000);
                            onSendMediaFileOk(id, fileTransferListener);
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                // Timeouts and send errors from either branch both end here and mark the row
                // failed.
                onSendMediaFileFailed(id, fileTransferListener);

            }
        }
    }
}
