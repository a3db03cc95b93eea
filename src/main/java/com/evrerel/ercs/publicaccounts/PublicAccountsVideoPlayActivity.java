/*
 * Plays a public-account video passed in the "item" extra, using FilePool to find or download the
 * file at the item's original link. A cached file shows the SurfaceView at once, and playback
 * starts when the surface is created. Otherwise a progress view is shown while the pool reports
 * progress. The pool's callbacks only post PLAY, PROGRESS or FAILED messages to mHandler, and
 * handleMessage switches the three views. When playback completes a play button appears, and
 * tapping it replays from the pool's cached path. The player is stopped in onStop and released on
 * onDestroy or when the surface is destroyed; play() recreates a released player.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.publicaccounts.data.CommonPMessage;
import com.evrerel.ercs.util.FilePool;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;

public class PublicAccountsVideoPlayActivity extends Activity implements MediaPlayer.OnCompletionListener{
	private static final MyLogger sLogger = MyLogger.getLogger("PublicAccountsVideoPlayActivity");
	private SurfaceView mSurfaceView; 
	private MediaPlayer mMediaPlayer;
	//download 
	private final int PLAY = 0;
	private final int PROGRESS = 1;
	private final int FAILED = 2;
	//progress
	private View mProgressView;
	private ProgressBar pb;
	private TextView mProgress;
	private TextView mSize;
	//play
	private View mPlayView;
	
	private CommonPMessage item;
	
	private File videoFile;
	private FilePool mFilePool;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_accounts_video);
		
		// The item must be present: its title and original link are read below without null
		// checks.
		item = (CommonPMessage) getIntent().getParcelableExtra("item");
		//start download file, add listener
		mFilePool = new FilePool(this);
		// Each callback only wraps its values in a Message, so all view changes happen in
		// mHandler.handleMessage.
		mFilePool.setListener(new FilePool.FileLoadListener() {
			
			@Override
			public void onFileLoaded(String fileUrl, String filePath) {
				Message msg = new Message();
				msg.what = PLAY;
				Bundle bd = new Bundle();
				bd.putString("path", filePath);
				msg.setData(bd);
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void onFileLoadProgress(long currentSize, long maxSize) {
				Message msg = new Message();
				msg.what = PROGRESS;
				Bundle bd = new Bundle();
				bd.putLong("current", currentSize);
				bd.putLong("max", maxSize);
				msg.setData(bd);
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void onFileLoadFailed(String fileUrl)  {
				Message msg = new Message();
				msg.what = FAILED;
				mHandler.sendMessage(msg);
			}
		});
		
		
		//mp
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().setFixedSize(176, 144);
		mSurfaceView.getHolder().setKeepScreenOn(true);
		// surfaceCreated starts playback once the surface exists, but only if the file is already
		// in the pool.
		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
		//progress container
		mProgressView = findViewById(R.id.progressView);
		TextView mDesc = (TextView) mProgressView.findViewById(R.id.tv_desc);
		mDesc.setText(item.getBasic().getTitle());
		pb = (ProgressBar) mProgressView.findViewById(R.id.progressBar1);
		mProgress = (TextView) mProgressView.findViewById(R.id.tv_progress_value);
		mSize = (TextView) mProgressView.findViewById(R.id.tv_size);
		//play container
		mPlayView = findViewById(R.id.playView);
		// The link is kept as the tag so a click can resolve the local path through the pool.
		mPlayView.setTag(item.getBasic().getOriginal_link());
		mPlayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = (String) v.getTag();
				String path = mFilePool.getPathByUrl(url);
				play(path);
				mPlayView.setVisibility(View.GONE);
			}
		});
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		
		
		videoFile = mFilePool.loadFile(item.getBasic().getOriginal_link());
		// A non-null file means the video is available locally. Null shows the progress view until
		// listener callbacks arrive.
		if(videoFile != null) {
			mSurfaceView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			mPlayView.setVisibility(View.GONE);
		} else {
			//start download 
			mSurfaceView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
			mPlayView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only stops playback; the player object is kept until onDestroy or surface destruction.
		stopMediaPlayer();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
	}
	
	private class SurfaceCallback implements SurfaceHolder.Callback{

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
			videoFile = mFilePool.loadFile(item.getBasic().getOriginal_link());
			if(videoFile != null) {
				play(videoFile.getPath());
			} 
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here sets mMediaPlayer to null, which is why play() can build a new
			// player.
			stopMediaPlayer();
			releaseMediaPlayer();
			
		}
		
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Bundle bd = msg.getData();

			switch (what) {
				case PLAY:
					mSurfaceView.setVisibility(View.VISIBLE);
					mProgressView.setVisibility(View.GONE);
					mPlayView.setVisibility(View.GONE);
		    		// Making the GONE surface visible creates it, and the newly added callback's
		    		// surfaceCreated then loads the finished file and plays it.
		    		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
					
				break;
				case PROGRESS:
					mSurfaceView.setVisibility(View.GONE);
					mProgressView.setVisibility(View.VISIBLE);
					mPlayView.setVisibility(View.GONE);
					//refresh progress
					long current = bd.getLong("current");
					long max = bd.getLong("max");
					// Multiplying before dividing keeps the percentage exact in long arithmetic.
					// For current 512000 and max 2048000 the result is 25, and the size text reads
					// "500KB/2000KB".
					int progress = (int) (100 * current/max);
					pb.setProgress(progress);
					mProgress.setText(progress+"%");
					mSize.setText(current/1024+"KB/"+max/1024+"KB");
					break;
				case FAILED:
					mSurfaceView.setVisibility(View.GONE);
		    		mProgressView.setVisibility(View.GONE);
		    		mPlayView.setVisibility(View.GONE);
		    		Toast.makeText(PublicAccountsVideoPlayActivity.this, R.string.str_fail_to_download_file, Toast.LENGTH_SHORT).show();
		    		// Pauses one second after the toast, then closes the activity.
		    		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						MyLogger.getLogger("all").e("", e);
					}
		    		finish();
				break;
			}

		}

	};


	/**
	 * Shows the play view so a tap can replay the same file.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		//mp completion ，show play icon
		mProgressView.setVisibility(View.GONE);
		mPlayView.setVisibility(View.VISIBLE);
	}
	
	private void play(String path) {
		try {
			// reset lets the same player be reused after completion or an earlier play. A player
			// released with its surface is made anew. prepare is synchronous, and failures are
			// only logged.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(this);
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(mSurfaceView.getHolder());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
			mMediaPlayer.start();  
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
	}
	
	private void stopMediaPlayer(){
		// stop() is called only while playing; a paused or idle player is left as is.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}
	
	private void releaseMediaPlayer(){
		// Nulling the field makes later stop and release calls do nothing and makes play() create
		// a fresh player.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

}
