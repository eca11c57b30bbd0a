package com.obteza.hbm.edaqconnect;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to store data representing an eDAQ device
 */
public class EDaq implements Comparable{
	//Variables to store
	private UUID mId; //EDaq ID
	private Date mDate; //Date when added to the list
	private String mAddress; //IP address of the EDaq
	
	/** Constructors */

	
	public EDaq(String ip){
		mId = UUID.randomUUID();
		mAddress = ip;
		mDate = new Date();
	}
	
	public EDaq(JSONObject json) throws JSONException{
		// Reads the keys written by toJSON. A missing key throws, and so does an id that is not a
		// UUID string, so stored data must keep this format.
		mId = UUID.fromString(json.getString(JSON_ID));
		mAddress = json.getString(JSON_Address);
		// The date is stored as epoch milliseconds, as written by getTime in toJSON.
		mDate = new Date(json.getLong(JSON_Date));
	}
	
	/**Getters/Setters*/
	

	/**
	 * @return the ip address of the device as a string
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * @param mAddress the ip address of the device
	 */
	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	/**
	 * @return the date the device was added to the record
	 */
	public Date getDate() {
		return mDate;
	}
	
	/**
	 * @param mDate the date the device was added to the record 
	 */
	public void setDate(Date mDate) {
		this.mDate = mDate;
	}

	/**
	 * @return the unique device ID as a UUID
	 */
	public UUID getId(){
		return mId;
	}

	/**To String + JSON Data Management**/
	
	/**
	 * @return a string representation of the eDAQ device
	 */
	@Override
	public String toString(){
		// A device whose address equals this text is shown as that text alone, with no date line.
		if(mAddress.equals("Select an eDAQ"))
			return mAddress;
		
		return mAddress + "\n" + mDate;
	}

	
	/**
	 * These keys are shared by toJSON and the JSON constructor, so renaming one makes data saved
	 * earlier unreadable.
	 */
	private static final String JSON_ID = "id";
	private static final String JSON_Address = "address";
	private static final String JSON_Date = "date";
	
	/**
	 * @return A JSON representation of the eDAQ device
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject json = new JSONObject();
		
		json.put(JSON_ID, mId.toString());
		json.put(JSON_Address, mAddress);
		json.put(JSON_Date, mDate.getTime());
		
		return json;
	}
	
	
	/**Other Methods**/
	
	/**
	 * Orders devices by date, most recently added first
	 */
	@Override
	public int compareTo (Object another){
		// Reversed compare (other against this), so newer dates sort first. Comparing with a
		// non-EDaq throws ClassCastException.
		return ((EDaq) another).getDate().compareTo(mDate);
	}
	

	
}
