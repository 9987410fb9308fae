/*
 * Empties one level of a folder by deleting its entries; the folder itself stays.
 */
package com.quarovan.makeimageqin.util;

import java.io.File;

// 清理缓存目录
public class CacheCleaner {

	// 删除目录下的文件（目录不存在时什么也不做）
	public static void clean(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) return;
		for (File file : files) file.delete();
	}
}
