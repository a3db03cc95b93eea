/*
 * Gives the message code its file helpers: copying a file, describing a path or Uri as a FileInfo,
 * mapping names to MIME types, opening a file in a viewer and reporting free storage. A Uri is
 * turned into a path by getFileNameByUri and passed to getFileInfo. getFileInfo looks the
 * lowercased extension up in MIME_MapTable to pick a type and asset icon. It then builds a
 * thumbnail from the image or video itself when the file exists, or else decodes the icon from
 * assets, with R.drawable.ic_file as fallback. compressImage and openFile both reuse getFileInfo,
 * and every method is static with no shared mutable state.
 */
package com.evrerel.ercs.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;

public class FileUtil {

    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_FILE = "file";


    /**
     * Each row is {extension with leading dot, MIME type, icon file name in assets}. Lookups
     * compare a lowercased extension that includes the dot with column 0, so entries must stay
     * lowercase; getFileInfo scans every row without stopping, so if an extension were listed
     * twice the later row would win.
     */
    private static final String MIME_MapTable[][] = {//{后缀名， MIME类型，图标文件名}
            {".3gp", "video/3gpp", "ic_video.png"},
            {".apk", "application/vnd.android.package-archive", "ic_apk.png"},
            {".asf", "video/x-ms-asf", "ic_video.png"},
            {".avi", "video/x-msvideo", "ic_video.png"},
            {".bin", "application/octet-stream", "ic_binary.png"},
            {".bmp", "image/bmp", "ic_image.png"},
            {".c", "text/plain", "ic_txt.png"},
            {".class", "application/octet-stream", "ic_binary.png"},
            {".conf", "text/plain", "ic_txt.png"},
            {".cpp", "text/plain", "ic_txt.png"},
            {".doc", "application/msword", "ic_doc.png"},
            {".exe", "application/octet-stream", "ic_binary.png"},
            {".gif", "image/gif", "ic_image.png"},
            {".gtar", "application/x-gtar", "ic_zip.png"},
            {".gz", "application/x-gzip", "ic_zip.png"},
            {".h", "text/plain", "ic_txt.png"},
            {".htm", "text/html", "ic_xml.png"},
            {".html", "text/html", "ic_xml.png"},
            {".jar", "application/java-archive", "ic_zip.png"},
            {".java", "text/plain", "ic_txt.png"},
            {".jpeg", "image/jpeg", "ic_image.png"},
            {".jpg", "image/jpeg", "ic_image.png"},
            {".js", "application/x-javascript", "ic_txt.png"},
            {".log", "text/plain", "ic_txt.png"},
            {".m3u", "audio/x-mpegurl", "ic_audio.png"},
            {".m4a", "audio/mp4a-latm", "ic_audio.png"},
            {".m4b", "audio/mp4a-latm", "ic_audio.png"},
            {".m4p", "audio/mp4a-latm", "ic_audio.png"},
            {".m4u", "video/vnd.mpegurl", "ic_video.png"},
            {".m4v", "video/x-m4v", "ic_video.png"},
            {".mov", "video/quicktime", "ic_video.png"},
            {".mp2", "audio/x-mpeg", "ic_audio.png"},
            {".mp3", "audio/x-mpeg", "ic_audio.png"},
            {".mp4", "video/mp4", "ic_video.png"},
            {".mpc", "application/vnd.mpohun.certificate", "ic_file.png"},
            {".mpe", "video/mpeg", "ic_video.png"},
            {".mpeg", "video/mpeg", "ic_video.png"},
            {".mpg", "video/mpeg", "ic_video.png"},
            {".mpg4", "video/mp4", "ic_video.png"},
            {".mpga", "audio/mpeg", "ic_audio.png"},
            {".msg", "application/vnd.ms-outlook", "ic_outlook.png"},
            {".ogg", "audio/ogg", "ic_audio.png"},
            {".pdf", "application/pdf", "ic_pdf.png"},
            {".png", "image/png", "ic_image.png"},
            {".pps", "application/vnd.ms-powerpoint", "ic_ppt.png"},
            {".ppt", "application/vnd.ms-powerpoint", "ic_ppt.png"},
            {".prop", "text/plain", "ic_txt.png"},
            {".rar", "application/x-rar-compressed", "ic_zip.png"},
            {".rc", "text/plain", "ic_txt.png"},
            {".rmvb", "audio/x-pn-realaudio", "ic_audio.png"},
            {".rtf", "application/rtf", "ic_txt.png"},
            {".sh", "text/plain", "ic_txt.png"},
            {".tar", "application/x-tar", "ic_zip.png"},
            {".tgz", "application/x-compressed", "ic_zip.png"},
            {".txt", "text/plain", "ic_txt.png"},
            {".wav", "audio/x-wav", "ic_audio.png"},
            {".wma", "audio/x-ms-wma", "ic_audio.png"},
            {".wmv", "video/x-ms-wmv", "ic_video.png"},
            {".wps", "application/vnd.ms-works", "ic_doc.png"},
            {".xml", "text/plain", "ic_txt.png"},
            {".z", "application/x-compress", "ic_zip.png"},
            {".zip", "application/zip", "ic_zip.png"},
            {"", "*/*", "ic_file.png"}
    };

