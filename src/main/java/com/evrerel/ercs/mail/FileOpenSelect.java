/*
 * Builds a VIEW intent for an existing local file, with the MIME type FileUtil derives from its
 * name. The intent starts in a new task, so a non-activity context can launch it.
 */
package com.evrerel.ercs.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrerel.ercs.message.FileUtil;

import java.io.File;

/**
 * 按文件后缀选择打开方式（MIME类型取自FileUtil）
 */
public class FileOpenSelect {

	/** 文件不存在时返回null */
	public static Intent openFile(Context context, String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), FileUtil.getFileType(file.getName()));
		return intent;
	}

	/**
	 * A plain case-sensitive suffix test: "a.PDF" does not end with ".pdf".
	 */
	public static boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd)) {
				return true;
			}
		}
		return false;
	}
}
