package com.evrerel.ercs.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** Host set-up: external storage is mounted, as on a device (in every test: Robolectric resets ShadowEnvironment's state after each). */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
