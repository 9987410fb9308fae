/*
 * Keeps the album's images as an ordered list of ImageItem entries. addItem appends a new
 * unselected entry, and the position-based getters index straight into the list, so an
 * out-of-range position throws IndexOutOfBoundsException. getItems returns the live list, so
 * changes made through it show up here.
 */
package com.quarovan.makeimageqin.album;

import java.io.Serializable;
import java.util.ArrayList;

//图片列表
public class ImageList implements Serializable {
	private  ArrayList<ImageItem> items;

	public ImageList() {
		items = new ArrayList<ImageItem>();		
	}
	
	public String getPath(int pos) {
		return items.get(pos).path;
	}
	
	public ArrayList<ImageItem> getItems() {
		return items;
	}
	
	public void addItem(String _path, long modified, long size) {
		ImageItem info = new ImageItem(_path, false, modified, size);
		items.add(info);
	}
	
	public int size() {
		return items.size();
	}
	
	public boolean isSelected(int position) {
		return items.get(position).selected;
	}
}