    /**
     * Copies fileFrom to fileTo byte for byte, overwriting the target. Returns true only if the
     * whole copy and both closes succeed; any IOException, including a missing source, yields
     * false and may leave a partly written target.
     */
    public static boolean copy(String fileFrom, String fileTo) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(fileFrom);
            out = new FileOutputStream(fileTo);
            byte[] bt = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop; 1024 is only the buffer size,
            // not a limit on file size.
            while ((count = in.read(bt)) > 0) {
                out.write(bt, 0, count);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {

            return false;
        } finally {
            // These closes run on every path; after the explicit closes above they repeat on
            // already-closed streams, which these stream classes accept, and their errors are
            // ignored so they can't change the returned value.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Files over 512000 bytes (500 * 1024) are copied to a millisecond-timestamped file under
     * MTC_DOWNLOAD_PATH, keeping the original extension (.jpeg if none), and that copy is
     * described. Smaller files, or a failed copy, describe the
     * original path. Returns null only if an exception escapes.
     */
    public static FileInfo compressImage(String strFileName) {
        FileInfo fileInfo = null;
        try {
            File file = new File(strFileName);
            boolean bCompress = false;
            // The check is strictly greater, so a file of exactly 512000 bytes is described in
            // place.
            if (file.length() > 512000L) {
                String name = file.getName();
                // The extension is kept as written: photo.PNG gives .PNG and photo gives .jpeg;
                // getFileInfo lowercases it later for the type lookup.
                String ext = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".")) : ".jpeg";
                // Naming by millisecond time keeps copies distinct unless two land in the same
                // millisecond, in which case the later copy overwrites the earlier one.
                String newFile = RCSApp.MTC_DOWNLOAD_PATH + "/" + System.currentTimeMillis() + ext;
                bCompress = FileUtil.copy(strFileName, newFile);
                if (bCompress) {
                    File cFile = new File(newFile);
                    fileInfo = getFileInfo(RCSApp.getInstance(), newFile);
                } else {
                    fileInfo = getFileInfo(RCSApp.getInstance(), strFileName);
                }
            } else {
                fileInfo = getFileInfo(RCSApp.getInstance(), strFileName);
            }
        } catch (Exception e) {
            MyLogger.getLogger("Exception").e("", e);

        }
        return fileInfo;
    }


    /**
     * Builds a micro-size video thumbnail, or returns null when the platform can't make one. The
     * bitmap is also written as PNG to a single tmp.png in MTC_DOWNLOAD_PATH, overwritten on each
     * call; a failed write is only logged and the bitmap is still returned.
     */
    private static Bitmap getVideoThumbnail(String filePath) {
        Bitmap b = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
        if (b == null) {
            return null;
        }
        File temp = new File(RCSApp.MTC_DOWNLOAD_PATH + "/tmp.png");
        try {
            FileOutputStream fos = new FileOutputStream(temp);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            MyLogger.getLogger("Exception").e("", e);
        } catch (IOException e) {
            MyLogger.getLogger("Exception").e("", e);
        }

        return b;
    }

