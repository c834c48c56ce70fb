/*
 * Mutable holder for one listed file: name, path, size, modification date, thumbnail and label,
 * along with download progress and flags for selection, download state and hiding.
 */
package com.gardenor.aw1;

import android.graphics.Bitmap;

import java.util.Date;

public class FileEntry {

	public String fileName = "";
	public String filePath = "";
	public int progress = 0;
	public Date modified = null;
	public long size = 0;
	public String label = "";
	public boolean downloading = false;
	public boolean checked = false;
	public boolean downloaded = false;
	public Bitmap thumbnail = null;
	public boolean hidden = false;
	
	public FileEntry() {}
	
}
