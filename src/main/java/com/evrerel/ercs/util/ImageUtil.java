/*
 * Decodes pictures at reduced size with two BitmapFactory calls: one reads only the bounds to
 * choose a power-of-two inSampleSize, and one decodes the pixels. It also reads EXIF rotation,
 * rotates, crops thumbnails and saves JPEG. Errors are logged to the "all" logger and turned into
 * 0, null or false.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture helpers: EXIF rotation, scaled decoding, saving.
 */
public class ImageUtil {

    private static final MyLogger sLogger = MyLogger.getLogger("all");
    /** longest side of a picture sent from zipPicture */
    private static final int ZIP_MAX_SIDE = 1280;

    /** rotation in degrees recorded in the picture's EXIF data, 0 if none */
    public static int readPictureDegree(String path) {
        try {
            // A missing tag defaults to normal, and mirrored orientations also fall to 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            sLogger.e("", e);
            return 0;
        }
    }

    public static Bitmap rotatePicture(Bitmap bitmap, int degree) {
        // Null and multiples of 360 return the same object. -90 still rotates, since -90 % 360 is
        // -90.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new bitmap; the original is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        // Stretches to the exact size, so the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int sampleSize(int w, int h, int reqW, int reqH) {
        int sample = 1;
        // Doubles while both halved sides still reach the request, so neither side drops below it.
        // For example, 4000 x 3000 asked for 1000 x 1000 stops at 2, because 3000 / 4 = 750 is too
        // small, and decodes 2000 x 1500.
        while (w / (sample * 2) >= reqW && h / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return sample;
    }

    /** decodes the file at about reqW x reqH (power-of-two sampling, no upscaling) */
    public static Bitmap decodeScaleImage(String path, int reqW, int reqH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The bounds-only decode fills outWidth and outHeight without pixels. An unreadable file
        // leaves them at -1, which gives sample 1 for positive requests and a null second decode.
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, reqW, reqH);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** a thumbnail of exactly width x height cut from the middle of the picture, or null */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        Bitmap bitmap = decodeScaleImage(path, width, height);
        if (bitmap == null) {
            return null;
        }
        // Scales to cover the size and crops the centre. OPTIONS_RECYCLE_INPUT recycles the
        // intermediate decode.
        return android.media.ThumbnailUtils.extractThumbnail(bitmap, width, height,
                android.media.ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** the picture behind the uri, decoded down to at most ZIP_MAX_SIDE px a side */
    public static Bitmap zipPicture(Context context, Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            // The bounds pass consumes the stream, so it is closed and the uri is opened again for
            // the pixel decode.
            in.close();
            int sample = 1;
            // Halves until the longer side fits. For 4000 x 3000: 4000 > 1280, then 2000 > 1280,
            // then 1000 fits, so sample 4 gives a 1000 x 750 result.
            while (Math.max(opts.outWidth, opts.outHeight) / sample > ZIP_MAX_SIDE) {
                sample *= 2;
            }
            opts.inSampleSize = sample;
            opts.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            // Returned unrotated, and null if the content cannot be decoded.
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            sLogger.e("", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    sLogger.e("", e);
                }
            }
        }
    }

    /** writes the bitmap as JPEG to path */
    public static boolean saveMyBitmap(String path, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            // JPEG at quality 90, so any alpha is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            sLogger.e("", e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    sLogger.e("", e);
                }
            }
        }
    }
}
