/*
 * Keeps one eDaq test session's settings and run status for the whole app in a single shared
 * instance, reached through get, which builds it on the first call. Every value is a plain field
 * with a getter and setter: callers write what they learn and read it back, and the class checks
 * and derives nothing. Integer fields start at zero and strings at null. Of the Boolean fields
 * only test-init and run-started start as false; the rest stay null until set.
 */
package com.obteza.hbm.edaqconnect;

import android.content.Context;

import java.util.ArrayList;

public class Test {

	//private variables for test requests
    private static Test sTest;
    /**
     * When built through get this is the application context, so the static instance does not hold
     * on to an activity.
     */
    private Context mAppContext;
    
    //requests that do not change
    private int mNumLogChans;
    private int mNumDataModes;
    /**
     * Starts empty and is handed out by reference, so changes a caller makes to the returned list
     * change this one.
     */
    private ArrayList<Channel> mChannelList;
    private Boolean mTestInit;
    private String mSetupFile;

    //requests that change throughout test
    private String mRemoteControl;
    private int mRunNumber;
    private Boolean mRunRequested;
    private Boolean mRunStarted;
    private Boolean mRunPreview;
    private Boolean mPostRunTasks;
    private String mLongSetupFile;
    private String mDataFile;
    /**
     * Stored as the caller gives it; no bit is read or set here.
     */
    private int mErrorFlags;
    /**
     * Total, used and free for the card and the RAM disk are set separately. Setting used does not
     * update free, so the three stay consistent only if callers set all of them.
     */
    private int mPCCardTotal;
    private int mPCCardUsed;
    private int mPCCardFree;
    private int mPCCardDataFile;
    private int mPCCardFileCount;
    private int mRamDiskTotal;
    private int mRamDiskUsed;
    private int mRamDiskFree;
    private Boolean mSifFileOnDisk;
    private Boolean mSchedulerRunning;
    private String mLocalTime;
    private int mMasterSampleRate;
    private String mRunTime;
    private String mID;
    private int mSieFileSize;
    private String mLocalDate;

    //implement pattern singleton for setting changes and storage across entire app
    public Test(Context appContext) 
    {
        mAppContext = appContext;

        //start test setting requests from scratch and with an empty list of channels
        this.mChannelList = new ArrayList<Channel>();
        // Boolean wrapper fields default to null, so these two are set to false to give callers a
        // value to test before the first update.
        this.setTestInit(false);
        this.setRunStarted(false);
    }
    
    /**
     * The context is read only on the first call, when the instance is created; later calls return
     * that instance whatever context they pass.
     */
    public static Test get(Context c)
    {
        if (sTest == null)
        {
            sTest = new Test(c.getApplicationContext());
        }
        return sTest;
    }

	public int getNumLogChans() {
		return mNumLogChans;
	}

	public void setNumLogChans(int iNumLogChans) {
		this.mNumLogChans = iNumLogChans;
	}

	public int getNumDataModes() {
		return mNumDataModes;
	}

	public void setNumDataModes(int iNumDataModes) {
		this.mNumDataModes = iNumDataModes;
	}

	/**
	 * Appends to the end without checking for duplicates, so getChannel indexes follow the order
	 * channels were added.
	 */
	public void add(Channel channel)
	{
		mChannelList.add(channel);
	}

	public void remove(Channel channel)
	{
		// ArrayList removes the first element equal to the argument and does nothing if there is
		// none; the returned boolean is dropped.
		mChannelList.remove(channel);
	}

	public Channel getChannel(int index)
	{
	    // Throws IndexOutOfBoundsException outside 0 to size minus one; with two channels, index 2
	    // fails.
	    return mChannelList.get(index);
	}

	public ArrayList<Channel> getChannels()
	{
		// Returns the same live list as getChannelList.
		return mChannelList;
	}


	public ArrayList<Channel> getChannelList() {
		return mChannelList;
	}

	public void setChannelList(ArrayList<Channel> mChannelList) {
		// Replaces the stored list, so lists fetched earlier point to the old one. A null here
		// makes later add, remove and getChannel calls throw.
		this.mChannelList = mChannelList;
	}

	public Boolean getTestInit() {
		return mTestInit;
	}

	public void setTestInit(Boolean mTestInit) {
		this.mTestInit = mTestInit;
	}

	public String getRemoteControl() {
		return mRemoteControl;
	}

	public void setRemoteControl(String mRemoteControl) {
		this.mRemoteControl = mRemoteControl;
	}

	public int getRunNumber() {
		return mRunNumber;
	}

