/*
 * Two static formatters for the plugin center screens. getShortVersion trims a version string to a
 * short label prefixed with V, and getShowSize turns a size counted in K into a K, M or G label.
 * Neither keeps any state.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import java.text.DecimalFormat;

public class PluginUtil {
    /**
     * 截取前8位描述，用于显示,确保界面显示效果美观
     */
    public static String getShortVersion(String version) {
        try {
            if (version != null && !"".equals(version)) {
                String sversion = "";
                int indexFirstNumber = 0;
                for (int i = 0; i < version.length(); i++) {
                    char c = version.charAt(i);
                    if (c >= '0' && c <= '9') {
                        indexFirstNumber = i;
                        break;
                    }
                }
                sversion = version.substring(indexFirstNumber);
                if (sversion.length() > 8) {
                    sversion = sversion.substring(0, 8);
                }
                if (sversion.endsWith(".")) {
                    sversion = sversion.substring(0, sversion.lastIndexOf("."));
                }
                version = "V" + sversion;
            } else {
                version = "";
            }
        } catch (Exception e) {
            return version;
        }
        return version;

    }

    /**
     * 将以K为单位的大小换算为显示文字
     */
    public static String getShowSize(String size) {
        DecimalFormat df = new DecimalFormat("#.##");

        // A null or unparseable size leaves l at 0, so it lands in the K branch and the raw string
        // is echoed with K appended.
        Long l = 0L;
        try {
            l = Long.valueOf(size.trim());
        } catch (Exception | Error e) {
        }
        String result = "";
        // For example, "1536" becomes 1.5 and then "1.5M". Values of 1048576 and above use G, so
        // 2097152 gives "2G". Below 1024, including negatives, the untrimmed input gets K.
        if (l < (1024 * 1024) && l >= 1024) {
            String i = df.format(l / 1024.0);
            if(i.endsWith(".00")){
                i = i.substring(0, i.length() - 3);
            }else if(i.endsWith(".0")){
                i = i.substring(0, i.length() - 2);
            }

            result = i + "M";
        } else if(l < 1024){
            result = size + "K";
        } else{
            String i = df.format(l / (1024.0 * 1024.0));
            if(i.endsWith(".00")){
                i = i.substring(0, i.length() - 3);
            }else if(i.endsWith(".0")){
                i = i.substring(0, i.length() - 2);
            }
            result = i + "G";
        }
        return result;
}
}
