/*
 * Holds the connected device's file entries in one list shared across the process, created on
 * first use with the application context. FileListFragment refills the list after each fetch, and
 * FileDialogFragment looks entries up by position.
 */
package com.obteza.hbm.edaqconnect;

import android.content.Context;

import java.util.ArrayList;

public class FileList {
	private static FileList sFileList;

	private Context mAppContext;
	private ArrayList<SieFile> mFiles;

	private FileList(Context appContext) {
		mAppContext = appContext;
		mFiles = new ArrayList<SieFile>();
	}

	public static FileList get(Context c) {
		if (sFileList == null) {
			sFileList = new FileList(c.getApplicationContext());
		}
		return sFileList;
	}

	public ArrayList<SieFile> getFiles() {
		return mFiles;
	}

	public void add(SieFile file) {
		mFiles.add(file);
	}

	public void clear() {
		mFiles.clear();
	}

	/**
	 * Throws IndexOutOfBoundsException when index is outside 0 to size-1.
	 */
	public SieFile getFile(int index) {
		return mFiles.get(index);
	}
}
