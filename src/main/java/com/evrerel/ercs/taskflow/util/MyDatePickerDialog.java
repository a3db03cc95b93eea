package com.evrerel.ercs.taskflow.util;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * DatePickerDialog whose callers set their own buttons; the built-in date-set callback stays off.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onStop() {
    }
}
