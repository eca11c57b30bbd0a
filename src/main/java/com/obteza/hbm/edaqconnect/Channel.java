/*
 * Holds one data channel's settings, its latest value and its selection and alarm flags, and turns
 * the user range into a display format. Setting either end of the user range recomputes the format
 * once the other end is also set, so `getFormat` follows the range. The significant-figure count
 * is static and so shared by every channel. `setFormat(Context)` reloads it from the default
 * shared preferences and then recomputes this channel's format.
 */
package com.obteza.hbm.edaqconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Channel {
    private int mChannelNumber;
    private String mChannelType;
    private int mNumDims;
    private int mDataMode;
    private String mDataModeType;
    private String mAxisLabelDim1;
    private String mAxisLabelDim2;
    private String mAxisUnitsDim1;
    private String mAxisUnitsDim2;
    private String mChannelName;
    private Float mSampleRate;
    private Float mTimeBase;
    private Float mUserMin;
    private Float mUserMax;
    private Float mAlertMax;
    private Float mAlertMin;
    private Float mAlertMargin;
    private Float mValue;

    private Boolean mSelected = false;
    private Boolean mOverMax = false;

    private Boolean mUserAlarm = false;
    private String mFormat;

    /**
     * Static, so a new value from `setFormat(Context)` changes later format results for every
     * channel. Formats already stored on other channels are not rebuilt.
     */
    private static int SIG_FIGS = 5;

    public Boolean getUserAlarm() { return mUserAlarm; }

    public void setUserAlarm(Boolean userAlarm) { this.mUserAlarm = userAlarm; }

    public Boolean getOverMax() { return mOverMax; }

    public void setOverMax(Boolean overMax) { this.mOverMax = overMax; }

    public Boolean getSelected() { return mSelected; }
    public void setSelected(Boolean selected) { mSelected = selected; }

    public Float getValue() { return mValue; }
    public void setValue(Float value) { this.mValue = value; }

    public int getChannelNumber() {
        return mChannelNumber;
    }
    public void setChannelNumber(int channelNumber) {
        mChannelNumber = channelNumber;
    }

    public String getChannelType() {
        return mChannelType;
    }
    public void setChannelType(String channelType) {
        this.mChannelType = channelType;
    }

    public int getNumDims() {
        return mNumDims;
    }
    public void setNumDims(int numDims) {
        this.mNumDims = numDims;
    }

    public int getDataMode() {
        return mDataMode;
    }
    public void setDataMode(int dataMode) {
        this.mDataMode = dataMode;
    }

    public String getDataModeType() {
        return mDataModeType;
    }
    public void setDataModeType(String dataModeType) {
        this.mDataModeType = dataModeType;
    }

    public String getAxisLabelDim1() {
        return mAxisLabelDim1;
    }
    public void setAxisLabelDim1(String axisLabelDim1) {
        this.mAxisLabelDim1 = axisLabelDim1;
    }

    public String getAxisLabelDim2() {
        return mAxisLabelDim2;
    }
    public void setAxisLabelDim2(String axisLabelDim2) {
        this.mAxisLabelDim2 = axisLabelDim2;
    }

    public String getAxisUnitsDim1() {
        return mAxisUnitsDim1;
    }
    public void setAxisUnitsDim1(String axisUnitsDim1) {
        this.mAxisUnitsDim1 = axisUnitsDim1;
    }

    public String getAxisUnitsDim2() {
        return mAxisUnitsDim2;
    }
    public void setAxisUnitsDim2(String axisUnitsDim2) {
        this.mAxisUnitsDim2 = axisUnitsDim2;
    }

    public Float getSampleRate() {
        return mSampleRate;
    }
    public void setSampleRate(Float sampleRate) {
        this.mSampleRate = sampleRate;
    }
    
    public Float getTimeBase() {
        return mTimeBase;
    }
    public void setTimeBase(Float timeBase) {
        this.mTimeBase = timeBase;
    }
    
    public String getChannelName() {
        return mChannelName;
    }
    public void setChannelName(String channelName) {
        this.mChannelName = channelName;
    }
    
    public Float getUserMin() { return mUserMin; }
    public void setUserMin(Float userMin) {
        this.mUserMin = userMin;
        // `setFormat()` unboxes both ends of the range, so it is only run once the other end is
        // non-null.
        if (mUserMax != null){
            setFormat();
        }
    }

    public Float getUserMax() { return mUserMax; }
    public void setUserMax(Float userMax) {
        this.mUserMax = userMax;
        if (mUserMin != null){
            setFormat();
        }
    }

    public Float getAlertMax() { return mAlertMax; }
    public void setAlertMax(Float alertMax) { this.mAlertMax = alertMax; }

    public Float getAlertMin() { return mAlertMin; }
    public void setAlertMin(Float alertMin) { this.mAlertMin = alertMin; }

    public Float getAlertMargin() { return mAlertMargin; }
    public void setAlertMargin(Float alertMargin) { this.mAlertMargin = alertMargin; }

    /**
     * Needs both user range ends set. The preference value must parse as an integer, or
     * `Integer.valueOf` throws `NumberFormatException`.
     */
    public void setFormat(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SIG_FIGS = Integer.valueOf(prefs.getString("pref_sig_figs", "5"));

        setFormat();
    }

    /**
     * Requires non-null `mUserMin` and `mUserMax`, since both are unboxed. The result is either
     * null, a marker word for very large or very small ranges, or a printf pattern with `SIG_FIGS`
     * as the width.
     */
    public void setFormat(){
        Float absMax = Math.max(Math.abs(mUserMin), Math.abs(mUserMax));
        // A zero range would otherwise fall into the small branch. It gets a null format instead,
        // which callers of `getFormat` must handle.
        if ((mUserMin == 0) && (mUserMax == 0)){
            mFormat = null;
        }
        else {
            if (absMax >= 100000) {
                // When `|min|` equals `|max|` the max side wins, so a range of -200000 to 200000
                // gives "MaxBig".
                if (Math.abs(mUserMax) == absMax) {
                    mFormat = "MaxBig";
                } else {
                    mFormat = "MinBig";
                }
            }
            else if (absMax <= 0.1) {
                if (Math.abs(mUserMax) == absMax) {
                    mFormat = "MaxSmall";
                } else {
                    mFormat = "MinSmall";
                }
            }
            else {
                // The digits left of the point are taken from `absMax`'s string form, and the
                // decimals fill the rest of `SIG_FIGS`. For min -12.5 and max 3 with 5 figures,
                // `absMax` is 12.5 and "12.5" has '.' at index 2. The decimals are 5-2=3, giving
                // "%5.3f".
                mFormat = "%";
                mFormat = mFormat + Integer.valueOf(SIG_FIGS).toString() + ".";
                if (absMax.toString().contains(".")) {
                    if (absMax.toString().indexOf('.') < SIG_FIGS) {
                        mFormat = mFormat + Integer.valueOf(SIG_FIGS - absMax.toString().indexOf('.')).toString();
                    } else {
                        // Five or more integer digits leave no room for decimals. With 5 figures,
                        // 12345.0 gives "%5.0f".
                        mFormat = mFormat + "0";
                    }
                } else {
                    mFormat = mFormat + "0";
                }
                mFormat = mFormat + "f";
            }
        }
    }

    public String getFormat(){
        return mFormat;
    }
}
