/*
 * Static helpers that share no state: phone-number checks and +86 prefixing, string and error
 * lookup by resource name through the application instance, date parsing and formatting,
 * dp-to-pixel conversion, reads from org.json and fastjson objects that fall back to a default,
 * HTML highlighting of a key inside a text, and readable file sizes.
 */
package com.evrerel.ercs.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CommonUtil {


	/**
	 * 验证手机号格式
	 * 
	 * @param str
	 * @return
	 */
	public static boolean validatePhoneNum(String str) {
		// An optional +86, then 1 and exactly ten more digits: "10000000000" and "+8610000000000"
		// match, a twelve-digit number does not.
		final String regex = "^(\\+86)?1[0-9]{10}$";
		return str.matches(regex);
	}

	/**
	 * 将手机号转成标准格式
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static String formatPhoneNum(String phoneNum) {
		if (TextUtils.isEmpty(phoneNum))
			return "";

		// Numbers that already carry the prefix come back unchanged, URL-encoded forms included;
		// any other number gains it, so "10000000000" becomes "+8610000000000".
		if (phoneNum.startsWith("+86") || phoneNum.startsWith("%2b86")|| phoneNum.startsWith("%2B86"))
			return phoneNum;

		String result = "+86" + phoneNum;
		return result;
	}

	/**
	 * 去掉+86
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static String getPhoneNum(String phoneNum) {
		if (TextUtils.isEmpty(phoneNum))
			return "";
		return phoneNum.replace("+86", "");
	}

	/**
	 * 根据字符串资源名返回字符串
	 * 
	 * @param name
	 * @return
	 */
	public static String getStringResByName(String name) {
		String result = "";
		try {
			Application context = RCSApp.getInstance();
			ApplicationInfo appInfo = context.getApplicationInfo();
			// getIdentifier gives 0 for an unknown name, getString(0) then throws
			// Resources.NotFoundException, and the catch leaves the result as "".
			int resID = context.getResources().getIdentifier(name, "string",
					appInfo.packageName);
			result = context.getString(resID);
			if (result == null) {
				result = "";
			}
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
		return result;
	}

	/**
	 * 根据errorID返回字符串
	 * 
	 * @param id
	 * @return
	 */
	public static String getErrorMessage(int id) {
		// 先根据完整错误码字符串取值
		String result = CommonUtil.getStringResByName("error_" + id);
		// Otherwise the generic "error" resource serves as a format pattern that takes the id as
		// its argument.
		if (TextUtils.isEmpty(result)) {
			// 如果完整错误码没有对应的值 走默认提示
			result = String
					.format(CommonUtil.getStringResByName("error"), id);
		}

		return result;
	}

	/**
	 * 将时间字符串转为时间戳
	 * 
	 * @param dateString
	 * @return
	 */
	public static long parseTime(String dateString, String pattern) {
		long timestamp = 0;

		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					pattern, Locale.getDefault());
			Date date = simpleDateFormat.parse(dateString);
			timestamp = date.getTime();
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			// Null text, unparseable text or a bad pattern all return the current time instead of
			// 0.
			timestamp = System.currentTimeMillis();			
		}

		return timestamp;

	}

	/**
	 * 得到系统时间的字符串格式
	 * 
	 * @return
	 */
	public static String getCurrentTime(String timeformat) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeformat,
				Locale.getDefault());
		Date date = new Date();
		String result = simpleDateFormat.format(date);
		return result;
	}
	
	/** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static int dip2px(Context context, float dpValue) {   
        final float scale = context.getResources().getDisplayMetrics().density;   
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.0, cast to 5.
        return (int) (dpValue * scale + 0.5f);   
    }

    /**
     * 取json值
     */
    public static String getJsonStringValue(String key, String defaultValue, JSONObject json) {
        String value = defaultValue;

        try {
            value = json.getString(key);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * 取json布尔值
     */
    public static boolean getJsonBooleanValue(String key, boolean defaultValue, JSONObject json) {
        boolean value = defaultValue;

        try {
            value = json.getBoolean(key);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * 取json数值
     */
    public static int getJsonIntValue(String key, int defaultValue,com.alibaba.fastjson.JSONObject json) {
        int value = defaultValue;

        try {
            // fastjson's getIntValue returns 0 for an absent key, so defaultValue survives only
            // when json is null or the value cannot be converted to an int.
            value = json.getIntValue(key);
        } catch (Exception e) {
        }

        return value;
    }


    /**
     * 取json值
     */
    public static String getJsonStringValue(String key, String defaultValue,com.alibaba.fastjson.JSONObject json) {
        String value = defaultValue;

        try {
        	// fastjson's getString returns null for an absent key, and this check keeps
        	// defaultValue in that case.
        	String tempValue = json.getString(key);
        	if (tempValue != null){
        		value = json.getString(key);
        	}
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * 取json布尔值
     */
    public static boolean getJsonBooleanValue(String key, boolean defaultValue,com.alibaba.fastjson.JSONObject json) {
        boolean value = defaultValue;

        try {
            // Likewise getBooleanValue gives false, not defaultValue, for an absent key.
            value = json.getBooleanValue(key);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * 取json数值
     */
    public static int getJsonIntValue(String key, int defaultValue, JSONObject json) {
        int value = defaultValue;

        try {
            value = json.getInt(key);
        } catch (Exception e) {
        }

        return value;
    }

	/**
	 * Finds the first case-insensitive occurrence of key in lookupkey and returns lookupkey as an
	 * HTML body with each matched character in its own font tag of the given color resource; with
	 * no match or a blank key the body is empty. For key "ab" and lookupkey "xAbY" the body is
	 * "x", then "A" and "b" each wrapped, then "Y"; matched characters keep lookupkey's case.
	 */
	public static String getSearchTextHtml(Context context, String key,
			String lookupkey, int color) {
		// Every loop starts at index 1: index 0 holds an empty string and each later element one
		// character (split("") no longer gives the leading empty string itself).
		String[] arrKey = ("\0" + key.trim()).split("");
		arrKey[0] = "";
		String[] arrLookupKey = ("\0" + lookupkey.trim()).split("");
		arrLookupKey[0] = "";
		Boolean tag = false;
		int j = 1;
		int k = 0;
		int keylength = arrLookupKey.length;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<html><body>");
		if (arrKey.length > 1) {
			// Tries each start position j; after a full match the break keeps j at the start,
			// otherwise j ends at keylength with tag still false.
			for (j = 1; j < keylength; j++) {
				if (arrKey[1].toLowerCase().equals(arrLookupKey[j].toLowerCase())) {
					// Compares key character i with lookupkey at j + i - 1 until a mismatch or the
					// end of lookupkey; tag is set only when the last key character matches, so a
					// key running past the end is no match.
					for (int i = 1; i < arrKey.length && (j + i) <= keylength ; i++) {
						if (arrKey[i].toLowerCase().equals(
								arrLookupKey[j + i - 1].toLowerCase())) {
							if (i == arrKey.length - 1) {
								tag = true;
							}
						} else {
							break;
						}
					}
				}
				if (tag) {
					break;
				}
			}
		}
		if (tag) {
			k = 0;
			if (j > 0) {
				// Copies lookupkey up to the match start; slot 0 is the empty placeholder, so for
				// "xAbY" with j at 2 this adds only "x".
				for (k = 0; k < j; k++) {
					stringBuilder.append(arrLookupKey[k]);
				}
			}
			int i = 1;
			for (i = 1; i < (arrKey.length); i++) {
				stringBuilder.append("<font color="
						+ context.getResources().getColor(color) + ">");
				stringBuilder.append(arrLookupKey[j + i - 1]);
				stringBuilder.append("</font>");
			}
			// After the loop i equals arrKey.length and k equals j, so k + i - 1 is the first
			// index past the match: 2 + 3 - 1 = 4, giving "Y" in the example.
			if (keylength > k + i - 1) {
				for (int l = k + i - 1; l < keylength; l++) {
					stringBuilder.append(arrLookupKey[l]);
				}
			}
		}
		stringBuilder.append("</body></html>");
		return stringBuilder.toString();
	}

	public static String formatFileSize(int fileSize) {
		// The "#.00" pattern always prints two decimals: 1536 bytes gives 1.5 and "1.50KB", 500
		// gives "500.00B"; zero and negative sizes keep "0B".
		DecimalFormat decimalFormat = new DecimalFormat("#.00");
		String fileSizeString = "0B";
		if (fileSize > 0) {
		if (fileSize < 1024) {
			fileSizeString = decimalFormat.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
			fileSizeString = decimalFormat.format(fileSize / 1024.0) + "KB";
		} else if (fileSize < 1073741824) {
			fileSizeString = decimalFormat
					.format(fileSize / 1048576.0D) + "MB";
		} else {
			fileSizeString = decimalFormat
					.format(fileSize / 1073741824.0D) + "GB";
		}
	}
		return fileSizeString;
	}

}
