/*
 * Collects audio files under the external storage path on a worker thread and caches the
 * collection in the static ExplorerActivity.collection_music. mhandler then copies the collection
 * into fileList and binds a MyFileListAdapter of TYPE_MUSIC. Later resumes skip the search and
 * bind straight from the cache.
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

public class MusicMainTabFragment extends Fragment {

    private ListView list_music;
    private File[] fileList;
    private ProgressBar pb_list;
    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sample_explorer, container, false);
        list_music = (ListView) view.findViewById(R.id.list_app);
        pb_list = (ProgressBar) view.findViewById(R.id.list_loading_pb);
        return view;
    }


    @Override
    public void onResume(){
        super.onResume();
        // Null means no search has finished yet; the collection is static, so later resumes reuse
        // it.
        if(ExplorerActivity.collection_music == null){
            pb_list.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no storage path, the code posts a toast and hides the progress bar,
                    // then returns without sending a message, so collection_music stays null and
                    // the next resume searches again.
                    if(ExplorerActivity.getSDPath()!=null){
                        // FileUtils.listFiles walks the directory tree recursively (true) and
                        // keeps files whose names end in a dot plus one of these extensions.
                        ExplorerActivity.collection_music = FileUtils.listFiles(
                                new File(ExplorerActivity.getSDPath()),
                                new String[]{"mp3", "amr","m4a","wma","aac"}, true);
                    }else{
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pb_list.setVisibility(View.GONE);
                                Toast.makeText(MusicMainTabFragment.this.getActivity(),"未找到外部存储设备！",Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    // Sent only after collection_music is assigned, since handleMessage reads it
                    // without a null check.
                    mhandler.sendEmptyMessage(0);
                }
            }).start();
        }else {
            // The collection is copied into an array because MyFileListAdapter takes File[].
            fileList = new File[ExplorerActivity.collection_music.size()];
            ExplorerActivity.collection_music.toArray(fileList);
            list_music.setAdapter(new MyFileListAdapter(MusicMainTabFragment.this.getActivity(), fileList, ExplorerActivity.TYPE_MUSIC));
        }
    }

    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            pb_list.setVisibility(View.GONE);
            fileList = new File[ExplorerActivity.collection_music.size()];
            ExplorerActivity.collection_music.toArray(fileList);
            list_music.setAdapter(new MyFileListAdapter(MusicMainTabFragment.this.getActivity(), fileList, ExplorerActivity.TYPE_MUSIC));
        }
    };
}
