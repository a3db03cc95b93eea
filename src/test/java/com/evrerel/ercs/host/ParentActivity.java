package com.evrerel.ercs.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Host set-up: getParent() gives the activity group that started a child activity, getCurrentFocus() the view
 * that holds the focus in the window, and showDialog(id, args) creates the dialog with its args
 * (onCreateDialog(int, Bundle)), as on a device.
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

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        if (!dialogs.containsKey(id)) {
            Dialog dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        return super.showDialog(id, args);
    }
}
