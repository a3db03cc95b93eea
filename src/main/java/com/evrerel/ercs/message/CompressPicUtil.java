/*
 * Holds image compression targets: 500 KB in size, at most 1024 by 768 pixels.
 */
package com.evrerel.ercs.message;

public class CompressPicUtil {
	public static final int MAX_IMAGE_SIZE = 500 * 1024;// 压缩目标大小，目前为500k
	private static final int MAX_IMAGE_HEIGHT = 768;// 压缩目标高度
	private static final int MAX_IMAGE_WIDTH = 1024;// 压缩目标宽度
}
