/*
 * Lets the user set an upper alert level, a lower alert level and a warning margin for one
 * channel, and shows a coloured band preview of those ranges. newInstance turns an "index:text:"
 * string into arguments. onCreateDialog looks the channel up by that index, fills in the three
 * fields, lays out the preview once, then attaches a text watcher to each field that redoes the
 * layout as the user types. The positive button writes the parsed levels back to the channel and
 * the neutral button clears them. After a change, each button stores the channel into the list at
 * the index and reports to the target fragment through onActivityResult.
 */
package com.obteza.hbm.edaqconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in the fields below and in the views captured by the listeners built in
 * onCreateDialog; the arguments carry only the channel index and the text after it.
 */
public class AlertLevelDialogFragment extends DialogFragment {
	
	
	/**
	 * Argument key for the channel position; read both to find the channel and to tell the target
	 * fragment which row changed.
	 */
	public static final String EXTRA_INDEX = "com.obteza.hbm.edaqconnect.index";
	
	/**
	 * Channel being edited, fetched by index each time the dialog is built; both buttons change it
	 * in place before storing it back into the list.
	 */
	private Channel mChannel;
	/**
	 * Raw text of the three fields, where an empty string means no level is set; each watcher
	 * updates one of them and reads the other two, so every redraw combines the latest text of all
	 * three.
	 */
	private String mUpperLimit,mLowerLimit,mMargin;
	
	
	/**
	 * For "3:abc:rest" the lazy groups stop at the first and second colons, giving index 3 and
	 * "abc". A first part that is not an integer makes Integer.valueOf throw
	 * NumberFormatException. Text with fewer than two colons matches nothing and leaves the
	 * arguments empty.
	 */
	public static AlertLevelDialogFragment newInstance(String info) {
		
		Bundle args = new Bundle();
		
		// Expected format: "<index>:<IP address>:..."
		Pattern r = Pattern.compile("(.*?):(.*?):");
		Matcher m = r.matcher(info);
		if (m.find( )) {
			int i = Integer.valueOf(m.group(1));
			String IP = m.group(2);
	         args.putInt(AlertLevelDialogFragment.EXTRA_INDEX, i);	
	         args.putString("com.obteza.hbm.edaqconnect.IPaddress", IP);	
	      }
		
		
		AlertLevelDialogFragment fragment = new AlertLevelDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Keeps this fragment instance across activity recreation; onCreateDialog still runs again
		// then and rereads the channel's stored levels.
		setRetainInstance(true);
		
		// An absent index reads as 0, Bundle's default, so arguments left empty by newInstance
		// edit the channel at index 0.
		int index = getArguments().getInt(AlertLevelDialogFragment.EXTRA_INDEX);
		mChannel = Test.get(getActivity()).getChannel(index);
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
		
		// Start every level as unset; the three checks below fill in only the levels the channel
		// already has.
		mUpperLimit = mLowerLimit = mMargin = "";
		
		final EditText upperLimit = (EditText) v.findViewById(R.id.upper_limit);
		final EditText lowerLimit = (EditText) v.findViewById(R.id.lower_limit);
		final EditText limitMargin = (EditText) v.findViewById(R.id.limit_margin);
		// The five preview views are a red upper alert band, a yellow upper warning band, a middle
		// "..." area, a yellow lower warning band and a red lower alert band, with colours given
		// as opaque ARGB.
		final TextView upperDisplay = (TextView) v.findViewById(R.id.upper_display);
			upperDisplay.setBackgroundColor(0xFFFF0000);
		final TextView upperMargin = (TextView) v.findViewById(R.id.upper_margin);
			upperMargin.setBackgroundColor(0xFFFFFF00);
		final TextView greyArea = (TextView) v.findViewById(R.id.grey_area);
			greyArea.setText("...");
		final TextView lowerMargin = (TextView) v.findViewById(R.id.lower_margin);
			lowerMargin.setBackgroundColor(0xFFFFFF00);
		final TextView lowerDisplay = (TextView) v.findViewById(R.id.lower_display);
			lowerDisplay.setBackgroundColor(0xFFFF0000);
			
		upperLimit.setHint("Alert above this level for example: " + mChannel.getUserMax());
		lowerLimit.setHint("Alert below this level for example: " + mChannel.getUserMin());
		limitMargin.setHint("Warn within this margin of the alert levels");
		
		// setText here runs before any watcher is attached, so it fires none of them; that is why
		// the string fields are set by hand and the preview is laid out by the three passes below.
		if (mChannel.getAlertMax()!=null){ 	upperLimit.setText(mChannel.getAlertMax().toString()); mUpperLimit = mChannel.getAlertMax().toString();}
		if (mChannel.getAlertMin()!=null){ lowerLimit.setText(mChannel.getAlertMin().toString()); mLowerLimit = mChannel.getAlertMin().toString();}
		if (mChannel.getAlertMargin()!=null){ limitMargin.setText(mChannel.getAlertMargin().toString()); mMargin = mChannel.getAlertMargin().toString();}
		
		// First layout pass, using the same cases as the margin watcher. Example: upper 100, no
		// lower limit and margin 10 hides the lower views and shows the upper band as
		// "90.0...99.0".
		if (mUpperLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mLowerLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mLowerLimit.equals("")){
			lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);lowerDisplay.setVisibility(View.GONE);
			upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
		} 
		else if (mUpperLimit.equals("")){
			upperMargin.setVisibility(View.GONE);upperDisplay.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
			lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
		}
		else if ((Float.valueOf(mUpperLimit)-Float.valueOf(mLowerLimit))>(2*Float.valueOf(mMargin))) { 
			lowerMargin.setVisibility(View.VISIBLE);upperMargin.setVisibility(View.VISIBLE); greyArea.setVisibility(View.VISIBLE);
			lowerMargin.setText( (Float.valueOf(mLowerLimit) - 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
			upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
		}else { 
			lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
			upperMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mUpperLimit) - 1));
		}	
		
		// Second pass, mirroring the upper-limit watcher. Later passes override earlier ones
		// wherever they set the same view's visibility or text.
		if (!mUpperLimit.equals("")){
			upperDisplay.setVisibility(View.VISIBLE);
			upperDisplay.setText(mUpperLimit+"...");
			if(!mMargin.equals("")){
				upperMargin.setVisibility(View.VISIBLE);
				upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
			}
		}				
		
		if (mUpperLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mUpperLimit.equals("")){upperMargin.setVisibility(View.GONE);upperDisplay.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);} 
		else if (mLowerLimit.equals("")){}
		else if ((Float.valueOf(mUpperLimit)-Float.valueOf(mLowerLimit))>(2*Float.valueOf(mMargin))) { 
			lowerMargin.setVisibility(View.VISIBLE);upperMargin.setVisibility(View.VISIBLE); greyArea.setVisibility(View.VISIBLE);
			lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
			upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
		}else { 
			lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
			upperMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mUpperLimit) - 1));
		}	
		
		// Third pass, mirroring the lower-limit watcher; wherever it touches a view, its result is
		// what the dialog first shows.
		if(!mLowerLimit.equals("")){
			lowerDisplay.setVisibility(View.VISIBLE);
			lowerDisplay.setText("..." + mLowerLimit);
			if(!mMargin.equals("")){
				lowerMargin.setVisibility(View.VISIBLE);
				lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
			}
		}				
		
		if (mLowerLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
		else if (mLowerLimit.equals("")){lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);lowerDisplay.setVisibility(View.GONE);} 
		else if (mUpperLimit.equals("")){}
		else if ((Float.valueOf(mUpperLimit)-Float.valueOf(mLowerLimit))>(2*Float.valueOf(mMargin))) { 
			lowerMargin.setVisibility(View.VISIBLE);upperMargin.setVisibility(View.VISIBLE); greyArea.setVisibility(View.VISIBLE);
			lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
			upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
		}else { 
			lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
			upperMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mUpperLimit) - 1));
		}	
		
		// Each watcher stores its field's text and then redoes the layout. If Float.valueOf throws
		// on partial text such as "-" or ".", the rest of the update is skipped. Views changed
		// before the throw stay changed, and the others keep their last state.
		upperLimit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				mUpperLimit = c.toString();
				try {
					if (!mUpperLimit.equals("")){
						upperDisplay.setVisibility(View.VISIBLE);
						upperDisplay.setText(mUpperLimit+"...");
						if(!mMargin.equals("")){
							upperMargin.setVisibility(View.VISIBLE);
							upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
						}
					}
					
					// Clearing the upper field with no margin set hides the upper display here;
					// when a margin is set, the third branch hides it along with the upper band
					// and middle area.
					if (mUpperLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);upperDisplay.setVisibility(View.GONE);}
					else if (mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
					else if (mUpperLimit.equals("")){upperMargin.setVisibility(View.GONE);upperDisplay.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);} 
					else if (mLowerLimit.equals("")){}
					else if ((Float.valueOf(mUpperLimit)-Float.valueOf(mLowerLimit))>(2*Float.valueOf(mMargin))) { 
						lowerMargin.setVisibility(View.VISIBLE);upperMargin.setVisibility(View.VISIBLE); greyArea.setVisibility(View.VISIBLE);
						lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
						upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
					}else { 
						lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
						upperMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mUpperLimit) - 1));
					}
				} catch (Exception e) {
					// input not parseable yet (e.g. partially typed number)
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		lowerLimit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				// Same shape as the upper watcher with the two limits swapped; its final two
				// branches match those of the other two watchers.
				mLowerLimit = c.toString();
				try {
					if(!mLowerLimit.equals("")){
						lowerDisplay.setVisibility(View.VISIBLE);
						lowerDisplay.setText("..." + mLowerLimit);
						if(!mMargin.equals("")){
							lowerMargin.setVisibility(View.VISIBLE);
							lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
						}
					}
					
					if (mLowerLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);lowerDisplay.setVisibility(View.GONE);}
					else if (mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
					else if (mLowerLimit.equals("")){lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);lowerDisplay.setVisibility(View.GONE);} 
					else if (mUpperLimit.equals("")){}
					else if ((Float.valueOf(mUpperLimit)-Float.valueOf(mLowerLimit))>(2*Float.valueOf(mMargin))) { 
						lowerMargin.setVisibility(View.VISIBLE);upperMargin.setVisibility(View.VISIBLE); greyArea.setVisibility(View.VISIBLE);
						lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
						upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
					}else { 
						lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
						upperMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mUpperLimit) - 1));
					}
				} catch (Exception e) {
					// input not parseable yet (e.g. partially typed number)
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		limitMargin.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				// The margin watcher runs through the same cases as the first layout pass, so
				// editing only the margin redraws the preview the same way the dialog first laid
				// it out.
				mMargin = c.toString();
				try {
					if (mUpperLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
					else if (mLowerLimit.equals("")&&mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
					else if (mMargin.equals("")){lowerMargin.setVisibility(View.GONE); upperMargin.setVisibility(View.GONE);}
					else if (mLowerLimit.equals("")){
						lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);lowerDisplay.setVisibility(View.GONE);
						upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
					} 
					else if (mUpperLimit.equals("")){
						upperMargin.setVisibility(View.GONE);upperDisplay.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
						lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
					}
					else if ((Float.valueOf(mUpperLimit)-Float.valueOf(mLowerLimit))>(2*Float.valueOf(mMargin))) { 
						lowerMargin.setVisibility(View.VISIBLE);upperMargin.setVisibility(View.VISIBLE); greyArea.setVisibility(View.VISIBLE);
						lowerMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mLowerLimit) + (Float.valueOf(mMargin))));
						upperMargin.setText( (Float.valueOf(mUpperLimit) - Float.valueOf(mMargin)) + "..." + (Float.valueOf(mUpperLimit) - 1));
					}else { 
						lowerMargin.setVisibility(View.GONE);greyArea.setVisibility(View.GONE);
						upperMargin.setText( (Float.valueOf(mLowerLimit) + 1) + "..." + (Float.valueOf(mUpperLimit) - 1));
					}
				} catch (Exception e) {
					// input not parseable yet (e.g. partially typed number)
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		// AlertDialog dismisses itself after either button listener returns, so the dialog closes
		// whichever path the listener takes.
		return new AlertDialog.Builder(getActivity())
		.setView(v)
		.setTitle(R.string.alert_level_dialog_name)
		.setPositiveButton(
			R.string.alert_level_add, new DialogInterface.OnClickListener() {
				// Stores the levels and reports to the target with request code 666 and result
				// code 999; the target can tell this outcome from Deselect only by the result
				// code.
				public void onClick(DialogInterface dialog, int which) {
					
					// An empty field clears its level. Text that is no number yet, such as "-" or
					// ".", leaves all three levels as they were.
					Float upper, lower, margin;
					try {
						upper = mUpperLimit.equals("") ? null : Float.valueOf(mUpperLimit);
						lower = mLowerLimit.equals("") ? null : Float.valueOf(mLowerLimit);
						margin = mMargin.equals("") ? null : Float.valueOf(mMargin);
					} catch (NumberFormatException e) {
						// Returning here skips both the store and the callback while the dialog
						// still closes, so the typed values are dropped.
						return;
					}
					mChannel.setAlertMax(upper);
					mChannel.setAlertMin(lower);
					mChannel.setAlertMargin(margin);
					
					// Saving marks the channel selected with the user alarm on, even when all
					// three fields were left empty.
					mChannel.setSelected(true);
					mChannel.setUserAlarm(true);
					Intent i = new Intent();
					
					// Writes the channel back at its index in the shared list; the target gets
					// that same index under "Position".
					Test.get(getActivity()).getChannelList().set(getArguments().getInt(AlertLevelDialogFragment.EXTRA_INDEX), mChannel);
					
					i.putExtra("Position", getArguments().getInt(AlertLevelDialogFragment.EXTRA_INDEX));
					// getTargetFragment returns null unless the caller set a target before showing
					// the dialog, and then this call throws NullPointerException.
					getTargetFragment().onActivityResult(666, 999, i);
				}
			}
		)
		.setNeutralButton(
				R.string.deselect, new DialogInterface.OnClickListener() {
					// Deselect clears all three levels and unselects the channel but, like saving,
					// sets the user alarm flag true; result code 888 marks this outcome for the
					// target.
					public void onClick(DialogInterface dialog, int which) {
						
						mChannel.setAlertMax(null);
						mChannel.setAlertMin(null);
						mChannel.setAlertMargin(null);
						
						mChannel.setSelected(false);
						mChannel.setUserAlarm(true);
						
						Intent i = new Intent();
						
						Test.get(getActivity()).getChannelList().set(getArguments().getInt(AlertLevelDialogFragment.EXTRA_INDEX), mChannel);
						i.putExtra("Position", getArguments().getInt(AlertLevelDialogFragment.EXTRA_INDEX));
						getTargetFragment().onActivityResult(666, 888, i);
					}
				}
		).create();
	}
}
