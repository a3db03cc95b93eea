/*
 * A popup, either full width or of a given width, that shows a one-line tip from a string resource
 * below an anchor view. A tap on it records under a preferences key that the tip was seen. The
 * gravity constructor builds and shows the popup at once, while the width constructor only stores
 * its fields and leaves setting the content and showing it to a subclass. Static helpers report
 * whether the XMPP connection is authenticated and whether a given bubble is on screen.
 */
package com.evrerel.ercs.view.window;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.manager.XmppConnectionManager;

public class BubbleWindow extends PopupWindow{

	View mView;
	Context mContext;
	String mKey;
	
	public BubbleWindow(Context context, View v, int gravity, int resId, String key) {
		// The window is full width and as tall as its content.
		super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mView = v;
		mKey = key;
		mContext = context;
		init(gravity, resId);
	}
	
	public BubbleWindow(Context context, View v, int resId, String key, int width) {
		super(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		mView = v;
		mKey = key;
		mContext = context;
	}

	public void init(int gravity, int resId) {
	    final View v = LayoutInflater.from(mContext).inflate(R.layout.window_bubble, null);
        final TextView tv = (TextView) v.findViewById(R.id.tv_tips);
        final ImageView iv = (ImageView) v.findViewById(R.id.iv_bubble);
        // The arrow image and the text take the same gravity, so they line up with each other; the
        // casts require both to sit in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        lp.gravity = gravity;
        iv.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.gravity = gravity;
        tv.setLayoutParams(lp);
        tv.setText(resId);
		setContentView(v);
		if(mView != null){
			showAsDropDown(mView);
		}
		v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                cancel();
            }
        });
	}
	
	public void cancel(){
		// Storing true under mKey marks this tip as seen; with a null or empty key nothing is
		// stored and the window just closes.
		if(!TextUtils.isEmpty(mKey)){
		    RCSSharedPreferences.putBoolean(mKey, true);
		}
		this.dismiss();
	}
	
	public static boolean checkLogin() {
	    // True only when a connection exists and it has authenticated.
	    return XmppConnectionManager.getInstance().getConnection()!= null && XmppConnectionManager.getInstance().getConnection().isAuthenticated();
	}
	
	public static boolean checkShowing(BubbleWindow mBubble) {
	    if(mBubble != null && mBubble.isShowing()){
	        return true;
	    }
	    return false;
	}
}
