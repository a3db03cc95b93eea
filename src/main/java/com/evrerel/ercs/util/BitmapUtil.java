/*
 * Builds square avatar bitmaps in memory. getBitmapEntitys lays out slots on a GROUP_SIZE canvas,
 * and getCombineBitmaps pairs them by index with member bitmaps, scaling each into its slot over a
 * gray fill. Letter tiles, PNG saving and a two-pass box blur stand alone, and no state is kept
 * between calls.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Group avatars (2 or 4 slots), name avatars and blur.
 */
public class BitmapUtil {

    /** side of a combined group avatar in px */
    private static final int GROUP_SIZE = 120;
    private static final int GAP = 2;
    private static final String CACHE_DIR = "/Asst/cache/";
    private static final int[] NAME_COLORS = {0xFF2D8CF0, 0xFF4CAF50, 0xFFF5A623, 0xFFE04B4B, 0xFF7E57C2};

    public static class MyBitmapEntity {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /** slots of a group avatar: 2 side by side, else a 2x2 grid */
    public static List<MyBitmapEntity> getBitmapEntitys(int count) {
        List<MyBitmapEntity> list = new ArrayList<MyBitmapEntity>();
        // Two slots plus GAP fill the width: (120 - 2) / 2 = 59 px a side, so the second column
        // starts at 61 and ends exactly at 120.
        float side = (GROUP_SIZE - GAP) / 2f;
        // Any count other than 2, even 1 or 3, yields four grid slots.
        for (int i = 0; i < (count == 2 ? 2 : 4); i++) {
            MyBitmapEntity e = new MyBitmapEntity();
            e.width = side;
            e.height = side;
            e.x = (i % 2) * (side + GAP);
            // Two slots are centred vertically at y = (120 - 59) / 2 = 30.5, while grid rows sit
            // at 0 or 61.
            e.y = count == 2 ? (GROUP_SIZE - side) / 2f : (i / 2) * (side + GAP);
            list.add(e);
        }
        return list;
    }

    public static Bitmap getCombineBitmaps(List<MyBitmapEntity> entities, List<Bitmap> bitmaps) {
        Bitmap result = Bitmap.createBitmap(GROUP_SIZE, GROUP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.parseColor("#FFDDDDDD"));
        // Stops at the shorter list and skips null bitmaps, so unfilled slots keep the gray
        // background.
        for (int i = 0; i < entities.size() && i < bitmaps.size(); i++) {
            MyBitmapEntity e = entities.get(i);
            Bitmap b = bitmaps.get(i);
            if (b != null) {
                Rect dst = new Rect((int) e.x, (int) e.y, (int) (e.x + e.width), (int) (e.y + e.height));
                canvas.drawBitmap(b, null, dst, null);
            }
        }
        return result;
    }

    /** a square with the last character of the name */
    public static Bitmap getNameBitmap(String name) {
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String text = name == null || name.length() == 0 ? "?" : name.substring(name.length() - 1);
        // A one-character string hashes to its char code, so the index is never negative and equal
        // characters share a colour: 'A' is 65, and 65 % 5 = 0 picks the first colour.
        canvas.drawColor(NAME_COLORS[Math.abs(text.hashCode()) % NAME_COLORS.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so this offset puts the text's visual middle on
        // the tile's middle.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, size / 2f, y, paint);
        return bitmap;
    }

    /** writes <external storage>/Asst/cache/<name>.png */
    public static void saveMyBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** box blur of the given radius (px), on a copy */
    public static Bitmap blur(Context context, Bitmap source, float radius) {
        // The radius is truncated and is at least 1: 2.7 gives 2, and 0.5 gives 1.
        int r = Math.max(1, (int) radius);
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pix = new int[w * h];
        source.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Rows go into tmp, then columns go back into pix. Together the two passes average a (2r +
        // 1) square.
        boxPass(pix, tmp, w, h, r, true);
        boxPass(tmp, pix, w, h, r, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clamped to the line, and n counts only the pixels read, so edge
                // pixels average fewer samples rather than darkening.
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = in[horizontal ? l * w + k : k * w + l];
                    // The unsigned shift keeps alpha from sign-extending, and the other channels
                    // are masked.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[horizontal ? l * w + i : i * w + l] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
