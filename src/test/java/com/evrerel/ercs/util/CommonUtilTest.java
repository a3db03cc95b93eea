/*
 * Checks that CommonUtil.getSearchTextHtml wraps each matched character of the text in its own
 * font tag, matching case-insensitively ("BC" finds "bc" in "abcd").
 */
package com.evrerel.ercs.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evrerel.ercs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void searchTextHighlightsTheMatchedCharacters() {
        Context context = RuntimeEnvironment.getApplication();
        // getColor returns an int, so the expected color attribute is the decimal integer value of
        // the color.
        String font = "<font color=" + context.getResources().getColor(R.color.cor4) + ">";
        assertEquals("<html><body>" + font + "张</font>伟</body></html>",
                CommonUtil.getSearchTextHtml(context, "张", "张伟", R.color.cor4));
        assertEquals("<html><body>a" + font + "b</font>" + font + "c</font>d</body></html>",
                CommonUtil.getSearchTextHtml(context, "BC", "abcd", R.color.cor4));
    }
}
