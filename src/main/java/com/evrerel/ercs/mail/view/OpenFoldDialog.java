/*
 * Shows a directory browser in an AlertDialog built around a view supplied by the caller, which
 * holds a list and a title text. The path field holds the directory being shown. refreshFileList
 * rebuilds the list from it: "..", then readable subfolders, then files if showFile is set.
 * Tapping a folder descends into it and ".." goes up. In file mode, tapping a file closes the
 * dialog and reports its full path. In folder mode, the OK button reports the current directory.
 * The constructor finds the views, then createDialog builds and shows the dialog.
 */
package com.evrerel.ercs.mail.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenFoldDialog {
	private Context mcontext;
	private View view;
	private GetDialogCallback callback;
	
	private String path;
    public static String tag = "OpenFileDialog";
    /**
     * These names are keys into imagemap, and sParent is also the name of the list entry that
     * moves up a level.
     */
    public static final String sFolder = ".";
    public static final String sEmpty = "";
    public static final String sParent = "..";
    /**
     * sRoot is both the starting directory and the exact string compared with path to decide
     * whether ".." is listed.
     */
    public String sRoot;
    private static final String sOnErrorMsg = "No rights to access!";
    /**
     * The rows of the list line up one to one with the adapter positions, which the click listener
     * uses as indexes.
     */
    private List<Map<String, Object>> list = null;
    private Map<String, Integer> imagemap = null;

    private ListView listView=null;
    private TextView filePath=null;
    private boolean showFile = false;
    
    
    public interface GetDialogCallback{
    	void doPathDir(String path);
    }
    
    public OpenFoldDialog(Context mcontext,View view, GetDialogCallback callback,String root) {
    	sRoot = "/";
    	this.mcontext = mcontext;
    	this.view = view;
    	this.callback = callback;
    	// The root argument replaces the "/" default and becomes the first directory shown.
    	sRoot = root;
        path = sRoot;
        imagemap = new HashMap<String, Integer>();
        imagemap.put(sRoot, R.drawable.filedialog_root);    // 根目录图标
        imagemap.put(sParent, R.drawable.filedialog_folder_up);    //返回上一层的图标
        imagemap.put(sFolder, R.drawable.filedialog_folder);    //文件夹图标
        listView = (ListView) view.findViewById(R.id.mail_fold_list);
        filePath = (TextView) view.findViewById(R.id.mail_folder_title);

    }

    public void createDialog( String title,boolean showFile) {
        this.showFile = showFile;
    	AlertDialog.Builder ad = new AlertDialog.Builder(mcontext);
        ad.setView(view);
        listView = (ListView) view.findViewById(R.id.mail_fold_list);
        ad.setTitle(title);
        // Only folder mode gets OK and Cancel buttons. OK hands back the directory being shown at
        // that moment.
        if (!showFile){
        	ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (callback!=null){
						callback.doPathDir(path);
					}
				}
			});
        	ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
        }
        	
        final Dialog dialog = ad.create();
        // The list is filled before the dialog is shown, and the click listener reads the same
        // list.
        refreshFileList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes list directly, whose order is "..", then folders, then
                // files.
                String fn = (String) list.get(position).get("name");
                String pt = path;
                if (!pt.endsWith("/"))
                    pt = pt + "/";
                // Example: path "/sdcard" plus a tapped "Music" gives "/sdcard/Music". The slash
                // is added only when path lacks one.
                pt = pt + fn;
                if (fn.equals(sRoot) || fn.equals(sParent)) {
                    File fl = new File(path);
                    // Example: "/sdcard/Download" goes to "/sdcard". A null parent, as for "/",
                    // falls back to sRoot.
                    String ppt = fl.getParent();
                    if (ppt != null)
                        path = ppt;
                    else
                    	path = sRoot;
                }else{
                    File fl = new File(pt);
                	if (fl.isDirectory()){
                		path = pt;
                	}else if (showFile&&fl.isFile()){
                		if (callback!=null){
                			dialog.dismiss();
                			callback.doPathDir(pt);
                		}
                		return;
                	}
                }
                // If the new path cannot be listed, the earlier rows and title stay on screen
                // while path holds the new value.
                refreshFileList();
            }
        });
        dialog.show();
    }

    /**
     * Looks up by exact name first, then falls back to the sEmpty key, then to 0.
     */
    private int getImageId(String s) {
        if (imagemap == null)
		{
			return 0;
		}
        if (imagemap.containsKey(s))   {
            return imagemap.get(s);
        }	else if (imagemap.containsKey(sEmpty))	{
            return imagemap.get(sEmpty);
        }	else    {
            return 0;
        }
    }

    private int refreshFileList()  {
    	File[] files = null;
        try	{
            // listFiles returns null when the path is not a directory or cannot be read. That case
            // and a thrown exception both end in the toast and -1.
            files = new File(path).listFiles();

        } catch(Exception e)   {
        	MyLogger.getLogger(OpenFoldDialog.class.getName()).e("",e);
	        files = null;
        }

        if (files == null)   {
            Toast.makeText(mcontext, sOnErrorMsg, Toast.LENGTH_SHORT).show();
            return -1;
        }	else	{
            if (list != null)    {
                list.clear();
             }	else	{
				list = new ArrayList<Map<String, Object>>();
			}
	            ArrayList<Map<String, Object>> lfolders = new ArrayList<Map<String, Object>>();
	            ArrayList<Map<String, Object>> lfiles = new ArrayList<Map<String, Object>>();
	            // The check is plain string equality, so "/sdcard/" and "/sdcard" count as
	            // different.
	            if (!path.equals(sRoot)) {
	                Map<String, Object> map = new HashMap<String, Object>();
	                map.put("name", sParent);
	                map.put("img", getImageId(sParent));    // 根目录下不显示返回上一层图标
	                list.add(map);
	            }
	            for (File file: files)	{
	                // Directories that cannot be listed are left out. Plain files appear only in
	                // file mode.
	                if (file.isDirectory() && file.listFiles()!=null)   {
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    map.put("name", file.getName());
	                    map.put("img", getImageId(sFolder));
	                    lfolders.add(map);	
	                }else if (showFile&&file.isFile()){
	                	Map<String, Object> map = new HashMap<String, Object>();
	                    map.put("name", file.getName());
	                    map.put("img", R.drawable.icon_file);
	                    lfiles.add(map);	
	                }
	            }
	            // Folders come before files, and each group keeps the order listFiles returned.
	            list.addAll(lfolders);
	            if (showFile)
	            	list.addAll(lfiles);
            	// A new adapter is built on each refresh, binding "img" to the icon view and
            	// "name" to the text view.
            	SimpleAdapter adapter = new SimpleAdapter(mcontext, list,
                        R.layout.mail_fold_dialog_item,
                        new String[]  {"img", "name"},
                        new int[]  {R.id.mail_fold_dialog_img, R.id.mail_fold_dialog_name});
            	listView.setAdapter(adapter);
            	this.filePath.setText(path);
            	
        }
        // Returns the raw number of directory entries, not the number of rows shown.
        return files.length;
    }
   
}
