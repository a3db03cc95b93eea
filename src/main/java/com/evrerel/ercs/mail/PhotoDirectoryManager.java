/*
 * Lists image file paths from the external MediaStore and groups them by parent folder.
 * getInstance stores the given Context in a static field on every call, and queries go through it,
 * so the latest caller's context is used.
 */
package com.evrerel.ercs.mail;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoDirectoryManager {

	private static PhotoDirectoryManager photoDirectoryManager;
	private static Context context;

	public static PhotoDirectoryManager getInstance(Context con) {
		context = con;
		if (photoDirectoryManager == null)
			photoDirectoryManager = new PhotoDirectoryManager();
		return photoDirectoryManager;
	}

	// 获取所有图片的路径
	public ArrayList<String> getAllImageFilePaths() {
		ArrayList<String> imagePaths = new ArrayList<String>();
		final String[] columns = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED, };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, MediaStore.Images.Media.DATE_ADDED);
		// The query sorts by DATE_ADDED ascending, so walking backwards from the last row yields
		// the newest images first.
		if (cursor != null && cursor.moveToLast()) {
			do {
				String tempString = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				imagePaths.add(tempString);
			} while (cursor.moveToPrevious());
		}
		if (cursor != null)
			cursor.close();
		return imagePaths;
	}

	// 获取包含图片的文件夹路径的列表
	public HashMap<String, ArrayList<String>> getDirectories(
			ArrayList<String> allImagePaths) {
		if (allImagePaths == null) {
			return null;
		} else {
			// Null input gives null. The key "所有图片" holds every path and each parent folder gets
			// its own key, with input order kept in each list. A path without a parent is filed
			// under a null key.
			HashMap<String, ArrayList<String>> directories = new HashMap<String, ArrayList<String>>();
			directories.put("所有图片", new ArrayList<String>());
			for (String imagePath : allImagePaths) {
				directories.get("所有图片").add(imagePath);
				File file = new File(imagePath);
				String parentPath = file.getParent();
				if (!directories.containsKey(parentPath)) {
					directories.put(parentPath, new ArrayList<String>());
				}
				directories.get(parentPath).add(imagePath);
			}
			return directories;
		}
	}
}
