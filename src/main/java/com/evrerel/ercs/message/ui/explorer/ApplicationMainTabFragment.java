/*
 * Provides one tab of a file picker, listing installed applications. Each row shows an app's
 * label, APK size, icon and a checkbox, and tapping a row toggles whether that APK's path is in
 * the selection. The app list, the selection set, the running selected size and a handler are
 * static fields on ExplorerActivity, so they are shared across tabs and fragment instances. The
 * first onResume builds the list on a background thread and then messages mhandler, which hides
 * the progress bar and attaches the adapter on the handler's thread; later resumes reuse the
 * cached list at once.
 */
package com.evrerel.ercs.message.ui.explorer;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.io.File;

public class ApplicationMainTabFragment extends Fragment{
	private View view;
	private LayoutInflater mInflater;
	private ListView list_app;
	private PackageManager pManager;
	private ProgressBar pb_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_sample_explorer, container, false);
		// The row inflater comes from the application context, not from the hosting activity.
		mInflater = LayoutInflater.from(RCSApp.getInstance());
		list_app = (ListView) view.findViewById(R.id.list_app);
		pb_list = (ProgressBar) view.findViewById(R.id.list_loading_pb);
		pManager = RCSApp.getInstance().getPackageManager();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A null list means it has not been loaded yet; once set, it stays cached in the static
		// field.
		if(ExplorerActivity.appList == null){
			pb_list.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The list is assigned on the worker thread, and the message hands control
					// back to mhandler so the views are only touched on its thread.
					ExplorerActivity.appList = ExplorerActivity.getAllApps(RCSApp.getInstance());
					mhandler.sendEmptyMessage(0);
				}
			}).start();
		}
		else {
			list_app.setAdapter(new SimpleAppAdapter());
		}
	}
	
	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that
	 * creates this fragment, so handleMessage runs there and can update views.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			pb_list.setVisibility(View.GONE);
			list_app.setAdapter(new SimpleAppAdapter());
		};
	};
	
	/**
	 * Every method reads the static appList directly, so the rows always reflect whatever list is
	 * stored there at that moment.
	 */
	private class SimpleAppAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return ExplorerActivity.appList.size();
		}

		@Override
		public Object getItem(int position) {
			return ExplorerActivity.appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and keep their looked-up child views in a ViewHolder tag;
			// recycled rows reuse them.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_file_item, null);
				holder = new ViewHolder();
				holder.tv_app_name = (TextView) convertView.findViewById(R.id.app_name);
				holder.tv_app_size = (TextView) convertView.findViewById(R.id.app_size);
				holder.iv_app_icon = (RoundImageView) convertView.findViewById(R.id.app_icon);
				holder.cb_select = (CheckBox) convertView.findViewById(R.id.select_check_file);
				holder.iv_app_icon.setRect_adius(10);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The row layout is shared with other file lists, so the play overlay is hidden for
			// apps.
			convertView.findViewById(R.id.iv_browser_play).setVisibility(View.GONE);
			File file = new File(ExplorerActivity.appList.get(position).applicationInfo.sourceDir);
			holder.tv_app_name.setText(pManager.getApplicationLabel(ExplorerActivity.appList.get(position).applicationInfo));
			holder.tv_app_size.setText(ExplorerActivity.getFileLength(file.length()));
			// Decoding an icon can run out of memory; in that case the row logs the error and
			// falls back to a fixed drawable set as the background.
			try {
				holder.iv_app_icon.setImageDrawable(pManager.getApplicationIcon(ExplorerActivity.appList.get(position).applicationInfo));
			} catch (OutOfMemoryError e) {
				MyLogger.getLogger("all").d("ApplicationMainTabFragment getApplicationIcon OutOfMemoryError");
				holder.iv_app_icon.setBackgroundResource(R.drawable.mail_icon_list_album);
			}

			// The checkbox is reset from the selection set on every bind, because a recycled row
			// still carries the previous row's checked state.
			if (ExplorerActivity.selectedMap.contains(ExplorerActivity.appList.get(position).applicationInfo.sourceDir)) {
				holder.cb_select.setChecked(true);
			}
			else {
				holder.cb_select.setChecked(false);
			}
			
			// A new listener is attached on each bind, tied to this row's checkbox and APK file.
			convertView.setOnClickListener(new MyItemClickListner(holder.cb_select, file));
			return convertView;
		}
		
		private class MyItemClickListner implements View.OnClickListener{
			CheckBox cb_select;
			File file;
			
			public MyItemClickListner(CheckBox cb_select, File file) {
				this.cb_select = cb_select;
				this.file = file;
			}
			
			@Override
			public void onClick(View v) {
				// Unchecking subtracts the file's length from the shared total, sends message 0 to
				// ExplorerActivity.mHandler, and removes the path from the selection.
				if (cb_select.isChecked()) {
					ExplorerActivity.selected_size -= file.length();
					ExplorerActivity.mHandler.sendEmptyMessage(0);
					cb_select.setChecked(false);
					ExplorerActivity.selectedMap.remove(file.getAbsolutePath());
				}
				else {
					// Checking is allowed only while fewer than 9 paths are selected. For example,
					// with 9 already selected, a tenth tap only shows a toast and changes nothing.
					if (ExplorerActivity.selectedMap.size() < 9) {
						ExplorerActivity.selectedMap.add(file.getAbsolutePath());
						ExplorerActivity.selected_size += file.length();
						ExplorerActivity.mHandler.sendEmptyMessage(0);
						cb_select.setChecked(true);
					}
					else {
						 Toast.makeText(getActivity(), "最多只能选取9个文件！", Toast.LENGTH_SHORT).show();	
					}
				}
			}
		}

	}
	
	public final class ViewHolder{
		public RoundImageView iv_app_icon;
		public TextView tv_app_name;
		public TextView tv_app_size;
		public CheckBox cb_select;
    }

}
