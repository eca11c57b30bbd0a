package com.obteza.hbm.edaqconnect;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

/**
 * A fragment representing a list of eDaqs.
 */
public class eDaqListFragment extends ListFragment {
  
	/**
	 * Address of the most recently clicked eDaq. Each Ping takes it when it is made, so a later
	 * click does not change the address an earlier Ping uses.
	 */
	private String mAddress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    //set to display the options menu
	    this.setHasOptionsMenu(true);
	}

	View mView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment framework adds the returned view to the
	    // container itself.
	    View rootView = inflater.inflate(
	            R.layout.fragment_main, container, false);
	    mView = rootView;
	    // This is the shared list from EDaqList, and the adapter wraps this same object. That is
	    // why notifyDataSetChanged shows entries the dialogs add or delete.
	    mEDaqs = EDaqList.get(getActivity()).getEDaqs();
	    
	    // An empty list shows the prompt to add an address. Otherwise it asks the user to pick an
	    // eDaq.
	    if (mEDaqs.isEmpty()) {
		    ((TextView) rootView.findViewById(R.id.section_label)).setText(R.string.ip_adder_title);
	    } else {
		    ((TextView) rootView.findViewById(R.id.section_label)).setText(R.string.select_edaq);
	    }
	    
	    ArrayAdapter<EDaq> adapter = new ArrayAdapter<EDaq>(getActivity(), 
	            android.R.layout.simple_list_item_activated_1, mEDaqs);
	    setListAdapter(adapter);
	    
	    return rootView;
	}
	
	//Called when item in list is selected
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		//stamp the selected eDaq with the current date and get its address
		EDaq edaq = EDaqList.get(getActivity()).getEDaqs().get(position);
		// The date is set on the shared EDaq object, so the change is visible wherever EDaqList is
		// used.
		edaq.setDate(new Date());
		mAddress = edaq.getAddress();
		
		//try to connect to new eDaq
		new Ping().execute();
	}

    private ArrayList<EDaq> mEDaqs;
 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //fill out menu and add to action bar if present
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    protected static final String DIALOG_IP = "com.obteza.hbm.edaqconnect.ip";
    protected static final int REQUEST_IP = 1950;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        if (item.getItemId() == R.id.action_add){
    		//create fragment manager and show IP adder dialog
    		FragmentManager fm = getActivity().getFragmentManager();
    		IpAdderFragment dialog = new IpAdderFragment();
    		// Making this fragment the target lets the dialog report back through
    		// onActivityResult.
    		dialog.setTargetFragment(eDaqListFragment.this, REQUEST_IP);
    		dialog.show(fm, DIALOG_IP);
    		
    	} else if (item.getItemId() == R.id.action_delete){
    		//create fragment manager and show IP deleter dialog
	  		FragmentManager fm = getActivity().getFragmentManager();
	  		IpDeleterFragment dialog = new IpDeleterFragment();
	  		dialog.setTargetFragment(eDaqListFragment.this, REQUEST_IP);
	  		dialog.show(fm, DIALOG_IP);
    	
    	} else {
    		if (item.getItemId() ==  R.id.help_setting) {
				Intent i =new Intent(getActivity(), HelpFileActivity.class);
				//Passing the Page Number so we'll open a Page
			    i.putExtra("Page_Number", 1);
			    startActivity(i); 
    		}
    		if (item.getItemId() == R.id.action_settings) {
				//show BlankActivity
				Intent intent = new Intent(getActivity(),BlankActivity.class);
				startActivity(intent);
    		}
    		// Help and settings fall through to the superclass result. Add and delete always
    		// return true.
    		return super.onOptionsItemSelected(item);
    	}
        
        return true;
    	
    }
    
  	@Override
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
  		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
  	    
  	    // requestCode and resultCode are ignored; any result from either dialog refreshes the list
  	    // and the heading, since the list may now be empty.
  	    if (mEDaqs.isEmpty()) {
    	    ((TextView) mView.findViewById(R.id.section_label)).setText(R.string.ip_adder_title);
  	    } else {
  		    ((TextView) mView.findViewById(R.id.section_label)).setText(R.string.select_edaq);
  	    }
  		
  	}
	
	//class to use AsyncTask and check the eDaq connection in background
	public class Ping extends AsyncTask<Void, Void, Boolean>
	{
		private final String mAddress = eDaqListFragment.this.mAddress;

		@Override
		protected Boolean doInBackground(Void... params) {
			return new EDaqRetriever().ping(mAddress);
		}
		
		//run when task complete
		@Override
		protected void onPostExecute(Boolean result) {
			if (getActivity() == null) return; // the list was left before the answer came
			if (result) {//successful connection create new connected activity intent and send address
				Intent i = new Intent(getActivity(), ConnectedActivity.class);
				// Passes the pinged address to ConnectedActivity under this extra key.
				i.putExtra("com.obteza.hbm.edaqconnect.extra_address", mAddress);
				startActivity(i);
			} else {//connection was unsuccessful
				Toast.makeText(getActivity(), R.string.failed_connection,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
