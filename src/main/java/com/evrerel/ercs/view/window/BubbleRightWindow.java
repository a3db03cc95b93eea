/*
 * A bubble popup using the right-pointing layout. The width constructor inflates
 * window_bubble_right, sets the tip text, shows the popup below the anchor, and closes it on a tap
 * through BubbleWindow.cancel.
 */
package com.evrerel.ercs.view.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.R;

public class BubbleRightWindow extends BubbleWindow{

	public BubbleRightWindow(Context context, View v, int gravity, int resId, String key) {
		// This constructor runs BubbleWindow's own init, so it shows the base bubble layout and
		// not the right-pointing one.
		super(context, v, gravity, resId, key);
	}
	
	public BubbleRightWindow(Context context, View v, int resId, String key, int width) {
		super(context, v, resId, key, width);
		init(resId);
	}
	
	private void init(int resId) {
	    final View v = LayoutInflater.from(mContext).inflate(R.layout.window_bubble_right, null);
        final TextView tv = (TextView) v.findViewById(R.id.tv_tips);
        tv.setText(resId);
		setContentView(v);
		// With no anchor view, the content is set but the window is never shown.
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

}
