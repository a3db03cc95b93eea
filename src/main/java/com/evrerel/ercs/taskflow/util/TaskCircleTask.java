/*
 * Uploads one task-flow media item, a picture or an audio file, to a server as a multipart POST on
 * a background thread. The constructor stores the task fields and the local file, and records the
 * file length that the progress listener divides by. doInBackground adds the text parts first. For
 * a picture it then attaches a downscaled, rotation-corrected JPEG (or the raw file if no bitmap
 * can be made) and its oriented size; for audio it attaches the file itself. It posts to the first
 * URL argument and returns the response body only on HTTP 200. The status code is kept for
 * getResponseCode after the task has run.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HotPotHttpClient;
import com.bellarix.PublicAccount.sdk.util.LibUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 工作流发圈
 */
public class TaskCircleTask extends AsyncTask<String, Integer, String> {
    private final static MyLogger logger = MyLogger.getLogger("HttpGetTask");
    protected HttpResponse rsp;
    protected Context mContext;
    private static String TASK_NAME = "TaskCircleTask";
    /**
     * Stays -1 until a status line is read, so it is still -1 when building or executing the
     * request throws.
     */
    private int mResponseCode = -1;
    private String filename;
    private File file;
    private long fileLength;
    private String uid;
    private long taskID;
    private int feature;
    private int audioDuration;
    private String packetId;
    private TaskFlowRequestInterface.CreateMediaDynamicCallback callback;

    public TaskCircleTask(Context context, String uid, long taskID, int mediaType, String mediaName, int duration, File localPath, String packetid, TaskFlowRequestInterface.CreateMediaDynamicCallback CreateMediaDynamicCallback) {
        mContext = context;
        this.uid = uid;
        this.taskID = taskID;
        feature = mediaType;
        filename = mediaName;
        audioDuration = duration;
        file = localPath;
        packetId = packetid;
        callback = CreateMediaDynamicCallback;
        // Read once here so the progress percentage has a fixed denominator; a missing file
        // reports 0, which turns progress updates off.
        fileLength = file.length();
        logger.i("fileLength" + fileLength);
    }

