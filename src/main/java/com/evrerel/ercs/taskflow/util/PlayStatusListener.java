/*
 * Listener for audio load and playback events whose methods all do nothing, so subclasses override
 * only the ones they need.
 */
package com.evrerel.ercs.taskflow.util;

public class PlayStatusListener {
    
    public void onLoadStart() {
    	
    }
	
    /**
     * 加载进度
     * @param percent
     */
    public void onLoad(int percent) {
    	
    }
    
    public void onLoadFail() {
    	
    }
    
    public void onPlayStart() {
    	
    }
    
    public void onPlayEnd() {
    	
    }

}