    /**
     * 获取文件路径
     *
     * @param context
     * @param uri
     * @return
     */
    private static String getFileNameByUri(Context context, Uri uri) {
        String fileName = "unknown";
        // Resolution depends on the scheme. A content Uri queries the _data column and keeps
        // "unknown" if the cursor is null or empty. A file Uri becomes an absolute path. Any other
        // scheme yields unknown_ plus the Uri text, which points at no real file. A Uri with no
        // scheme makes getScheme() return null, so this line throws NullPointerException.
        if (uri.getScheme().toString().compareTo(SCHEME_CONTENT) == 0) {// content://开头的uri
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (uri.getScheme().compareTo(SCHEME_FILE) == 0) {// file:///开头的uri
            File file = new File(URI.create(uri.toString()));
            fileName = file.getAbsolutePath();
        } else {
            fileName = fileName + "_" + uri.toString();
        }

        return fileName;
    }

    /**
     * Resolves the Uri to a path first, so the FileInfo's mPath may be a placeholder such as
     * unknown rather than a real file.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        return getFileInfo(context, getFileNameByUri(context, uri));
    }

    /**
     * Returns a new FileInfo rather than null; a null path is treated as empty, and type and icon
     * start as application/octet-stream and ic_binary.png, then are refined by extension.
     */
    public static FileInfo getFileInfo(Context context, String strPath) {
        if (strPath == null)
            strPath = "";

        final FileInfo fileInfo = new FileInfo();
        fileInfo.mPath = strPath;
        fileInfo.mType = "application/octet-stream";
        fileInfo.mTypeIcon = "ic_binary.png";
        // The last dot anywhere in the path counts, so /data/my.app/readme gives the extension
        // .app/readme, which matches no row and leaves the octet-stream defaults.
        int dotposition = strPath.lastIndexOf(".");

        // No extension: the thumbnail is the ic_binary.png asset, or R.drawable.ic_file if that
        // asset can't be opened.
        if (dotposition < 0) {
            InputStream stream;
            try {
                stream = context.getAssets().open(fileInfo.mTypeIcon);
                fileInfo.mThumbnail = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {

                fileInfo.mThumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file);
            }

        } else {
            // Example: /sdcard/Clip.MP4 becomes .mp4, which the table maps to video/mp4 and
            // ic_video.png. Lowercasing uses the default locale.
            String end = strPath.substring(dotposition,
                    strPath.length()).toLowerCase(Locale.getDefault());
            if (end == "")
                try {
                    InputStream stream = context.getAssets().open(fileInfo.mTypeIcon);
                    fileInfo.mThumbnail = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (IOException e) {

                    fileInfo.mThumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file);
                }
            else {
                for (int i = 0; i < MIME_MapTable.length; i++) {
                    if (end.equals(MIME_MapTable[i][0])) {
                        fileInfo.mType = MIME_MapTable[i][1];
                        fileInfo.mTypeIcon = MIME_MapTable[i][2];
                    }
                }

                File file = new File(strPath);
                // Thumbnails come from the file itself only when it exists: image types are scaled
                // to 48 by 48 through ImageUtil, and video types use getVideoThumbnail and may end
                // up null. Missing files and all other types fall back to the icon asset.
                if (fileInfo.mType.contains("image") && file.exists()) {
                    fileInfo.mThumbnail = ImageUtil.getImageThumbnail(strPath, 48, 48);
                } else if (fileInfo.mType.contains("video") && file.exists()) {
                    fileInfo.mThumbnail = getVideoThumbnail(strPath);
                } else {
                    try {
                        InputStream stream = context.getAssets().open(fileInfo.mTypeIcon);
                        fileInfo.mThumbnail = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } catch (IOException e) {

                        fileInfo.mThumbnail = BitmapFactory.decodeResource(
                                context.getResources(), R.drawable.ic_file);
                    }
                }


            }
        }

        return fileInfo;
    }

    public static String getFileType(String fileName) {
        int dotposition = fileName.lastIndexOf(".");
        if (dotposition > 0) {
            String end = fileName.substring(dotposition, fileName.length()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < MIME_MapTable.length; i++) {
                if (end.equals(MIME_MapTable[i][0])) {
                    return MIME_MapTable[i][1];
                }
            }
        }
        return "*/*";
    }

    public static void openFile(Context context, File file) {
        if (file.getAbsolutePath().contains(context.getFilesDir().getPath())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file), "image/*");
            context.startActivity(intent);
        } else {
            Intent openFileIntent = new Intent();
            openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openFileIntent.setAction(Intent.ACTION_VIEW);
            String type = getFileInfo(context, file.getAbsolutePath()).mType;
            openFileIntent.setDataAndType(Uri.fromFile(file),
                    type);
            context.startActivity(openFileIntent);
        }
    }


    /**
     * Returns free space on external storage in kilobytes, or 0 when it isn't mounted. Example:
     * 1000 available blocks of 4096 bytes give 1000 * 4096 / 1024 = 4000 KB; multiplying before
     * dividing keeps block sizes under 1024 bytes from truncating to zero.
     */
    public static long getSDCardAvailBlocks() {
        File sdcardDir = null;
        long availSize = 0;
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());

            long blockSize = sf.getBlockSize();

            long blockCount = sf.getBlockCount();

            long availCount = sf.getAvailableBlocks();
            availSize = availCount * blockSize / 1024;
        }
        return availSize;
    }


    /**
     * Same kilobyte calculation for the internal data partition, without a mount check.
     */
    public static long getDataAvailBlocks() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availSize = stat.getAvailableBlocks();
        long avail = availSize * blockSize / 1024;// 容量
        return avail;
    }


    /**
     * Plain holder filled by getFileInfo with mPath, mType, mTypeIcon and mThumbnail; name and
     * sendType are set only by callers.
     */
    public static class FileInfo {
        private String name = "";
        public String mTypeIcon;
        public String mType;
        public String mPath;
        public int sendType;
        public Bitmap mThumbnail;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Encodes a bitmap as PNG bytes, or returns null for a null bitmap; PNG is lossless, so
         * the quality value 100 has no effect.
         */
        public static byte[] bitmapToBytes(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            //将Bitmap转换成字节数组
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            byte[] bs = os.toByteArray();
            try {
                os.close();
            } catch (IOException e) {
                MyLogger.getLogger("Exception").e("", e);
            }
            return bs;
        }

        public void setSendType(int sendType) {
            this.sendType = sendType;
        }
    }

}
