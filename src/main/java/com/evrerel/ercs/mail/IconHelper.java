/*
 * Produces an icon or thumbnail for a file path, either as a Bitmap (getFileIcon) or straight into
 * an ImageView (displayFileIcon). Both entry points test the path in the same order: image
 * suffixes, then video suffixes, then .apk. Anything else gets a drawable chosen by extension
 * through ICON_MapTable and a runtime resource-name lookup. The constructor's Context supplies the
 * resources, the package manager and the image loader.
 */
package com.evrerel.ercs.mail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.imageloader.ImageManager;

import java.io.File;

public class IconHelper {
	
	/**
	 * Maps a lower-case extension without the dot to a drawable name. A name with no matching
	 * drawable falls back to the picture attachment icon.
	 */
	public static final String ICON_MapTable[][]={   
	    {"rar","mail_rar_attachfile_icon"},   
	    {"doc","mail_word_attachfile_icon"},  
	    {"docx","mail_word_attachfile_icon"},  
	    {"ppt","mail_ppt_attachfile_icon"},  
        {"pptx","mail_ppt_attachfile_icon"},  
	    {"txt","mail_text_attachfile_icon"},  
		{"pdf","mail_pdf_attachfile_icon"},  
		{"xls","mail_excel_attachfile_icon"},
		{"xlsx","mail_excel_attachfile_icon"}
	};  
	
	String[] imgString = {".jpg",".jpeg",".bmp",".png",".gif"};
	String[] videoString ={".avi", ".rmvb", ".rm", ".asf", ".divx",".mpg"
	, ".mpeg", ".mpe", ".wmv",".mp4", ".mkv", ".vob"};
	
	Context mcontext;
	
	public IconHelper(Context tcontext){
		mcontext=tcontext;
	}
	
	/**
	 * Case-insensitive suffix test that compares the last substr.length() characters of str with
	 * substr. For example, "IMG.JPG" against ".jpg" compares ".JPG" and returns true. A suffix
	 * longer than str returns false.
	 */
	public boolean isSimilar(String str,String substr) {

		int sublen = substr.length();
		if(sublen > str.length()) {
			return false;
		}
		str = str.substring(str.length()-sublen, str.length());
		if(substr.equalsIgnoreCase(str)) {
			return  true;
		}
		else {
			return  false;
		}
	}

	private boolean isPic(String filepath) {
		boolean ret = false;
		for(int i=0;i<imgString.length;i++){
			if(isSimilar(filepath, imgString[i]))
			{
				ret = true;
				return ret;
			}
		}

		return  ret;
	}
	private boolean isVideo(String filePath) {
		boolean ret = false;
		for(int i=0;i<videoString.length;i++){
			if(isSimilar(filePath, videoString[i]))
			{
				ret = true;
				return ret;
			}
		}

		return  ret;
	}
	
	public Bitmap getFileIcon(String filePath,int size)
	{
		Bitmap bitmap;
		if(isPic(filePath)) {
			bitmap = ImageUtil.getImageThumbnail(filePath,size,size);
		}
		else if(isVideo(filePath))
		{
			bitmap = getVideoThumbnail(filePath, size, size, MediaStore.Images.Thumbnails.MICRO_KIND);

		}
		else if(filePath.toLowerCase().endsWith(".apk")){
			// An archive whose icon cannot be read falls back to the generic file icon.
			Drawable draw = getApkIcon(filePath);
			if(draw==null){
				bitmap = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.icon_file);
			}else{
				bitmap = convertDrawable2BitmapByCanvas(draw);
			}

		}
		else
		{
			bitmap = getFileIcon(new File(filePath));
		}

		return bitmap;
		
	}

	public void displayFileIcon(ImageView imgView,String filePath,int size)
	{

		if(isPic(filePath)) {
			File f = new File(filePath);
			if(f.exists()) {
				// An existing image goes to ImageManager with the picture icon as its placeholder;
				// a missing file shows only the placeholder.
				ImageManager.from(mcontext).displayImage(imgView, filePath, R.drawable.mail_picture_attachfile_icon);
			}else{
				imgView.setImageResource(R.drawable.mail_picture_attachfile_icon);
			}
		}
		else if(isVideo(filePath)){
			Bitmap bt = getVideoThumbnail(filePath,size, size, MediaStore.Images.Thumbnails.MICRO_KIND);
			imgView.setImageBitmap(bt);
		}
		else if(filePath.toLowerCase().endsWith(".apk")){
			Drawable draw = getApkIcon(filePath);
			if(draw==null){
				imgView.setImageResource(R.drawable.icon_file);
			}else{
				imgView.setImageDrawable(draw);
			}
		}
		else{
			Bitmap bt = getFileIcon(new File(filePath));
			imgView.setImageBitmap(bt);
		}

	}

	private Bitmap getVideoThumbnail(String videoPath, int width, int height,
									 int kind) {
		Bitmap bitmap = null;
		// 获取视频的缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		// extractThumbnail scales and center-crops the frame to width by height, and
		// OPTIONS_RECYCLE_INPUT recycles the full-size frame afterwards.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}
	/**
	 * Returns "icon_folder" for directories and null for "apk". It returns "icon_file" for a name
	 * with no dot, a trailing dot or an unmapped extension, and the table entry otherwise. For
	 * example, "Report.DOCX" gives "docx" and then "mail_word_attachfile_icon".
	 */
	private String getStringFileIcon(File filein)
	{
		String ret;
		if(filein.isDirectory()) {
			ret = "icon_folder";
		}
		else {

			String fileName=filein.getName();
			int startindex=fileName.lastIndexOf(".");
			if(startindex<0)
			{
				ret = "icon_file";
				return ret;
			}

			String extension= fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase();
			if(extension.equals("")) {
				ret = "icon_file";
			}
			else if(extension.equals("apk")){
				ret = null;
			}
			else{




				ret = "icon_file";

				for (int i=0;i<ICON_MapTable.length;i++)
				{
					if(extension.equals(ICON_MapTable[i][0]))
					{
						ret = ICON_MapTable[i][1];
						break;
					}
				}
			}

		}
		return ret;
	}
	private Bitmap getFileIcon(File filein) {
		int icon;
		String iconstring = getStringFileIcon(filein);
		// Both public callers handle paths ending in .apk before calling this, so they never reach
		// the null case.
		if (iconstring == null) {
			icon = -1;
		} else {
			Resources res = mcontext.getResources();
			icon = res.getIdentifier(iconstring, "drawable", mcontext.getPackageName());
			// getIdentifier returns 0 when no drawable has that name.
			if(icon <=0 ) {
				icon = R.drawable.mail_picture_attachfile_icon;
			}
		}

		return BitmapFactory.decodeResource(mcontext.getResources(), icon);
	}
	private Bitmap convertDrawable2BitmapByCanvas(Drawable drawable) {
		// An alpha channel is kept only when the drawable is not opaque; opaque icons use the
		// smaller RGB_565 format.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),

				drawable.getIntrinsicHeight(),

				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888

						: Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);

		// Drawable bounds start empty, so without this call draw would paint nothing.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		drawable.draw(canvas);

		return bitmap;

	}
	private Drawable getApkIcon(String apkPath) {
		PackageManager pm = mcontext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		Drawable draw = null;
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// The archive is parsed without being installed. Pointing the source paths at the
				// file lets loadIcon read the icon from the archive's own resources.
				appInfo.sourceDir = apkPath;
				appInfo.publicSourceDir = apkPath;
			}
			draw = appInfo.loadIcon(pm);
		}
		return draw;
	}
	
	
}
