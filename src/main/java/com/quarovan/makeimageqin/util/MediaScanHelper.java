/*
 * Asks the system media scanner to index saved files, holding only the application context and
 * passing no completion callback.
 */
package com.quarovan.makeimageqin.util;

import android.content.Context;
import android.media.MediaScannerConnection;

// 通知媒体库扫描保存的图片
public class MediaScanHelper {

	private Context context;

	public MediaScanHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public void scanFiles(String[] paths, String[] mimeTypes) {
		MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
	}
}
