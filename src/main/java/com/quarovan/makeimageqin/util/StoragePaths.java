/*
 * Builds every path the app writes from the external storage root. Working images go to a temp
 * folder under fixed names, so every caller of one getter shares the same file. Each saved picture
 * gets a new name made of a date prefix and the current time in milliseconds.
 */
package com.quarovan.makeimageqin.util;

import android.os.Environment;

// 存储卡上的文件路径
public class StoragePaths {

	// 应用程序的临时目录
	public static String getTempDir() {
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/com.quarovan.makeimageqin/temp";
	}

	// 每次调用返回一个新的保存路径
	public static String getImagePath() {
		return Environment.getExternalStorageDirectory() + "/Pictures/Hydrogen/"
				+ SystemUtils.getDatePrefix() + System.currentTimeMillis() + ".png";
	}

	// 分享的图片
	public static String getSharePath() {
		return getTempDir() + "/share.png";
	}

	// 背景模糊缓存
	public static String getBlurPath() {
		return getTempDir() + "/blur.png";
	}

	// 背景裁剪图
	public static String getBlurTempPath() {
		return getTempDir() + "/blur_temp.png";
	}

	// 主图裁剪图
	public static String getHandleBackPath() {
		return getTempDir() + "/handle_back.png";
	}

	// 风格界面的裁剪图
	public static String getHandleBackHPath() {
		return getTempDir() + "/handle_back_h.png";
	}

	// 水印界面的裁剪图
	public static String getWaterBackPath() {
		return getTempDir() + "/water_back.png";
	}
}
