package com.evrerel.ercs.util;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtil {

    public static void setCursorToEnd(EditText editText) {
        CharSequence text = editText.getText();
        editText.setSelection(text == null ? 0 : text.length());
    }

    /** shows the text, or clears the view when there is none */
    public static void setMessage(TextView view, String message) {
        if (TextUtils.isEmpty(message)) {
            view.setText("");
        } else {
            view.setText(message);
        }
    }
}
