package com.obteza.hbm.edaqconnect;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds a list of Channel objects plus log channel and data mode counts. The static get below
 * returns a Test, not a SelectedChannels.
 */
public class SelectedChannels {
	
	private static Test sTest;
    private Context mAppContext;
    private ArrayList<Channel> mChannelList;
    private int mNumLogChans;
    private int mNumDataModes;
    
    

    public int getNumLogChans() {
		return mNumLogChans;
	}

	public void setNumLogChans(int numLogChans) {
		this.mNumLogChans = numLogChans;
	}

	public int getNumDataModes() {
		return mNumDataModes;
	}

	public void setNumDataModes(int numDataModes) {
		this.mNumDataModes = numDataModes;
	}

    public SelectedChannels(Context appContext) {
        mAppContext = appContext;
        mChannelList = new ArrayList<Channel>();
    }

    // a get method to allow us to keep one Test in memory
    public static Test get(Context c) {
        // Created on the first call only; later calls ignore c and return the same instance.
        if (sTest == null) {
            // we use the application context to prevent leaking the activity
            // if the user rotates the screen
            sTest = new Test(c.getApplicationContext());
        }

        return sTest;
    }

    public void add(Channel c) {
        mChannelList.add(c);
    }

    public void remove(Channel c) {
        // Removes only the first element equal to c, by Channel.equals.
        mChannelList.remove(c);
    }

    /**
     * @param index
     * @return The channel at the index
     */
    public Channel getChannel(int index) {
        return mChannelList.get(index);
    }

    public ArrayList<Channel> getChannels() {
        // Returns the live list, so changes made by callers change this object.
        return mChannelList;
    }

}
