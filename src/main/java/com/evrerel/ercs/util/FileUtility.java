/*
 * File helpers over Apache commons-io. They catch IOException, log it to the "all" logger and
 * report failure as false instead of throwing.
 */
package com.evrerel.ercs.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtility {

    private static final MyLogger sLogger = MyLogger.getLogger("all");

    /** copies the stream into destFile (parents made); buffer may be null */
    public static boolean copyFile(InputStream in, File destFile, byte[] buffer) {
        OutputStream out = null;
        try {
            File parent = destFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(destFile);
            if (buffer == null) {
                IOUtils.copy(in, out);
            } else {
                // copyLarge reuses the caller's buffer instead of allocating one.
                IOUtils.copyLarge(in, out, buffer);
            }
            return true;
        } catch (IOException e) {
            sLogger.e("", e);
            return false;
        } finally {
            // Only out is closed here; the input stream stays with the caller.
            IOUtils.closeQuietly(out);
        }
    }

    public static boolean copyFile(File src, File dest) {
        try {
            FileUtils.copyFile(src, dest);
            return true;
        } catch (IOException e) {
            sLogger.e("", e);
            return false;
        }
    }

    /** mode written as in the shell, e.g. 777 or 755 (owner and others digits) */
    public static void chmod(String path, int mode) {
        File file = new File(path);
        // Only the owner and others digits count and the group digit is ignored, so 754 gives
        // owner 7 and others 4.
        int owner = mode / 100 % 10;
        int others = mode % 10;
        // Clears every permission for everyone first, so only the bits set below remain.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        // A bit in others grants it to everyone, owner included; otherwise an owner bit grants it
        // to the owner only. So 755 opens read and execute to all and keeps write owner-only.
        file.setReadable((owner & 4) != 0 || (others & 4) != 0, (others & 4) == 0);
        file.setWritable((owner & 2) != 0 || (others & 2) != 0, (others & 2) == 0);
        file.setExecutable((owner & 1) != 0 || (others & 1) != 0, (others & 1) == 0);
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        // A path with no separator gives the whole string, and a trailing separator gives an empty
        // name.
        return filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
    }

    public static boolean deleteFile(File file) {
        // False for null, a directory or a missing file.
        return file != null && file.isFile() && file.delete();
    }

    /** deletes the folder with everything in it */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        return FileUtils.deleteQuietly(dir);
    }
}
