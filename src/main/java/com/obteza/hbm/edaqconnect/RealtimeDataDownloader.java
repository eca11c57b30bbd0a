/*
 * Streams live channel readings from an eDAQ over HTTP on a background thread and relays each line
 * to the app as a local broadcast. Once the looper is prepared, getData requests /realtime on port
 * 2345 for the channel names. It reads the reply line by line, splits each line on whitespace, and
 * posts a runnable to mResponseHandler that broadcasts "my-event" with the strings under
 * "currentData". quit stops the looper, disconnects and sets closeFlag. Because getData runs
 * inside onLooperPrepared, this thread's own looper does not start looping while the stream is
 * being read.
 */
package com.obteza.hbm.edaqconnect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Scanner;

public class RealtimeDataDownloader extends HandlerThread {

	private static final String TAG = "RealTimeDataDownloader";
	private URLConnection myURLConnection;
	private BufferedReader in;
	private volatile Boolean closeFlag = false; // set by quit, which may come before getData runs
	private ArrayList<Channel> mChannels;
	Handler mResponseHandler;
	private String mIP;
	public static final String BUNDLE_DOWNLOAD = "sensor_data";
	private static int REFRESH_RATE;
	private Context mContext;

	public RealtimeDataDownloader(Handler responseHandler, ArrayList<Channel> channels, String address, Context context) {
			super(TAG);
			mResponseHandler = responseHandler;
			mChannels = channels;
			mIP = address;
			mContext = context;
			// The rate comes from the "pref_rate_display" preference, default "5", and
			// Integer.valueOf throws NumberFormatException if the stored text is not a whole
			// number. The field is static, so every constructor overwrites the value for all
			// instances.
			REFRESH_RATE = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_rate_display", "5"));
		}


	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {
		getData(mChannels);
	}

	
	public void getData(ArrayList<Channel> channels) {
		// Channel names are joined with a comma after each name except the last, so A, B and C
		// give "A,B,C".
		String channelList = "";
		for(int i = 0; i < mChannels.size(); i++) {
			channelList += mChannels.get(i).getChannelName();
			if(i < channels.size() - 1) {
				channelList += ",";
			}
		}
		try {
			URL url = new URL("http", mIP, 2345, "/realtime"
					+ "?ChannelMap=" + channelList + "&Rate=" + REFRESH_RATE + "&Headers=0");
			myURLConnection = url.openConnection();
			myURLConnection.connect();
			in = new BufferedReader(new InputStreamReader(myURLConnection.getInputStream()));

			String inputLine;
			ArrayList<String> data; 
			
			// closeFlag is only checked after readLine returns, so a read that is waiting for data
			// is ended by the disconnect in quit, not by the flag.
			while ((inputLine = in.readLine()) != null && !closeFlag) {
				data = new ArrayList<String>();
				Scanner read = new Scanner("" + inputLine);
				while (read.hasNext()) { // parsing each line
					String string = read.next();
					data.add(string);
				}
				read.close();
				
				// Each line gets its own new list, so a broadcast still queued on the handler
				// keeps its own values when later lines arrive.
				final ArrayList<String> data1 = data;
				
				mResponseHandler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent("my-event");
						  // add data
						intent.putStringArrayListExtra("currentData", data1);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						
					}

				});
				

			}
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean quit() {
		super.quit();
		// the connection may not be open yet if quit is called early
		if (myURLConnection != null) {
			((HttpURLConnection)myURLConnection).disconnect();
		}
		closeFlag = true;		
		return true;
	}
	
	
}
