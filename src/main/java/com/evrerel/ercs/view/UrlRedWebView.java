/*
 * A WebView subclass that adds no behavior: each of its three constructors passes its arguments
 * straight to WebView's matching constructor.
 */
package com.evrerel.ercs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class UrlRedWebView extends WebView {

	public UrlRedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public UrlRedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UrlRedWebView(Context context) {
		super(context);
	}

}
