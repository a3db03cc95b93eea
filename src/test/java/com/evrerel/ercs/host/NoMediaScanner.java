package com.evrerel.ercs.host;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Host set-up: no media provider runs here, so the media scanner that turns a camera intent's file:// output
 * into the provider's uri (an app targeting API 19 hands file:// uris on) keeps the file's own uri.
 */
@Implements(MediaStore.class)
public class NoMediaScanner {
    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