    @Override
    protected String doInBackground(String... urls) {
        logger.d("HttpTask<Post>: " + TASK_NAME + " start!");
        HttpClient httpClient = HotPotHttpClient.getHttpClient();
        // On CMWAP connections requests go through a fixed proxy; otherwise the proxy parameter is
        // set to null so a proxy left in this client's parameters is cleared.
        if (LibUtility.isCmwap()) {
            logger.d("use Proxy");
            HttpParams httpParams = httpClient.getParams();
            HttpHost proxy = new HttpHost("10.0.0.172", 80);
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        } else {
            logger.d("does not use Proxy");
            HttpParams httpParams = httpClient.getParams();
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
        }
        HttpPost httpPost = new HttpPost(urls[0]);
        ContentBody fbBody;
        CustomMultiPartEntity mpEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
            @Override
            public void transferred(long num) {
                // Percentage of the file size sent so far, e.g. 51200 of 204800 bytes gives 25;
                // the 100L keeps the multiplication in long so large files do not overflow int.
                if (fileLength != 0)
                    publishProgress((int) (100L * num / fileLength));
            }
        });
        ContentBody cbUid;
        ContentBody cbTaskID;
        ContentBody cbfeature;
        ContentBody cbMediaName;
        ContentBody cbAudioDuration;
        ContentBody cbGroupCode;
        ContentBody cbPacketId;
        // StringBody constructors declare UnsupportedEncodingException; if any of them fails, the
        // whole upload is abandoned and null is returned before any request is made.
        try {
            cbUid = new StringBody(uid);
            cbTaskID = new StringBody(taskID + "");
            cbfeature = new StringBody(feature + "");
            cbMediaName = new StringBody(filename);
            cbAudioDuration = new StringBody(audioDuration + "");
            // The organisation code comes from the current profile singleton, not from a
            // constructor argument.
            cbGroupCode = new StringBody(ProfileDO.getInstance().groupCode);
            cbPacketId = new StringBody(packetId);
        } catch (UnsupportedEncodingException e) {
            MyLogger.getLogger("all").e("", e);
            return null;
        }
        mpEntity.addPart("uid", cbUid);
        mpEntity.addPart("task_id", cbTaskID);
        mpEntity.addPart("feature", cbfeature);
        mpEntity.addPart("filename", cbMediaName);
        mpEntity.addPart("audio_duration", cbAudioDuration);
        mpEntity.addPart("org_id", cbGroupCode);
        mpEntity.addPart("packetid", cbPacketId);

        // Only picture and audio attach media; any other feature value posts just the text parts
        // above.
        switch (feature) {
            case TaskMessage.STATUS_PIC:
                // Loads a reduced bitmap through ImageUtil with 960 and 576 as target bounds, and
                // reads the rotation degree so the uploaded image can be turned upright.
                Bitmap bitmap = ImageUtil.getImageThumbnail(file.getAbsolutePath(), 960, 576);
                int degree = ImageUtil.readPictureDegree(file.getAbsolutePath());
                Bitmap rotatedBitmap = bitmap;
                // A rotation failure is only logged, and rotatedBitmap is left as the unrotated
                // thumbnail.
                try {
                    if (degree != 0) {
                        rotatedBitmap = ImageUtil.rotatePicture(bitmap, degree);
                    }
                } catch (Exception e) {
                    logger.e(e.toString());
                }
                // If no bitmap could be produced, the original file is sent unchanged under the
                // same "pic" part name.
                if (rotatedBitmap != null) {
                    byte[] imageByteArray = compressImageToByteArray(rotatedBitmap);
                    ContentBody byteArrayBody = new ByteArrayBody(imageByteArray, "image/jpg", filename);
                    mpEntity.addPart("pic", byteArrayBody);
                } else {
                    fbBody = new FileBody(file, "image/jpg");
                    mpEntity.addPart("pic", fbBody);
                }
                mpEntity.addPart("pic_name", cbMediaName);
                // Both bitmaps are recycled once the JPEG bytes are taken; when no rotation
                // happened they are the same object, and the isRecycled check in deleteBitmap
                // stops a second recycle.
                deleteBitmap(bitmap);
                deleteBitmap(rotatedBitmap);
                try {
                    // The reported size is read from the original file, with width and height
                    // swapped for 90 or 270 degrees, not from the compressed thumbnail.
                    String pic_width_height = getImageWidthAndHeight(degree);
                    ContentBody pic_width_height_cb = new StringBody(pic_width_height);
                    mpEntity.addPart("pic_width_height", pic_width_height_cb);
                } catch (UnsupportedEncodingException e) {
                    MyLogger.getLogger("all").e("", e);
                }
                break;
            case TaskMessage.STATUS_AUDIO:
                fbBody = new FileBody(file, "audio/mpeg");
                mpEntity.addPart("audio_name", cbMediaName);
                mpEntity.addPart("audio", fbBody);
                break;
        }

        httpPost.setEntity(mpEntity);
        String actionResult = null;
        try {
            // For a non-200 status the entity is consumed and discarded, and only a 200 body
            // decoded as UTF-8 becomes the result; any exception here is logged and yields null.
            rsp = httpClient.execute(httpPost);
            HttpEntity he = rsp.getEntity();
            mResponseCode = rsp.getStatusLine().getStatusCode();
            logger.d("HttpTask<Post>: " + TASK_NAME + " get respond code: " + mResponseCode);
            if (mResponseCode != HttpStatus.SC_OK) {
                if (he != null) {
                    he.consumeContent();
                }
            } else {
                actionResult = EntityUtils.toString(he, HTTP.UTF_8);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return actionResult;
    }

    private void deleteBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Reads only the file header, without decoding pixels, and returns "width/height"; e.g. a
     * 4000x3000 file taken at 90 degrees gives "3000/4000".
     */
    private String getImageWidthAndHeight(int degree) {
        String pic_width_height;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;// 获取图片的宽和高，并不把图片加载到内存中
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        int height = opts.outHeight;
        int width = opts.outWidth;
        if (degree == 90 || degree == 270)//横向拍摄时，将宽和高反过来
            pic_width_height = height + "/" + width;
        else
            pic_width_height = width + "/" + height;
        return pic_width_height;
    }

    public int getResponseCode() {
        return mResponseCode;
    }


    /**
     * Returns null for an empty path, for non-positive bounds, or when decoding runs out of
     * memory.
     */
    public Bitmap getImageThumbnail(String uri, int width, int height) {
        // 获取图片的宽和高，并不把图片加载到内存中。
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(uri) || width <= 0 || height <= 0) return bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);

        options.inJustDecodeBounds = false;
        // The sample size is the smaller of the two integer ratios, kept at least 1; e.g.
        // 4000x3000 against 960x576 gives ratios 4 and 5, so be is 4.
        int beWidth = options.outWidth / width;
        int beHeight = options.outHeight / height;
        int be = 1;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        try {
            bitmap = BitmapFactory.decodeFile(uri, options);
        } catch (OutOfMemoryError e) {
            MyLogger.getLogger("all").e("", e);
        }
        return bitmap;
    }

    /**
     * Encodes at JPEG quality 70; if the result is over 100 KB, the stream is reset and the bitmap
     * is encoded again with the same settings.
     */
    private byte[] compressImageToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            if (byteArrayOutputStream.toByteArray().length > 100 * 1024) {
                byteArrayOutputStream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
