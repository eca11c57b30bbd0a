package com.obteza.hbm.edaqconnect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Saves the eDAQ list as a JSON array of EDaq.toJSON() objects in a file of the app's files
 * directory, and loads it back.
 */
public class JSONSerializer {
	private Context mContext;
	private String mFilename;

	public JSONSerializer(Context c, String f) {
		mContext = c;
		mFilename = f;
	}

	public void saveEDaqs(ArrayList<EDaq> edaqs) throws JSONException, IOException {
		JSONArray array = new JSONArray();
		for (EDaq e : edaqs)
			array.put(e.toJSON());

		Writer writer = null;
		try {
			writer = new OutputStreamWriter(mContext.openFileOutput(mFilename, Context.MODE_PRIVATE));
			writer.write(array.toString());
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * @return the saved list, or an empty list when nothing has been saved yet
	 */
	public ArrayList<EDaq> loadEDaqs() throws IOException, JSONException {
		ArrayList<EDaq> edaqs = new ArrayList<EDaq>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mContext.openFileInput(mFilename)));
			StringBuilder jsonString = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				jsonString.append(line);
			}
			JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
			for (int i = 0; i < array.length(); i++) {
				edaqs.add(new EDaq(array.getJSONObject(i)));
			}
		} catch (FileNotFoundException e) {
			// no list saved yet
		} finally {
			if (reader != null)
				reader.close();
		}
		return edaqs;
	}
}
