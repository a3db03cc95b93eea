// Stand-in for the VoIP SDK's video capture/renderer com.cyvabex.cloud.zmf.ZmfVideo (native, not
// served): renderers are plain SurfaceViews that draw nothing; no camera is opened.
package com.cyvabex.cloud.zmf;

import android.content.Context;
import android.view.SurfaceView;

public class ZmfVideo {
    public static String CaptureFront = "front";
    public static String CaptureBack = "back";

    public static int initialize(Context context) {
        return 0;
    }

    public static void terminate() {
    }

    public static int captureStart(String capture, int width, int height, int frameRate) {
        return 0;
    }

    public static void captureStopAll() {
    }

    public static SurfaceView renderNew(Context context) {
        return new SurfaceView(context);
    }

    public static int renderStart(SurfaceView view) {
        return 0;
    }

    public static int renderStop(SurfaceView view) {
        return 0;
    }

    public static int renderAdd(SurfaceView view, String source, int index, int mode) {
        return 0;
    }

    public static void renderRemoveAll(SurfaceView view) {
    }
}
