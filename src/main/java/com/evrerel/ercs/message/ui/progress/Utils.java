/*
 * Converts dp to pixels with the display density, and sp to pixels with the scaled density, which
 * includes the user's font scale.
 */
package com.evrerel.ercs.message.ui.progress;

import android.content.res.Resources;

public class Utils {

    public static float dp2px(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density;
    }

    public static float sp2px(Resources resources, float sp) {
        return sp * resources.getDisplayMetrics().scaledDensity;
    }
}
