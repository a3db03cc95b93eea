package com.evrerel.ercs.util;

import android.content.Context;

import com.evrerel.ercs.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small helpers; dip2px comes from CommonUtil.
 */
public class Utility extends CommonUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("^(\\+86)?1[0-9]{10}$");

    public static long stringToLong(String date, String pattern) {
        return parseTime(date, pattern);
    }

    /** last path segment of a URL, without its query */
    public static String getFilenameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean checkPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    public static String getFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** today "HH:mm", yesterday "昨天 HH:mm", this year "MM-dd HH:mm", else the full date */
    public static String getDetailFormattedTime(Context context, long milliseconds) {
        Calendar now = Calendar.getInstance();
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(milliseconds);
        Calendar y = (Calendar) now.clone();
        y.add(Calendar.DAY_OF_YEAR, -1);
        boolean yesterday = y.get(Calendar.YEAR) == t.get(Calendar.YEAR)
                && y.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR);
        String pattern;
        if (now.get(Calendar.YEAR) == t.get(Calendar.YEAR) || yesterday) {
            int days = now.get(Calendar.DAY_OF_YEAR) - t.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                pattern = "HH:mm";
            } else if (yesterday) {
                pattern = "'" + context.getString(R.string.msg_time_yestoday) + "' HH:mm";
            } else {
                pattern = "MM-dd HH:mm";
            }
        } else {
            pattern = "yyyy-MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }
}
