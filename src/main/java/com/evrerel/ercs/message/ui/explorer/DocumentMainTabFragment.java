/*
 * Provides another tab of the same picker, listing office and text documents found under external
 * storage. On the first resume, while ExplorerActivity.collection_doc is null, a background thread
 * recursively collects matching files with Commons IO and then messages mhandler. The handler
 * hides the progress bar and builds a MyFileListAdapter of type TYPE_DOCUMENT. The collection is
 * cached in the static field, so later resumes build the adapter directly.
 */
package com.evrerel.ercs.message.ui.explorer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrerel.ercs.R;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DocumentMainTabFragment extends Fragment{
	private View view;
	private ListView list_file;
	private ProgressBar pb_list;
	private File[] fileList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_sample_explorer, container, false);
		list_file = (ListView) view.findViewById(R.id.list_app);
		pb_list = (ProgressBar) view.findViewById(R.id.list_loading_pb);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(ExplorerActivity.collection_doc == null){
			pb_list.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (ExplorerActivity.getSDPath() != null) {
						String[] fileEndings = {"doc","docx","ppt","pptx","xls","xlsx","txt"};
						// The extensions are given without dots, and recursive true makes
						// listFiles walk every subdirectory; this can take long, so it runs off
						// the UI thread.
						ExplorerActivity.collection_doc = FileUtils.listFiles(new File(ExplorerActivity.getSDPath()), fileEndings, true);
					}
					else {
						// A Toast cannot be shown from the worker thread, so it is posted to the
						// handler's thread.
						mhandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), "未找到外部存储设备！", Toast.LENGTH_SHORT).show();
							}
						});
					}
					// The message is sent in both branches, so the progress bar is hidden even
					// when no storage was found.
					mhandler.sendEmptyMessage(0);
				}
			}).start();
		}
		else {
			// The adapter takes an array, so the collection is copied into one sized to match.
			fileList = new File[ExplorerActivity.collection_doc.size()];
			ExplorerActivity.collection_doc.toArray(fileList);
			list_file.setAdapter(new MyFileListAdapter(getActivity(), fileList, ExplorerActivity.TYPE_DOCUMENT));
		}
	}
	
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			pb_list.setVisibility(View.GONE);
			// The collection stays null when no storage path was found; the list is then left
			// without an adapter.
			if (ExplorerActivity.collection_doc == null) {
				return;
			}
			fileList = new File[ExplorerActivity.collection_doc.size()];
			ExplorerActivity.collection_doc.toArray(fileList);
			list_file.setAdapter(new MyFileListAdapter(getActivity(), fileList, ExplorerActivity.TYPE_DOCUMENT));
		};
	};

}
