/*
 * Layout wrapper that, once inflated from XML, finds its DonutProgress child and forwards progress
 * values and tip text to it.
 */
package com.evrerel.ercs.desktop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.ui.progress.DonutProgress;

public class LoadingProgress extends RelativeLayout{
	
	private DonutProgress progressBar;

	public LoadingProgress(Context context) {
		super(context);
	}
	
	public LoadingProgress(Context context, AttributeSet attrs) {
		super(context,attrs);
	} 
	
    public LoadingProgress(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
	} 
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initControls();
    }
    
    private void initControls(){
    	progressBar = (DonutProgress)findViewById(R.id.loading_progress_bar);
    }
    
    /**
     * Requires the bar found in onFinishInflate; unlike setTips it has no null guard.
     */
    public void setProgress(Integer percentage){
    	progressBar.setProgress(percentage);
    }

	public void setTips(String strDescription)
	{
		if(progressBar!=null)
		{
			progressBar.setExtraText(strDescription);
		}
	}
}
