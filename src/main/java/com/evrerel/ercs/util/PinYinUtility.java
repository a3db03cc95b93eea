/*
 * Converts Chinese text to lowercase, toneless Hanyu Pinyin through pinyin4j and orders strings by
 * that spelling. A probe run when the class loads decides whether compare uses this ordering or
 * falls back to a Collator for Locale.CHINA. converterToPinYin stores its results in two
 * SparseArrays keyed by String.hashCode, and comparePinYin calls it for both arguments on every
 * comparison.
 */
package com.evrerel.ercs.util;

import android.text.TextUtils;
import android.util.SparseArray;

import java.text.Collator;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtility {

    /**
     * Values are keyed by hashCode, while pinyinCacheKeys keeps the source string for each key. A
     * hash collision is therefore caught by equals and the entry is replaced rather than returned.
     * Entries are never removed.
     */
    private static SparseArray<String> pinyinCache = new SparseArray<String>();
    private static SparseArray<String> pinyinCacheKeys = new SparseArray<String>();
    private static final Collator chCollator = Collator.getInstance(Locale.CHINA);

    private static boolean isPinYinAvailable = true;

    static {
        // Runs one pinyin comparison when the class loads. Any Exception turns isPinYinAvailable
        // off for good, after which compare uses the collator.
        try {
            PinYinUtility.comparePinYin("\u554a","\u5440");
        } catch (Exception e) {
            isPinYinAvailable = false;
        }
    }

    /**
     * Builds a short key: each char above 128 becomes the first letter of its first pinyin
     * reading, and a char above 128 with no reading is dropped. Chars at or below 128 are kept
     * unchanged, and null or empty input returns null.
     */
    public static String getSortKey(String chinese) {

        if (TextUtils.isEmpty(chinese)) {
            return null;
        }

        StringBuilder pinyin = new StringBuilder();
        char[] nameChar = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < nameChar.length; i++) {
            if (nameChar[i] > 128) {
                try {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(nameChar[i],
                            defaultFormat);
                    if (temp != null) {
                        pinyin.append(temp[0].charAt(0));
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pinyin.append(nameChar[i]);
            }
        }
        return pinyin.toString();
    }

    /**
     * Chars above 256 become their full first pinyin reading, or stay unchanged when pinyin4j has
     * none. A char whose conversion throws is dropped, and a char with several readings always
     * takes the first one.
     */
    public static String converterToPinYin(String chinese) {
        if (TextUtils.isEmpty(chinese)) {
            return null;
        }

        // A cached value is used only if the stored key equals chinese, so two strings with the
        // same hash never share a result; the later one overwrites the entry.
        String result = chinese.equals(pinyinCacheKeys.get(chinese.hashCode()))
                ? pinyinCache.get(chinese.hashCode()) : null;
        if (result == null) {
            StringBuilder pinyin = new StringBuilder();
            char[] nameChar = chinese.toCharArray();
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            for (int i = 0; i < nameChar.length; i++) {
                if (nameChar[i] > 256) {
                    try {
                        String[] temp = PinyinHelper.toHanyuPinyinStringArray(nameChar[i],
                                defaultFormat);
                        if (temp != null) {
                            pinyin.append(temp[0]);
                        } else {
                            pinyin.append(nameChar[i]);
                        }
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    pinyin.append(nameChar[i]);
                }
            }
            result = pinyin.toString();
            pinyinCache.put(chinese.hashCode(), result);
            pinyinCacheKeys.put(chinese.hashCode(), chinese);
        }
        return result;
    }

    public static int compare(String str1, String str2) {
        if (isPinYinAvailable) {
            return comparePinYin(str1, str2);
        } else {
            return defCompare(str1, str2);
        }
    }

    /**
     * Empty or null input converts to null and sorts after any non-null input. Otherwise chars are
     * compared in lowercase up to the shorter length. At the first difference, two letters or two
     * non-letters compare by char code, and a letter, as judged by StringUtils.isLetter, sorts
     * first. For example, abc vs ab1 gives -1 at index 2, and a shared prefix falls back to the
     * length difference, so ab vs abc gives -1.
     */
    public static int comparePinYin(String str1, String str2) {

        String str1P = converterToPinYin(str1);
        String str2P = converterToPinYin(str2);

        if ((str1P == null) && (str2P == null)) {
            return 0;
        } else if ((str1P != null) && (str2P == null)) {
            return -1;
        } else if ((str1P == null) && (str2P != null)) {
            return 1;
        } else {
            int len1 = str1P.length();
            int len2 = str2P.length();
            int len = Math.min(len1, len2);

            char[] arr1 = str1P.toLowerCase().toCharArray();
            char[] arr2 = str2P.toLowerCase().toCharArray();

            for (int i = 0; i < len; ++i) {
                if (arr1[i] != arr2[i]) {
                    boolean isLetter1 = StringUtils.isLetter(arr1[i]);
                    boolean isLetter2 = StringUtils.isLetter(arr2[i]);
                    if (isLetter1 && isLetter2) {
                        return arr1[i] - arr2[i];
                    } else if (isLetter1 && !isLetter2) {
                        return -1;
                    } else if (!isLetter1 && isLetter2) {
                        return 1;
                    } else {
                        return arr1[i] - arr2[i];
                    }
                }
            }
            return len1 - len2;
        }
    }

    /**
     * Gives the locale-aware order of the shared Collator, which compare uses when the pinyin
     * probe failed.
     */
    public static int defCompare(String str1, String str2) {
        return chCollator.compare(str1, str2);
    }
}
