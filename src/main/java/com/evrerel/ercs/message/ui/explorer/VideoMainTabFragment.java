/*
 * Lists video files under the external storage path recursively on a worker thread and caches the
 * collection in the static ExplorerActivity.collection_video. After the search, mhandler hides the
 * progress bar and binds a MyFileListAdapter of TYPE_VIDEO. When the collection is still null,
 * mhandler binds nothing. Resumes after a successful search bind straight from the cache.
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

public class VideoMainTabFragment extends Fragment {

	private ListView list_video;
	private File[] fileList;
	private ProgressBar pb_list;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_sample_explorer, container, false);
		list_video = (ListView) view.findViewById(R.id.list_app);
		pb_list = (ProgressBar) view.findViewById(R.id.list_loading_pb);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null until a search with a storage path finishes, so later resumes reuse the static
		// result.
		if (ExplorerActivity.collection_video == null) {
			pb_list.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (ExplorerActivity.getSDPath() != null) {
						// Recursive search (true) keeping files whose names end in a dot plus one
						// of these extensions.
						ExplorerActivity.collection_video = FileUtils.listFiles(
								new File(ExplorerActivity.getSDPath()),
								new String[] { "rmvb", "3gp","rm", "asf","mp4", "avi"},
								true);
					} else {
						// Only a toast is posted here; execution falls through to
						// sendEmptyMessage, and the handler's null check handles that case.
						mhandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(VideoMainTabFragment.this.getActivity(), "未找到外部存储设备！", Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Sent whether or not a storage path was found, so the progress bar is hidden
					// on both paths.
					mhandler.sendEmptyMessage(0);
				}
			}).start();
		}else {
			fileList = new File[ExplorerActivity.collection_video.size()];
			ExplorerActivity.collection_video.toArray(fileList);
			list_video.setAdapter(new MyFileListAdapter(VideoMainTabFragment.this.getActivity(), fileList, ExplorerActivity.TYPE_VIDEO));
		}
	}

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pb_list.setVisibility(View.GONE);
			// Reached when no storage path was found; the progress bar is already hidden and no
			// adapter is set, so the next resume searches again.
			if (ExplorerActivity.collection_video == null) {
				return;
			}
			// Copies the collection into an array because MyFileListAdapter takes File[].
			fileList = new File[ExplorerActivity.collection_video.size()];
			ExplorerActivity.collection_video.toArray(fileList);
			list_video.setAdapter(new MyFileListAdapter(VideoMainTabFragment.this.getActivity(), fileList, ExplorerActivity.TYPE_VIDEO));
		}
	};
}
