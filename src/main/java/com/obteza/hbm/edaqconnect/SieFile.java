package com.obteza.hbm.edaqconnect;

/**
 * One SIE data file stored on the eDAQ, as EDaqRetriever.getFileList reads it from list.tce.
 */
public class SieFile {
	private int mIndex; // n of the [DataFile_n] entry
	private String mId;
	private String mName;
	private boolean mQuarantined;
	private float mSize;

	public void setIndex(int index) {
		mIndex = index;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean isQuarantined() {
		return mQuarantined;
	}

	public void setQuarantined(boolean quarantined) {
		mQuarantined = quarantined;
	}

	public float getSize() {
		return mSize;
	}

	public void setSize(float size) {
		mSize = size;
	}

	/**
	 * @return the file name, as the file list shows it
	 */
	@Override
	public String toString() {
		return mName;
	}
}
