/*
 * Dialog showing a title, two unit labels, and pickers for hours 0-23 and minutes 0-59 that start
 * at the given values. OK calls the listener and then dismisses; Cancel only dismisses. The
 * pickers exist only after onCreate, so the getters work once the dialog has been shown.
 */
package com.evrerel.ercs.mail.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evrerel.ercs.R;

/**
 * 选择小时和分钟的对话框（刷新频率、免打扰时间）
 */
public class MailSetTmeDialog extends Dialog {

    /**
     * getDate receives no values, so the implementation reads the choice back through
     * getSettingHour and getSettingMinute.
     */
    public interface DateDialogListener {
        void getDate();
    }

    private int hour;
    private int minute;
    private String title;
    private String unit1;
    private String unit2;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private DateDialogListener listener;

    public MailSetTmeDialog(Context context, int hour, int minute, String title, String unit1, String unit2) {
        super(context);
        this.hour = hour;
        this.minute = minute;
        this.title = title;
        this.unit1 = unit1;
        this.unit2 = unit2;
    }

    public void setOnDateDialogListener(DateDialogListener listener) {
        this.listener = listener;
    }

    /**
     * hourPicker stays null until onCreate runs; calling this before the dialog is shown throws
     * NullPointerException.
     */
    public int getSettingHour() {
        return hourPicker.getValue();
    }

    public int getSettingMinute() {
        return minutePicker.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android refuses window feature requests after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mail_set_time);
        ((TextView) findViewById(R.id.mail_time_title)).setText(title);
        ((TextView) findViewById(R.id.mail_set_time_txt1)).setText(unit1);
        TextView txt2 = (TextView) findViewById(R.id.mail_set_time_txt2);
        // A null second unit hides its label instead of showing empty text.
        if (unit2 == null) {
            txt2.setVisibility(View.GONE);
        } else {
            txt2.setText(unit2);
        }
        hourPicker = (NumberPicker) findViewById(R.id.mail_set_time_hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // The range is set before the value so the starting value is checked against 0..23 and not
        // against the picker's prior limits.
        hourPicker.setValue(hour);
        minutePicker = (NumberPicker) findViewById(R.id.mail_set_time_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minute);
        findViewById(R.id.mail_set_time_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.mail_set_time_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, OK behaves like Cancel.
                if (listener != null) {
                    listener.getDate();
                }
                dismiss();
            }
        });
    }
}
