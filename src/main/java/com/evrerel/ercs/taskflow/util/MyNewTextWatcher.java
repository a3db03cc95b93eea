/*
 * Watches an EditText with a length limit. It shows the tip as a hint only while the field is
 * empty, turns the text red and shows a centred toast when the length reaches exactly length+1,
 * and restores the cor3 colour once the length drops back below length+1.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

public class MyNewTextWatcher implements TextWatcher {

    private String tip;
    private int length;
    private Context context;
    private String toastString;
    private EditText mEditText;

    public MyNewTextWatcher(String tip, int length, Context context, EditText mEditText, String toast) {
        this.tip = tip;
        this.length = length;
        this.context = context;
        this.mEditText = mEditText;
        this.toastString = toast;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ("".equals(mEditText.getText().toString())) {
            mEditText.setHint(tip);
        } else {
            mEditText.setHint("");
        }
        // Fires only on the exact length: with length 20, typing the 21st character shows the
        // toast but the 22nd does not, and a paste that jumps from 19 to 25 characters never shows
        // it.
        if (s != null && s.toString().length() == length + 1) {
            MyLogger.getLogger().e("toast");
            mEditText.setTextColor(Color.RED);
            Toast toast = Toast.makeText(context, toastString, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && (s.toString().length() < length + 1)) {
            mEditText.setTextColor(context.getResources().getColor(R.color.cor3));
        }
    }

}
