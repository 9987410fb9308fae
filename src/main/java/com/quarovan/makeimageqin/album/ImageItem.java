/*
 * Holds one album image's path, selection flag, size and modification time as public mutable
 * fields, set by the four-argument constructor or directly.
 */
package com.quarovan.makeimageqin.album;

import java.io.Serializable;

/**
 * 图片属性
 */
public class ImageItem implements Serializable{
	public String path;// 图片路径
	public boolean selected; // 是否被选中

	public ImageItem() {
	}

	public long size; // 大小
	
	public ImageItem(String _path, boolean sel, long modtime, long sz) {
		path = _path;
		selected = sel;
		modified = modtime;
		size = sz;
	}

	public long modified;
};
