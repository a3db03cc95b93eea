package com.evrerel.ercs.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up: getParent() gives the activity group that started a child activity, and getCurrentFocus() the view
 * that holds the focus in the window, as on a device.
 */
@Implements(Activity.class)
public class ParentActivity extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
        Activity set = super.getParent();
        return set != null ? set : ReflectionHelpers.getField(realActivity, "mParent");
    }

    @Implementation
    @Override
    protected View getCurrentFocus() {
        View set = super.getCurrentFocus();
        return set != null || realActivity.getWindow() == null ? set : realActivity.getWindow().getCurrentFocus();
    }
}
