package com.obteza.hbm.edaqconnect;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Main class for communicating with the eDAQ device
 */
public class EDaqRetriever {
	/**Variables to hold information*/
	// Device Data
	private int batterylevel;
	ArrayList<SieFile> testNames;
	ArrayList<Channel> channelsList;

	// Internet Variables
	private URLConnection myURLConnection;
	/**
	 * Holds the HTTP status of the latest request made by any method. Each call overwrites it.
	 */
	private int statusCode;

	/**
	 * @param ip the IP Address of the device
	 * @return True if the device responds to the ping, false otherwise
	 */
	public Boolean ping(String ip) {
		// Any completed connect counts as a response. The HTTP status is never read.
		Boolean status = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + "/eDAQ").openConnection();
			connection.connect();
			status = true;
			connection.disconnect();
		} catch (MalformedURLException e) {
			status = false;
		} catch (IOException e) {
			status = false;
		}
		return status;
	}
	
	/**
	 * Sends reset command to eDAQ and allows it to restart
	 * @param address the IP Address of the device
	 * @return True if the device responds to the reset command, false otherwise
	 */
	public boolean resetEdaq(String address) {
		boolean status;
		try {
			URL url;
			// No port is given, so the default HTTP port 80 is used.
			url = new URL("http", address, "/eDAQ/System/Reset");

			myURLConnection = url.openConnection();
			myURLConnection.connect();
			url.openStream().close();
			((HttpURLConnection) myURLConnection).disconnect();
			
			// True means only that no exception was thrown. The HTTP status is not checked.
			status = true;

		} catch (MalformedURLException e) {
			Log.e("resetString", "Malformed URL");
			status = false;
		} catch (IOException e) {
			Log.e("resetString", "IO exception");
			status = false;
		}
		return status;
	}
	
	
	/**
	 * Ends test on the eDAQ device
	 * @param address the IP Address of the device
	 * @return True if the command is transmitted successfully, false otherwise
	 */
	public Boolean endTest(String address) {
		Boolean status = false;
		try {
			// Same request pattern as resetEdaq, sent to the default test's end command.
			URL url = new URL("http", address, "/-/test/_DEFAULT_/end.txt");
			myURLConnection = url.openConnection();
			myURLConnection.connect();
			url.openStream().close();
			((HttpURLConnection) myURLConnection).disconnect();
			status = true;
			
		} catch (MalformedURLException e) {
			Log.e("resetString", "Malformed URL");
			status = false;
		} catch (IOException e) {
			Log.e("resetString", "IO exception");
			status = false;
		}
		return status;
	}

	/**
	 * Starts test on the eDAQ device
	 * @param address the IP Address of the device
	 * @return True if the command is transmitted successfully, false otherwise
	 */
	public Boolean startTest(String address) {
		Boolean status = false;
		try {
			// Same request pattern as resetEdaq, sent to the default test's start command.
			URL url = new URL("http", address, "/-/test/_DEFAULT_/start.txt");
			myURLConnection = url.openConnection();
			myURLConnection.connect();
			url.openStream().close();
			((HttpURLConnection) myURLConnection).disconnect();
			status = true;
			
		} catch (MalformedURLException e) {
			Log.e("resetString", "Malformed URL");
			status = false;
		} catch (IOException e) {
			Log.e("resetString", "IO exception");
			status = false;
		}

		return status;
	}

	
	/**
	 * Stops test on the eDAQ device
	 * @param address the IP Address of the device
	 * @return True if the command is transmitted successfully, false otherwise
	 */
	public Boolean stopTest(String address) {
		Boolean status = false;
		try {
			// Same request pattern as resetEdaq, sent to the default test's stop command.
			URL url = new URL("http", address, "/-/test/_DEFAULT_/stop.txt");
			myURLConnection = url.openConnection();
			myURLConnection.connect();
			url.openStream().close();
			((HttpURLConnection) myURLConnection).disconnect();
			status = true;

		} catch (MalformedURLException e) {
			Log.e("resetString", "Malformed URL");
			status = false;
		} catch (IOException e) {
			Log.e("resetString", "IO exception");
			status = false;
		}
		return status;
	}


	/**
	 * Retrieves the battery level of the eDAQ device
	 * @param ip the IP Address of the device
	 * @return The battery level if data was recieved, else -1
	 */
	public Integer getBat(String ip) {
		// Stays -1 unless a 200 response yields a number.
		int percentbattery = -1;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet("http://"
					+ ip
					+ "/-/system/file/get.bin?file=var/state/power_charge_level");
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();

			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				StringBuilder builder = new StringBuilder();
				
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				Scanner scan= new Scanner(builder.toString());

				if (scan.hasNextInt()) {
					batterylevel = scan.nextInt();

					Log.v(this.getClass().getSimpleName(), "batterylevel = "
							+ batterylevel);
				} else {
					String bat = builder.toString();

					Log.v(this.getClass().getSimpleName(), "batterylevel " + bat);
					// Lines are joined without separators, so a body of "8" and "5" on two lines
					// parses as 85. A non-numeric body throws here.
					batterylevel = Integer.parseInt(bat);
					scan.close();
				}
				client.getConnectionManager().shutdown();
				content.close();
				percentbattery = batterylevel;
			}

		} catch (Exception e) {
		}
		// Every exception is swallowed, so -1 covers network errors and unparsable bodies alike.
		return percentbattery;
	}

	/**
	 * Retrieves the tce file from device and returns it as a file object
	 * @param address the IP Address of the device
	 * @param context The context of the activity
	 * @return A file object containing the recorded data
	 */
	public File getTCE(String address, Context context) {
		File test;
		try {
			// Fixed cache name, so each call overwrites the previous download.
			test = new File(context.getCacheDir() + File.separator + "test.tce");
			test.createNewFile();

			FileOutputStream fos = new FileOutputStream(test);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
			PrintWriter pw = new PrintWriter(osw);

			URL url;
			url = new URL("http", address, "/-/test/_DEFAULT_/get.tce");

			myURLConnection = url.openConnection();
			myURLConnection.connect();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// println ends every line with the platform separator, so the original line
				// endings are not kept. The text is written as UTF-8.
				pw.println(inputLine);
			}
			in.close();

			((HttpURLConnection) myURLConnection).disconnect();

			pw.flush();
			pw.close();

		} catch (MalformedURLException e) {
			Log.e("getTCE", "Malformed URL");
			// This file is not created here. Callers can tell failure only by its name.
			test = new File(context.getCacheDir() + File.separator
					+ "testFailed.tce");
		} catch (IOException e) {
			Log.e("getTCE", "IO Exception");
			test = new File(context.getCacheDir() + File.separator
					+ "testFailed.tce");
		}
		return test;
	}

	/**
	 * Retrieves the list of channels currently being recorded in the test
	 * @param ip the IP Address of the device
	 * @return An array list containing channel objects with all of their details
	 */
	public ArrayList<Channel> getChannels(String ip) {
		// Channels are requested only after status.txt reports TestInitialized above zero.
		Boolean initialized = false;
		try {
			HttpClient clientInit = new DefaultHttpClient();
			HttpGet httpGetInit = new HttpGet("http://" + ip
					+ "/-/test/_DEFAULT_/status.txt");

			HttpResponse responseInit = clientInit.execute(httpGetInit);
			StatusLine statusLineInit = responseInit.getStatusLine();
			statusCode = statusLineInit.getStatusCode();

			if (statusCode == 200) {
				HttpEntity entityInit = responseInit.getEntity();
				InputStream is = entityInit.getContent();

				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuilder total = new StringBuilder();

				String line;
				while ((line = rd.readLine()) != null) {
					total.append(line);
				}

				String initString = total.toString();
				clientInit.getConnectionManager().shutdown();

				// For example, "TestInitialized=1" counts as initialized and "TestInitialized=0"
				// does not.
				Pattern pInit = Pattern.compile("TestInitialized=(\\d+)");
				Matcher mInit = pInit.matcher(initString);

				if (mInit.find()) {
					initialized = Integer.valueOf(mInit.group(1)) > 0;
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), String.valueOf(e.getMessage()));
		}

		if (initialized) {
			HttpGet httpGet;
			HttpClient client;
			try {
				client = new DefaultHttpClient();
				// The realtime service listens on port 2345 rather than the default HTTP port.
				httpGet = new HttpGet("http://" + ip + ":2345/realtime?Count=0");
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					StringBuilder builder = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}

					// Terminates the last channel entry so the pattern can match it
					builder.append("D");

					// Lines arrive joined, so each value runs lazily up to the next "D" that
					// starts the following key. The fields must appear in exactly this order, and
					// the last value, UserMax, ends at its first "D".
					Pattern pComplete = Pattern
							.compile("M_LogicalChan=(.*?)DM_ChanType=(.*?)DM_NumDims=(.*?)DM_DataMode=(.*?)DM_DataModeType=(.*?)DM_AxisLabel.Dim1=(.*?)DM_AxisLabel.Dim2=(.*?)DM_AxisUnits.Dim1=(.*?)DM_AxisUnits.Dim2=(.*?)DM_SampleRate=(.*?)DM_TimeBase=(.*?)DM_ChanName=(.*?)DM_UserMin=(.*?)DM_UserMax=(.*?)D");
					Matcher mComplete = pComplete.matcher(builder.toString());

					channelsList = new ArrayList<Channel>();

					while (mComplete.find()) {
						Channel channelObject = new Channel();
						// A non-numeric value throws NumberFormatException. The catch below then
						// discards every channel from this call.
						channelObject.setChannelNumber(Integer
								.valueOf(mComplete.group(1)));
						channelObject.setChannelType(mComplete.group(2));
						channelObject.setNumDims(Integer.valueOf(mComplete
								.group(3)));
						channelObject.setDataMode(Integer.valueOf(mComplete
								.group(4)));
						channelObject.setDataModeType(mComplete
								.group(5));
						channelObject.setAxisLabelDim1(mComplete.group(6));
						channelObject.setAxisLabelDim2(mComplete.group(7));
						channelObject.setAxisUnitsDim1(mComplete.group(8));
						channelObject.setAxisUnitsDim2(mComplete.group(9));
						channelObject
								.setSampleRate(Float.valueOf(mComplete.group(10)));
						channelObject
								.setTimeBase(Float.valueOf(mComplete.group(11)));
						channelObject.setChannelName(mComplete.group(12));
						channelObject
								.setUserMin(Float.valueOf(mComplete.group(13)));
						channelObject
								.setUserMax(Float.valueOf(mComplete.group(14)));

						channelsList.add(channelObject);
					}

					// Releases the connection before returning.
					httpGet.abort();
					return channelsList;
				}
			} catch (Exception e) {
				Log.e("Channels", String.valueOf(e.getMessage()));
			}
		} else {
			Log.e("Channels", "Could not connect to realtime");
		}
		// Every failure path ends here with an empty list, never null.
		return new ArrayList<Channel>();
	}


	/**
	 * Retrieves the names of all of the test files of the device
	 * @param ip the IP Address of the device
	 * @return An array list containing all of the test names
	 */
	public ArrayList<SieFile> getFileList(String ip) {

		// Up to five attempts, with a one-second pause after a non-200 status or an exception.
		for (int cycles = 0; cycles < 5; cycles++) {

			StringBuilder total = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet("http://" + ip
					+ "/-/test/data/sie/list.tce");
			HttpResponse response;

			try {
				response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;

					while ((line = reader.readLine()) != null) {
						total.append(line);
					}
					// Terminates the last entry so the index pattern can match it
					total.append("[");
					testNames = new ArrayList<SieFile>();
					// The index is the text between "DataFile_" and the next "]", so
					// "[DataFile_3]" gives 3.
					Pattern pIndex = Pattern.compile("DataFile_(.*?)]");
					Pattern pId = Pattern.compile("id=(.*?)modified");
					Pattern pName = Pattern.compile("name=(.*?)quarantined=");
					Pattern pQuarantined = Pattern
							.compile("quarantined=(.*?)si_files");
					Pattern pSize = Pattern.compile("size=(.*?)size_summary");

					// The matchers scan the same text independently. The n-th id, name,
					// quarantined and size matches go to the n-th index entry, so pairing relies
					// on every entry carrying each field in order.
					Matcher mIndex = pIndex.matcher(total.toString());
					Matcher mId = pId.matcher(total.toString());
					Matcher mName = pName.matcher(total.toString());
					Matcher mQuarantined = pQuarantined
							.matcher(total.toString());
					Matcher mSize = pSize.matcher(total.toString());

					while (mIndex.find()) {
						SieFile sieObject = new SieFile();
						sieObject.setIndex(Integer.valueOf(mIndex.group(1)));

						if (mId.find()) {
							sieObject.setId(mId.group(1));
						}

						if (mName.find()) {
							sieObject.setName(mName.group(1));
						}

						if (mQuarantined.find()) {
							sieObject
									.setQuarantined(Integer.valueOf(mQuarantined
											.group(1)) > 0);
						}

						if (mSize.find()) {
							sieObject.setSize(Float.valueOf(mSize.group(1)));
						}

						testNames.add(sieObject);

					}
					// A 200 response returns at once, even with no entries, without further
					// attempts.
					client.getConnectionManager().shutdown();
					return testNames;

				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			} catch (Exception e) {
				// Exceptions, including number parsing errors, also use up an attempt after the
				// pause.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return new ArrayList<SieFile>();
	}

	/**
	 * Retrieves the amount of used space on the eDAQ hard disk
	 * @param ip the IP Address of the device
	 * @return the percentage of used space, else -1
	 */
	public Integer getHDD(String ip) {
		// Up to five attempts with no pause between them. The first 200 response ends the loop.
		for (int count= 0; count < 5; count++){
			// Reset each attempt, so a 200 response without a matching line returns 0, not -1.
			int percentHDD = 0;
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet("http://" + ip
					+ "/eDAQ/System/Shell?c=df&_OK=Enter");
	
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				statusCode = statusLine.getStatusCode();
	
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
	
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							content));
					String line;
					StringBuilder builder = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					// Matches the use percentage before the /hd mount point, so "... 42% /hd"
					// gives 42.
					Pattern pPercentHDD = Pattern.compile("(\\d+)%\\s*/hd");
					Matcher mPercentHDD = pPercentHDD.matcher(builder.toString());
	
					if (mPercentHDD.find()) {
						percentHDD = Integer.valueOf(mPercentHDD.group(1));
					}
					client.getConnectionManager().shutdown();
					return percentHDD;
				}
			} catch (Exception e) {
				Log.e("HDDRetrieval", String.valueOf(e.getMessage()));
			}
		}
		// Reached only when all five attempts threw or returned a non-200 status.
		return -1;
		
	}
	
	
	
	/**
	 * Retrieves the log of an eDAQ Device
	 * @param address the IP Address of the device
	 * @param context The context of the activity
	 * @return The log file, else a file with failed as the title
	 */
	public File getLog(String address, Context context) {
		File log;
		// Five attempts. After an IO error it waits one second and rewrites the same cache file.
		for (int cycles = 0; cycles < 5; cycles++) {
			try {
				log = new File(context.getCacheDir() + File.separator + "Log.html");
				log.createNewFile();
	
				FileOutputStream fos = new FileOutputStream(log);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
				PrintWriter pw = new PrintWriter(osw);
	
				URL url;
				url = new URL("http", address, "/eDAQ/Test/Logbook");
	
				myURLConnection = url.openConnection();
				myURLConnection.connect();
	
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					pw.println(inputLine);
				}
				in.close();
	
				((HttpURLConnection) myURLConnection).disconnect();
	
				pw.flush();
				pw.close();
				return log;
			} catch (MalformedURLException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			} catch (IOException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		}
	
		// This file is not created here. Its name is the only sign of failure.
		log = new File(context.getCacheDir() + File.separator
				+ "logFailed.html");
		return log;
	}

}
