/*
 * Mirrors every watcher added or removed through the overrides in its own list, so
 * clearTextChangedListeners can unregister them all from the EditText without the caller holding
 * references.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText that can drop all the TextWatchers added to it at once.
 */
public class ExtendedEditText extends EditText {

    /**
     * Null until the first watcher is added.
     */
    private List<TextWatcher> watchers;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (watchers == null) {
            watchers = new ArrayList<TextWatcher>();
        }
        // Adding the same watcher twice stores it twice.
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (watchers != null) {
            watchers.remove(watcher);
        }
        super.removeTextChangedListener(watcher);
    }

    public void clearTextChangedListeners() {
        if (watchers != null) {
            for (TextWatcher watcher : watchers) {
                // Calls super directly because the overridden remove would change watchers during
                // this loop, and the iteration would throw ConcurrentModificationException.
                super.removeTextChangedListener(watcher);
            }
            watchers.clear();
        }
    }
}
