/*
 * Binds plugin records to rows of the plugin-center main page, either as list rows (name, size,
 * version, short description, icon and a download-status button) or as grid cells (name and icon).
 * For each non-html list row, getView builds a download callback, and checkDownload stores the
 * row's holder in the activity's static code_view map, keyed by plugin code. If TaskPool already
 * holds a task for the plugin URL, checkDownload also reattaches the callback to it and replays
 * the task's current state into the row. A successful download launches the package installer and
 * records the file in SafRCSFrameworkDB, while tapping a row opens the plugin through the
 * activity.
 */
package com.evrerel.ercs.plugincenterplat.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterMainPageActivity;
import com.evrerel.ercs.plugincenterplat.download.PluginDownloadSDK;
import com.evrerel.ercs.plugincenterplat.imageManager.PluginImageManager;
import com.evrerel.ercs.plugincenterplat.plugincenter.ImageGroup;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginUtil;
import com.evrerel.ercs.plugincenterplat.plugincenter.SafRCSFrameworkDB;
import com.evrerel.ercs.util.Constants;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.download.IDownloadCallback;
import com.evrerel.ercs.util.download.TaskPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PluginListViewAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * Holder of the row bound by the latest getView call; every call overwrites it, so it only
	 * describes the current row during one bind.
	 */
	private itemView mItemView;

	/**
	 * Backing list for the rows; the four-argument constructor and setPluginInfoList keep the
	 * caller's reference, so clean() empties the caller's list as well.
	 */
	List<PluginInfo> mSafRcsPluginListFromDB = new ArrayList<PluginInfo>();

	String TAG = "PluginCenterPluginAdapter";
	final int error = 100;

	private PluginDownloadSDK mDownloadSDK;
	PluginCenterMainPageActivity mPluginCenterMainPage;

	/**
	 * Compared against PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST to pick list or grid layout; only
	 * the four-argument constructor sets it, otherwise it keeps the int default 0.
	 */
	int mDisplayStyle;
	private SafRCSFrameworkDB mSafRCSFrameworkDB;
	private static MyLogger logger = MyLogger.getLogger("PluginCenterPluginAdapter");
	/**
	 * One static single-thread executor shared by every adapter instance and handed to
	 * PluginImageManager for icon loading.
	 */
	static Executor executor = Executors.newSingleThreadExecutor();
	boolean isClick = false;
	
	/**
	 * Sets only the context and download SDK; the activity reference and display style stay unset,
	 * and rows come from setPluginInfoList.
	 */
	public PluginListViewAdapter(Context context, PluginDownloadSDK downSdk, int pluginCenterMainPageDispayConfiG) {
		mContext = context;
		mDownloadSDK = downSdk;
	}

	public PluginListViewAdapter(Context context, PluginDownloadSDK downSdk, int pluginCenterMainPageDispayConfiG,
			ArrayList<PluginInfo> pluginfolist) {
		mContext = context;
		mDownloadSDK = downSdk;

		// The cast requires the context to be a PluginCenterMainPageActivity; any other context
		// throws ClassCastException here.
		mPluginCenterMainPage = (PluginCenterMainPageActivity) context;
		mDisplayStyle = mPluginCenterMainPage.getCurrentMainPageConfig();
		mSafRcsPluginListFromDB = pluginfolist;
	}

	public void setPluginInfoList(List<PluginInfo> list) {
		this.mSafRcsPluginListFromDB = list;
	}

	private static HashMap<String, Boolean> mDownloadProgressHideMap = new HashMap<String, Boolean>();

	/**
	 * Both branches store the newest holder for the plugin code, so callbacks that look it up
	 * reach the row now showing the plugin. Only a plugin code seen before also has its TaskPool
	 * task checked; the task is looked up by download URL, and its state is replayed synchronously
	 * into the new callback.
	 */
	private void checkDownload(final PluginInfo mInfo, IDownloadCallback mDownloadCallback, itemView mItemView) {



		String fileName = PluginDownloadSDK.getWholeFilePath(mContext, mInfo);
        if (!PluginCenterMainPageActivity.code_view.containsKey(mInfo.getPlugincode())) {
			PluginCenterMainPageActivity.code_view.put(mInfo.getPlugincode(), mItemView);
		} else {
            PluginCenterMainPageActivity.code_view.put(mInfo.getPlugincode(), mItemView);
			if (TaskPool.downloadTaskPool.containsKey(mInfo.getPluginUrl())) {
				DownloadTask task = TaskPool.downloadTaskPool.get(mInfo.getPluginUrl());
				int state = task.getDownloadState();
				// The SDK may be null after construction, so it is fetched lazily before a task is
				// reused.
				if (mDownloadSDK == null)
					mDownloadSDK = PluginDownloadSDK.getInstance(mContext);
                // Listeners are cleared before this row's callback is added; the FINISHED state
                // adds no callback at all.
                task.clearDownloadListener();

                if (state == DownloadTask.DownloaderState.PENDING) {
					mDownloadCallback.onPrepareDownload(fileName, 0);
					task.addDownloadCallback(mDownloadCallback);
				} else if (state == DownloadTask.DownloaderState.DOWNLOADING) {
					mItemView.redownload.setVisibility(View.VISIBLE);
					// A running task is replayed as 0 of 100, so the button reads "0%" until the
					// task reports real progress through the callback added next.
					mDownloadCallback.onDownloadProgress(fileName, 0, 100);
					task.addDownloadCallback(mDownloadCallback);
				} else if (state == DownloadTask.DownloaderState.DOWNLOAD_CANCELLED) {
					mDownloadCallback.onDownloadCancelled(fileName, 0);
					task.addDownloadCallback(mDownloadCallback);
				} else if (state == DownloadTask.DownloaderState.DOWNLOAD_ERROR) {
					mDownloadCallback.onError(fileName);
					task.addDownloadCallback(mDownloadCallback);
				} else if (state == DownloadTask.DownloaderState.DOWNLOAD_FINISHED) {
					// A finished task is replayed with result 100, which the callback treats as
					// hiding the button without starting installation, unless RESULT_OK has the
					// same value.
					mDownloadCallback.onFinishDownload(fileName, 100);
				}
			}
		}
	}


	/**
	 * Opens the system installer on the file through an ACTION_VIEW intent with a file URI and the
	 * APK MIME type. FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an
	 * activity.
	 */
	void startInstallation(String apkPath) {

		File apkFile = new File(apkPath);
		if (mContext != null && apkFile != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private void putHtmlTag(PluginInfo info) {
		// Flags live in the private "html" preferences, keyed by plugin name; commit writes
		// synchronously, and getHtmlTag reads a missing key as false.
		SharedPreferences preferences = mContext.getSharedPreferences("html", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(info.getPluginName(), true);
		editor.commit();

	}

	private boolean getHtmlTag(PluginInfo info) {
		SharedPreferences preferences = mContext.getSharedPreferences("html", Context.MODE_PRIVATE);
		boolean b = preferences.getBoolean(info.getPluginName(), false);
		return b;
	}

	public void clean() {
		mSafRcsPluginListFromDB.clear();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, and getItem returns null for it.
		return mSafRcsPluginListFromDB != null ? mSafRcsPluginListFromDB.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mSafRcsPluginListFromDB != null ? mSafRcsPluginListFromDB.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isInstalled(PluginInfo info) {
		// Html plugins always count as installed, and the result is written back into the
		// PluginInfo before it is returned.
		if (PackageUtil.isComponentsInstalled(mContext, info.getPluginPackage()) || "html".equalsIgnoreCase(info.getPluginUpdateType().trim())) {
			info.setIs_install(true);
		} else {
			info.setIs_install(false);
		}
		return info.getIs_install();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PluginInfo pluginInfo = (PluginInfo) getItem(position);
		final boolean isHtml = "html".equalsIgnoreCase(pluginInfo.getPluginUpdateType());
		MyLogger.getLogger("all").d("getView()...pos ition " + position);
		// A recycled view is reused as is, because mDisplayStyle is fixed for the adapter and
		// every recycled view comes from the same layout.
		if (convertView == null) {
			if (mDisplayStyle == PluginCenterMainPageActivity.PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST) {// listview
				convertView = LayoutInflater.from(mContext).inflate(R.layout.plugincenter_listitemview, null);
				mItemView = new itemView();
				convertView.setTag(mItemView);
			} else {// grideview
				convertView = LayoutInflater.from(mContext).inflate(R.layout.plugincenter_grideview, null);
				mItemView = new itemView();
				convertView.setTag(mItemView);
			}
		} else
			mItemView = (itemView) convertView.getTag();

		// Child views are looked up on every bind, recycled or not, so the holder's fields always
		// match this convertView.
		if (mDisplayStyle == PluginCenterMainPageActivity.PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST) {// listview
			mItemView.info = pluginInfo;
			mItemView.txtName = (TextView) convertView.findViewById(R.id.plugin_label);
			mItemView.txtName.setText(pluginInfo.getPluginName());
			mItemView.pluginSize = (TextView) convertView.findViewById(R.id.plugin_size);
			mItemView.pluginSize.setText(PluginUtil.getShowSize(pluginInfo.getPluginSize()));
			mItemView.pluginVersion = (TextView) convertView.findViewById(R.id.plugin_version);
			mItemView.pluginVersion.setText(PluginUtil.getShortVersion(pluginInfo.getPluginVersionName()));
			mItemView.pluginDescShort = (TextView) convertView.findViewById(R.id.plugin_listview_desc_short);
			// Only an exactly empty string hides the description; a null value takes the else
			// branch.
			if ("".equals(pluginInfo.getPluginDescShort()))
				mItemView.pluginDescShort.setVisibility(View.GONE);
			else {
				mItemView.pluginDescShort.setVisibility(View.VISIBLE);
				mItemView.pluginDescShort.setText(pluginInfo.getPluginDescShort());
			}
			mItemView.iconView = (ImageView) convertView.findViewById(R.id.plugin_icon);
			mItemView.redownload = (Button) convertView.findViewById(R.id.bt_redownload);
			// The download button starts hidden on every bind; checkDownload's replay shows it
			// again when a task exists for this plugin.
			mItemView.redownload.setVisibility(View.GONE);
		} else {// grideview
			mItemView.txtName = (TextView) convertView.findViewById(R.id.plugininfo);
			mItemView.txtName.setText(pluginInfo.getPluginName());
			mItemView.iconView = (ImageView) convertView.findViewById(R.id.icon);
        }
        // The placeholder is set before the asynchronous load so a recycled row does not keep the
        // previous plugin's icon meanwhile.
        mItemView.iconView.setImageResource(R.drawable.public_icon_nopic);
        PluginImageManager.from(mContext).createImage(executor, mItemView.iconView,
                pluginInfo.getPluginInstalledIconUrl(), -1);

        if (!isHtml && mDisplayStyle == PluginCenterMainPageActivity.PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST) {// not html, listview only
            // Each list bind creates a new callback. Its view field is filled from code_view on
            // the first event and kept after that; checkDownload stores the holder before any
            // replay, so that first lookup finds this row.
            IDownloadCallback mainPageDownloadCallback = new IDownloadCallback() {
                itemView view = null;

                @Override
                public void onPrepareDownload(String actionName, int result) {
                    logger.d("download preparedownload ..........");
                    if (view == null) {
                        view = PluginCenterMainPageActivity.code_view.get(pluginInfo.getPlugincode());
                    }
                    view.redownload.setVisibility(View.VISIBLE);
                    view.redownload.setText("等待下载");
                    // The name width is 34% of the screen while the button shows and 60% once it
                    // hides; on a 1080-pixel-wide screen that is 367 and 648 pixels.
                    view.txtName.setMaxWidth((int) (ImageGroup.getScreenWidth(mContext) * 0.34));

                }

                @Override
                public void onDownloadProgress(String actionName, int progress, int max) {
                    logger.d("download progress ..........");
                    if (view == null) {
                        view = PluginCenterMainPageActivity.code_view.get(pluginInfo.getPlugincode());
                    }
                    // Progress is scaled to a whole percent, for example 512 of 2048 gives 25 and
                    // the label "25%"; MyDownListener checks for this "%" to ignore taps
                    // mid-download.
                    int p = (int) (((double) progress / (double) max) * 100);
                    view.redownload.setText(p + "%");
                    view.txtName.setMaxWidth((int) (ImageGroup.getScreenWidth(mContext) * 0.34));

                }

                @Override
                public void onFinishDownload(String actionName, int result) {
                    logger.d("download finishdownload ..........");
                    if (view == null) {
                        view = PluginCenterMainPageActivity.code_view.get(pluginInfo.getPlugincode());
                    }
                    // Only RESULT_OK installs the file and saves its path with the latest version
                    // code; the result 100 branch only hides the button and widens the name.
                    if (result == Constants.RESULT_OK) {
                        view.redownload.setVisibility(View.INVISIBLE);
                        startInstallation(actionName);
                        if (mSafRCSFrameworkDB == null) {
                            mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);

                        }
                        mSafRCSFrameworkDB.updateDownloadFileInfo(pluginInfo.getPlugincode(), actionName,
                                pluginInfo.getPluginVersionLatest());
                        view.txtName.setMaxWidth((int) (ImageGroup.getScreenWidth(mContext) * 0.6));

                    } else if (result == 100) {
                        view.redownload.setVisibility(View.INVISIBLE);
                        view.txtName.setMaxWidth((int) (ImageGroup.getScreenWidth(mContext) * 0.6));

                    }

                }

                @Override
                public void onDownloadCancelled(String actionName, int result) {
                    logger.d("download cancelled ..........");
                    if (view == null) {
                        view = PluginCenterMainPageActivity.code_view.get(pluginInfo.getPlugincode());
                    }
                    view.redownload.setVisibility(View.VISIBLE);
                    view.redownload.setText("继续下载");
                    // The button gets a listener carrying this same callback, so a tap to resume
                    // reports progress back into the same row logic.
                    MyDownListener listener = new MyDownListener(pluginInfo, view, mDownloadSDK, this);
                    view.redownload.setOnClickListener(listener);
                    view.txtName.setMaxWidth((int) (ImageGroup.getScreenWidth(mContext) * 0.34));

                }

                @Override
                public void onError(String actionName) {
                    logger.d("download error ..........");
                    if (view == null) {
                        view = PluginCenterMainPageActivity.code_view.get(pluginInfo.getPlugincode());
                    }
                    view.redownload.setVisibility(View.VISIBLE);
                    view.redownload.setText("下载失败");
                    view.txtName.setMaxWidth((int) (ImageGroup.getScreenWidth(mContext) * 0.34));
                    // As with cancellation, a tap after a failure restarts the download with this
                    // callback.
                    MyDownListener listener = new MyDownListener(pluginInfo, view, mDownloadSDK, this);
                    view.redownload.setOnClickListener(listener);
                }
            };
            // The holder passed is the one just bound, read back from the view tag.
            checkDownload(pluginInfo, mainPageDownloadCallback, (itemView) convertView.getTag());

        }
        // Every row, list or grid, html or not, opens the plugin through the activity on tap.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPluginCenterMainPage.startApkPlugin(pluginInfo);
            }
        });
        return convertView;
    }

    /**
     * Returns false for three fixed plugin codes and true for every other code; a null code throws
     * when it is unboxed.
     */
    private boolean isAllowUnload(PluginInfo pluginInfo) {

        Long code = pluginInfo.getPlugincode();
        boolean b = true;
        if (code.longValue() == 67L
                || code.longValue() == 70L
                || code.longValue() == 127L) {
            b = false;
        }
        return b;
    }


	/**
	 * For html plugins only the delete flag has an effect, a toast. For other plugins, delete
	 * opens the system uninstall screen for the package, and otherwise the plugin is launched only
	 * when its update type is "apk".
	 */
	class PluginListRightIconListener implements android.view.View.OnClickListener {
		private PluginInfo mPluginInfo;
		private Boolean mIsDelete;

		public PluginListRightIconListener(PluginInfo pluginInfo, Boolean flag) {
			mPluginInfo = pluginInfo;
			mIsDelete = flag;
		}

		@Override
		public void onClick(View v) {
			if ("html".equalsIgnoreCase(mPluginInfo.getPluginUpdateType())) {
				if (mIsDelete) {
					// new Handler() binds to the calling thread's looper, here the UI thread
					// running onClick, and posting defers the toast until after the click returns.
					new Handler().post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, R.string.hint_uninstall_html, Toast.LENGTH_LONG).show();
						}
					});

				}
			} else {
				if (mIsDelete) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DELETE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + mPluginInfo.getPluginPackage()));
					mContext.startActivity(intent);
				} else {
					if (mPluginInfo.getPluginUpdateType().equalsIgnoreCase("apk")) {
						mPluginCenterMainPage.startApkPlugin(mPluginInfo);
					}
				}
			}
		}
	}

	/**
	 * Row holder; info and the size, version, description and button fields are filled only in
	 * list mode.
	 */
	public class itemView {
		PluginInfo info;
		TextView txtName;
		ImageView iconView;
		TextView pluginSize, pluginVersion, pluginDescShort;
		Button redownload;
	}

	public class MyDownListener implements android.view.View.OnClickListener {
		private PluginInfo info;
		private PluginDownloadSDK mDownloadSDK;
		private IDownloadCallback mDownloadCallback;
		private itemView iView;

		public MyDownListener(PluginInfo info, itemView iView, PluginDownloadSDK mDownloadSDK,
				IDownloadCallback mDownloadCallback) {
			this.info = info;
			this.mDownloadSDK = mDownloadSDK;
			this.mDownloadCallback = mDownloadCallback;
			this.iView = iView;
		}

		@Override
		public void onClick(View v) {
			// Taps are ignored while the label holds a percentage, so a running download is not
			// started twice.
			if (!iView.redownload.getText().toString().contains("%")) {
				// If the file is already at the download path, the download is skipped and
				// installation starts.
				if (fileExists()) {
					startInstallation(info.getPluginActionName());
				} else {
					try {
						// A failing startDownload is only logged, and the button keeps its
						// cancelled or failed state.
						mDownloadSDK.startDownload(info, true, SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE, mDownloadCallback);
					} catch (Exception e) {
						MyLogger.getLogger("all").e("", e);

					}
				}
			}
		}

		private boolean fileExists() {
			File file = new File(PluginDownloadSDK.getWholeFilePath(mContext, info));
			if (file != null && file.exists()) {
				return true;
			} else {
				return false;
			}
		}
	}

}
