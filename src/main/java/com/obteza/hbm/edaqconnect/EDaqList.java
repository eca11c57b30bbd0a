/*
 * Keeps one shared list of saved eDAQ devices, loaded from a JSON file through JSONSerializer on
 * first use and written back only by saveEDaqs. getEDaqs hands out the live list, so callers'
 * edits change it directly.
 */
package com.obteza.hbm.edaqconnect;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

public class EDaqList {
	private static EDaqList sEDaqList;
	private Context mAppContext;
	private ArrayList<EDaq> mEDaqs;
	private static final String TAG = "EDaqList";
	private static final String FILENAME = "edaqs.json";
	private JSONSerializer mSerializer;
	
	private EDaqList(Context appContext){
		mAppContext = appContext;
		mSerializer = new JSONSerializer(mAppContext, FILENAME);
		try {
			mEDaqs = mSerializer.loadEDaqs();
			// Newest-added first, by EDaq.compareTo; any load or sort failure leaves an empty
			// list.
			Collections.sort(mEDaqs);
		} catch (Exception e) {
			mEDaqs = new ArrayList<EDaq>();
			Log.e(TAG, "Error loading eDAQs: ", e);
		}
	}
	
	public static EDaqList get(Context c){
		if(sEDaqList == null){
			// Kept until process end, so it holds the application context rather than the
			// caller's.
			sEDaqList = new EDaqList(c.getApplicationContext());
		}
		return sEDaqList;
	}

	private boolean isEmpty(){
		return mEDaqs.isEmpty();
	}
	
	public ArrayList<EDaq> getEDaqs(){
		return mEDaqs;
	}
	
	public EDaq getEDaq(UUID id){
		Iterator<EDaq> iterator = mEDaqs.iterator();
		while(iterator.hasNext()){
			EDaq edaq = iterator.next();
			if(edaq.getId().equals(id))
				return edaq;
		}
		return null;
	}
	
	public void add(String ip){
		EDaq edaq = new EDaq(ip);
		// Appended unsorted, so order is newest-first again only after reload.
		mEDaqs.add(edaq);
	}
	
	public void clear(){
		mEDaqs.clear();
	}
	
	public void remove(int i){
		mEDaqs.remove(i);
	}

	public boolean saveEDaqs(){
		try {
			mSerializer.saveEDaqs(mEDaqs);
		} catch (Exception e) {
			Log.e(TAG, "Error saving eDAQs: ", e);
			return false;
		}
		return true;
	}
}