	public void setRunNumber(int mRunNumber) {
		this.mRunNumber = mRunNumber;
	}

	public Boolean getRunRequested() {
		return mRunRequested;
	}

	public void setRunRequested(Boolean mRunRequested) {
		this.mRunRequested = mRunRequested;
	}

	public Boolean getRunStarted() {
		return mRunStarted;
	}

	public void setRunStarted(Boolean mRunStarted) {
		this.mRunStarted = mRunStarted;
	}

	public Boolean getRunPreview() {
		return mRunPreview;
	}

	public void setRunPreview(Boolean mRunPreview) {
		this.mRunPreview = mRunPreview;
	}

	public Boolean getPostRunTasks() {
		return mPostRunTasks;
	}

	public void setPostRunTasks(Boolean mPostRunTasks) {
		this.mPostRunTasks = mPostRunTasks;
	}

	public String getLongSetupFile() {
		return mLongSetupFile;
	}

	public void setLongSetupFile(String mLongSetupFile) {
		this.mLongSetupFile = mLongSetupFile;
	}

	public String getSetupFile() {
		return mSetupFile;
	}

	public void setSetupFile(String mSetupFile) {
		this.mSetupFile = mSetupFile;
	}

	public String getDataFile() {
		return mDataFile;
	}

	public void setDataFile(String mDataFile) {
		this.mDataFile = mDataFile;
	}

	public int getErrorFlags() {
		return mErrorFlags;
	}

	public void setErrorFlags(int mErrorFlags) {
		this.mErrorFlags = mErrorFlags;
	}

	public int getPCCardTotal() {
		return mPCCardTotal;
	}

	public void setPCCardTotal(int mPCCardTotal) {
		this.mPCCardTotal = mPCCardTotal;
	}

	public int getPCCardUsed() {
		return mPCCardUsed;
	}

	public void setPCCardUsed(int mPCCardUsed) {
		this.mPCCardUsed = mPCCardUsed;
	}

	public int getPCCardFree() {
		return mPCCardFree;
	}

	public void setPCCardFree(int mPCCardFree) {
		this.mPCCardFree = mPCCardFree;
	}

	public int getPCCardDataFile() {
		return mPCCardDataFile;
	}

	public void setPCCardDataFile(int mPCCardDataFile) {
		this.mPCCardDataFile = mPCCardDataFile;
	}

	public int getPCCardFileCount() {
		return mPCCardFileCount;
	}

	public void setPCCardFileCount(int mPCCardFileCount) {
		this.mPCCardFileCount = mPCCardFileCount;
	}

	public int getRamDiskTotal() {
		return mRamDiskTotal;
	}

	public void setRamDiskTotal(int mRamDiskTotal) {
		this.mRamDiskTotal = mRamDiskTotal;
	}

	public int getRamDiskUsed() {
		return mRamDiskUsed;
	}

	public void setRamDiskUsed(int mRamDiskUsed) {
		this.mRamDiskUsed = mRamDiskUsed;
	}

	public int getRamDiskFree() {
		return mRamDiskFree;
	}

	public void setRamDiskFree(int mRamDiskFree) {
		this.mRamDiskFree = mRamDiskFree;
	}

	public Boolean getSifFileOnDisk() {
		return mSifFileOnDisk;
	}

	public void setSifFileOnDisk(Boolean mSifFileOnDisk) {
		this.mSifFileOnDisk = mSifFileOnDisk;
	}

	public Boolean getSchedulerRunning() {
		return mSchedulerRunning;
	}

	public void setSchedulerRunning(Boolean mSchedulerRunning) {
		this.mSchedulerRunning = mSchedulerRunning;
	}

	public String getLocalTime() {
		return mLocalTime;
	}

	public void setLocalTime(String mLocalTime) {
		this.mLocalTime = mLocalTime;
	}

	public int getMasterSampleRate() {
		return mMasterSampleRate;
	}

	public void setMasterSampleRate(int mMasterSampleRate) {
		this.mMasterSampleRate = mMasterSampleRate;
	}

	public String getRunTime() {
		return mRunTime;
	}

	public void setRunTime(String mRunTime) {
		this.mRunTime = mRunTime;
	}

	public String getID() {
		return mID;
	}

	public void setID(String mID) {
		this.mID = mID;
	}

	public int getSieFileSize() {
		return mSieFileSize;
	}

	public void setSieFileSize(int mSieFileSize) {
		this.mSieFileSize = mSieFileSize;
	}

	public String getLocalDate() {
		return mLocalDate;
	}

	public void setLocalDate(String mLocalDate) {
		this.mLocalDate = mLocalDate;
	}
}
