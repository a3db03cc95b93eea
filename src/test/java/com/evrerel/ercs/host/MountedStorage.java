package com.evrerel.ercs.host;

import android.os.Environment;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

/** Host set-up: external storage is mounted, as on a device. */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {
    static {
        setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Resetter
    public static void reset() {
        ShadowEnvironment.reset();
        setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
