package com.evrerel.ercs.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows a text with every match of a search string in the highlight colour.
 */
public class TextViewSnippet extends TextView {

    private int highlightColor = 0xFF2D8CF0;

    public TextViewSnippet(Context context) {
        super(context);
    }

    public TextViewSnippet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewSnippet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColor(int color) {
        highlightColor = color;
    }

    /** shows text with the matches of search (ignoring case) highlighted */
    public void setText(String text, String search) {
        if (text == null) {
            text = "";
        }
        SpannableString span = new SpannableString(text);
        if (search != null && search.length() > 0) {
            String lower = text.toLowerCase();
            String key = search.toLowerCase();
            int from = lower.indexOf(key);
            while (from >= 0) {
                span.setSpan(new ForegroundColorSpan(highlightColor), from, from + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = lower.indexOf(key, from + key.length());
            }
        }
        setText(span);
    }
}
