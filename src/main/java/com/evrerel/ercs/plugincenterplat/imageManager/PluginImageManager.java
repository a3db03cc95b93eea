/*
 * Loads images into ImageViews, either from app resources or by downloading a url, and scales and
 * recompresses the decoded bitmaps to a requested bounding box and KB size. A singleton obtained
 * through from() owns an LruCache keyed by url, and from() must run before showExist or
 * createImage because both read that cache. Downloads go through TaskPool, which returns one
 * shared DownloadTask per url. The callback built in createImage supplies the compression hook,
 * then shows the bitmap, fades it in through the Handler and stores it in the cache.
 */
package com.evrerel.ercs.plugincenterplat.imageManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import com.ant.liao.GifView;
import com.evrerel.ercs.util.MyLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PluginImageManager {
	private static PluginImageManager manager;
	private Context context;

	private static Map<String, Bitmap> imageMap = new Hashtable<String, Bitmap>();
	private static Map<String, Integer> sizeMap = new Hashtable<String, Integer>();
	/**
	 * Url-keyed bitmap cache. It stays null until from() builds it, and every showExist and
	 * createImage call reads it.
	 */
	private static LruCache<String, Bitmap> cache;
	@SuppressLint("NewApi")
	private static int memClass;
	private static int QUEUEMAXSIZE = 40;
	/**
	 * Bounded queue of urls whose bitmaps are tracked in imageMap. When no capacity remains,
	 * onStartDownloadBefore removes the oldest QUEUEMAXSIZE / 2 = 20 urls.
	 */
	private static BlockingQueue<String> queue = new ArrayBlockingQueue<String>(
			QUEUEMAXSIZE);
	/**
	 * Default pool, used when a createImage caller passes a null executor; with 4 processors it
	 * holds 4 * 2 + 1 = 9 threads.
	 */
	private static Executor imageExe = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2 + 1);
	/**
	 * When true, the size-only createImage starts no download, and its finish callback skips
	 * display and caching.
	 */
	public static boolean isHD=false;
	/**
	 * Bound to the Looper of the thread that constructs the manager. Each message carries the
	 * target ImageView in obj and the new alpha under the key "f".
	 */
	Handler handler=new Handler(){//处理图片变换效果
		private ImageView imageView;

		@Override
		public void handleMessage(Message msg) {
			imageView= (ImageView) msg.obj;
			imageView.setAlpha(msg.getData().getFloat("f"));

		}
	};
	public PluginImageManager(Context myContext) {
		// The application context is kept so the static singleton does not hold on to an Activity.
		context = myContext.getApplicationContext();// 获取上下文
	};
	@SuppressLint("NewApi")
	public static PluginImageManager from(
			Context myContext) {
		// Only the first call creates the instance and the cache. Later calls return the same
		// manager and ignore their context.
		if (manager == null) {
			manager = new PluginImageManager(myContext);
			// 设置图片缓存大小为程序最大可用内存的1/8
			long mCacheSize = Runtime.getRuntime().maxMemory() / 8;
			// Capacity is counted in bytes because sizeOf returns rowBytes * height. With a 256 MB
			// heap the cache holds 32 MB, which is eight 1024x1024 ARGB_8888 bitmaps at 4 MB each.
			cache = new LruCache<String, Bitmap>((int) mCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getRowBytes() * value.getHeight();
				}
			};

			return manager;
		} else {
			return manager;
		}
	}

	/**
	 * 设置图片与图标
	 */
	public void setImage(ImageView imageView, int recId, int width, int height,
			int size) {
		// A recId of -1 means no resource, and the view is left as it is.
		if (recId != -1) {
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
					recId);
			Bitmap b = comp(bm, width, height, size);
			imageView.setImageBitmap(b);
		}
	}


	public void cancelAllImageDownload() {
		// Cancels every task held in TaskPool, not just the ones started by this manager.
		TaskPool.cancelAllDownloadTask();
	}

	public void showExist(ImageView imageView, String url) {
		// Shows only a cached bitmap and never starts a download. On a miss the view keeps its
		// current content.
		if (!"".equals(url) && imageView != null) {
			if (cache.get(url) != null) {
				imageView.setImageBitmap(cache.get(url));
			}
		}

	};
	public void createImage(ImageView imageView, final String url,final int width,
			final int height,final int size) {
		// A null executor makes the download run on imageExe.
		createImage(null, imageView, url, width, height, size);
	}
	/**
	 * 创建网络消息图片1，可以选择线程池
	 * @param executor 线程池
	 * @param imageView 图片容器
	 * @param url 图片路径
	 * @param width 压缩宽
	 * @param height 压缩高
	 * @param size 文件大小
	 */

	public void createImage(
			final Executor executor ,final ImageView imageView, final String url,final int width,
			final int height,final int size) {

		// An empty url or a null view makes the call do nothing.
		if (!"".equals(url) && imageView != null) {
			// On a cache hit the bitmap is shown at once and no task is requested.
			if (cache.get(url) != null) {
				imageView.setImageBitmap(cache.get(url));
			} else {

				IDownloadCallback back = new IDownloadCallback() {

					@Override
					public void onPrepareDownload(String filename,
												  int percentile) {

					}

					@Override
					public void onDownloadProgress(String filename,
												   int progress, int total) {

					}

					@Override
					public void onFinishDownload(Bitmap bitmap, int percentile) {
						imageView.setImageBitmap(bitmap);
						// Fade-in: the view starts at 0.2 alpha, and a background thread posts
						// alpha + 0.2 every 100 ms. That gives about four steps (0.4, 0.6, 0.8,
						// 1.0), roughly 400 ms in all.
						imageView.setAlpha(0.2f);
						new Thread(){
							public void run() {
								while (imageView.getAlpha()<1) {


								try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										MyLogger.getLogger("all").e("", e);
									}
									Bundle b=new Bundle();
									Message m=Message.obtain();
									b.putFloat("f",0f);
									// This put replaces the 0f stored on the line above, so the
									// message carries the current alpha plus 0.2.
									b.putFloat("f",imageView.getAlpha()+0.2f);
									m.setData(b);
									m.obj=imageView;
									handler.sendMessage(m );

								}

							};
						}.start();

						// The bitmap is cached after display begins, so a later request for this
						// url is served without downloading.
						cache.put(url, bitmap);
					}

					@Override
					public void onError(String filename) {

					}




					@Override
					public Bitmap onDownloadFinishBefore(Bitmap b) {
						// Applies this call's width, height and size through comp, scaling first
						// and then recompressing.
						Bitmap bitmap = comp(b, width, height, size);
						return bitmap;
					}

					@Override
					public void onDownloadCancelled(String filename,
													int percentile) {

					}

					@Override
					public void onStartDownloadBefore() {

					}
				};
				String imageType = getImageType(url);

				// Files go under the fixed relative directory ".SAFRCS/images", with a null
				// filename and png as the default type. For a url already in progress, TaskPool
				// returns the existing task with this callback added.
				DownloadTask task = TaskPool.getDownloadTask(context,
						url, ".SAFRCS/images", null, "png",back);
				// A task that is already downloading or pending is left as it is. Only a task in
				// any other state gets its type set and is started.
				if (task.getDownloadState() == DownloadTask.DownloaderState.DOWNLOADING||task.getDownloadState()==DownloadTask.DownloaderState.PENDING) {

				} else {
					if (imageType != null) {
						// The url's own extension replaces the png default when it is png, jpg,
						// jpeg or gif.
						task.setFileType(imageType);
					}
					if (executor == null) {
						task.executeOnExecutor(imageExe);
					}else {
						task.executeOnExecutor(executor);
					}

				}
			}

		}

	}

	public void createImage(GifView gifView, final String url,final int size) {


	}

	public void createImage(ImageView imageView, final String url,final int size) {
		// This variant does no box scaling; it only recompresses to size KB, and it runs on
		// imageExe.
		createImage(null, imageView, url, size);
	}

	public void createImage(final Executor executor, final ImageView imageView, final String url,final int size) {

		if (!"".equals(url) && imageView != null) {
			if (cache.get(url) != null) {
				imageView.setImageBitmap(cache.get(url));
			} else {
				if (isHD) {

				}else {
					IDownloadCallback back = new IDownloadCallback() {

						String tempURL;
						int fisrt = 0;

						@Override
						public void onPrepareDownload(String filename,
													  int percentile) {
						}

						@Override
						public Bitmap onDownloadFinishBefore(Bitmap b) {
							// compressImage only lowers the encoding quality, so the dimensions
							// stay the same.
							Bitmap bitmap = compressImage(b, size);
							return bitmap;
						}

						@Override
						public void onStartDownloadBefore() {
							// 队列已满时回收一半已缓存的图片
							if (queue.remainingCapacity() < 1) {
								// Frees half of the 40 slots, oldest urls first, recycling the
								// bitmap that imageMap holds for each, and then requests a garbage
								// collection.
								for (int i = 0; i < QUEUEMAXSIZE / 2; i++) {
									tempURL = queue.remove();
									imageMap.remove(tempURL).recycle();
								}
								System.gc();
							}

						}

						@Override
						public void onDownloadProgress(String filename,
													   int progress, int total) {

						}

						@Override
						public void onFinishDownload(Bitmap bitmap,
													 int percentile) {

							if (! isHD) {
							TransitionDrawable mTransitionDrawable = new TransitionDrawable(
									new Drawable[] {
											new ColorDrawable(android.R.color.transparent),
											new BitmapDrawable(bitmap) });
							mTransitionDrawable.setCrossFadeEnabled(true);
							mTransitionDrawable.startTransition(0);

							// Same fade-in as the box variant: start at 0.2 alpha and add 0.2
							// every 100 ms.
							imageView.setImageBitmap(bitmap);
							imageView.setAlpha(0.2f);
							new Thread(){
								public void run() {
									while (imageView.getAlpha()<1) {


									try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											MyLogger.getLogger("all").e("", e);
										}
										Bundle b=new Bundle();
										Message m=Message.obtain();
										b.putFloat("f",0f);
										b.putFloat("f",imageView.getAlpha()+0.2f);
										m.setData(b);
										m.obj=imageView;
										handler.sendMessage(m );

									}

								};
							}.start();

							cache.put(url, bitmap);
							}
						}



						@Override
						public void onError(String filename) {

						}

						@Override
						public void onDownloadCancelled(String filename,
														int percentile) {

						}

					};
					DownloadTask task = TaskPool.getDownloadTask(context,
							url, ".SAFRCS/images", null, "png", back);
					if (task.getDownloadState() != DownloadTask.DownloaderState.DOWNLOADING
							&& task.getDownloadState() != DownloadTask.DownloaderState.PENDING) {
						// Same start rule as the box variant, except that the type is looked up
						// only when the task is actually started.
						String imageType = getImageType(url);
						if (imageType != null) {
							task.setFileType(imageType);
						}
						if (executor == null) {
							task.executeOnExecutor(imageExe);
						}else {
							task.executeOnExecutor(executor);
						}

					}
				}
			}

		}
	}

	private String getImageType(String url)

	{
		// Takes the text after the last dot, so "a/b.JPG" gives "JPG", which maps to "jpg". A url
		// with no dot yields the whole url, and therefore null, as do "webp" or a suffix such as
		// "png?x=1".
		String type = url.substring(url.lastIndexOf(".") + 1);
		return "png".equalsIgnoreCase(type) ? "png"
				: "jpg".equalsIgnoreCase(type) ? "jpg"
				: "jpeg".equalsIgnoreCase(type) ? "jpeg"
				: "gif".equalsIgnoreCase(type) ? "gif"

				: null;

	}

	/**
	 * 质量压缩方法
	 */
	private Bitmap compressImage(Bitmap image, int size) {

		// size is in KB, and size <= 0 returns the input as is. PNG ignores quality, so an image
		// over the size is re-encoded as JPEG at 90, 80, ... 10, then 1 and stop: at most 10 re-encodes.
		if (size > 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
			int options = 100;
			// Example with size 100 and a 500 KB PNG: JPEG 90, 80 and so on are tried until the
			// output is under 101 KB. The KB figure is an integer division, so 100.9 KB still
			// passes.
			while (baos.toByteArray().length / 1024 > size) { // 循环判断如果压缩后图片是否大于size,大于继续压缩
				baos.reset();// 重置baos即清空baos
				options -= 10;
				// 这里压缩options%，把压缩后的数据存放到baos中
				if (options == 0) {
					options = 1;
				}
				image.compress(Bitmap.CompressFormat.JPEG, options, baos);
				if (options == 1) {
					break;
				}
			}
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
			// Returns a new bitmap decoded from the last encoding, and the input bitmap is left to
			// the caller.
			Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
			image = bitmap;
			return image;
		} else {
			return image;
		}

	}

	/**
	 * 图片按比例大小压缩方法（根据路径获取图片并压缩）
	 */
	private Bitmap getimage(String srcPath, int width, int height, int size) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
		newOpts.inJustDecodeBounds = true;

		// A bounds-only decode fills outWidth and outHeight without allocating any pixels.
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可

		int be = 1;// be=1表示不缩放
		// Example: a 2000x1000 image with width 480 gives be = 2000 / 480 = 4, so the decode is
		// 500x250. A square image matches neither branch and keeps be = 1.
		if (w > h && w > width) {// 如果宽度大的话根据宽度固定大小缩放

			be = newOpts.outWidth / width;

		} else if (w < h && h > height) {// 如果高度高的话根据高度固定大小缩放

			be = newOpts.outHeight / height;

		}

		// A negative width or height produces a negative ratio, and that falls back to 1.
		if (be <= 0)

			be = 1;

		newOpts.inSampleSize = be;// 设置缩放比例

		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了

		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

		// 压缩好比例大小后再进行质量压缩

		return compressImage(bitmap, size);

	}

	/**
	 * 图片按比例大小压缩方法（根据Bitmap图片压缩）
	 */
	private Bitmap comp(Bitmap image, int width, int height, int size) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Re-encoded to PNG first so the bounds and pixels are read back from bytes. Output over
		// 2048 KB is encoded once more as JPEG at quality 50.
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);

		if (baos.toByteArray().length / 1024 > 2048) {// 判断如果图片大于2M,进行压缩
			baos.reset();// 重置baos即清空baos

			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中

		}

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

		BitmapFactory.Options newOpts = new BitmapFactory.Options();

		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了

		newOpts.inJustDecodeBounds = true;

		// This pass only reads the bounds, so bitmap is null here and is reassigned below.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

		newOpts.inJustDecodeBounds = false;

		int w = newOpts.outWidth;

		int h = newOpts.outHeight;

		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可

		int be = 1;// be=1表示不缩放

		if (w > h && w > width) {// 如果宽度大的话根据宽度固定大小缩放

			// Example: a 600x1200 portrait with height 400 gives be = 3. BitmapFactory rounds
			// inSampleSize down to a power of two, 2, so the decode is 300x600.
			be = newOpts.outWidth / width;

		} else if (w < h && h > height) {// 如果高度高的话根据高度固定大小缩放

			be = newOpts.outHeight / height;

		}

		if (be <= 0)

			be = 1;

		newOpts.inSampleSize = be;// 设置缩放比例

		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了

		isBm = new ByteArrayInputStream(baos.toByteArray());

		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

		// 压缩好比例大小后再进行质量压缩

		return compressImage(bitmap, size);

	}
}
