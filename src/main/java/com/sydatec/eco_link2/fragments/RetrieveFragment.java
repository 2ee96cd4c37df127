/*
 * Lets a user holding the retrieve right choose where a counter's data read over Bluetooth should
 * start: automatically, from a history row picked in a list, or from a date picked in a calendar.
 * The fragment binds to BluetoothService in onStart and unbinds in onStop. It listens for local
 * broadcasts about counter changes and measurement progress, sends the request to the service
 * through a Messenger, and takes the service's replies in BluetoothServiceHandler. refresh
 * rebuilds the list from the counter's histories. The static fields are shared with the static
 * DatePickerFragment. A retrieve click first checks the clock lag, and may detour through
 * DiffDialog, whose OK comes back in onActivityResult before measureFromHistory runs.
 */
package com.sydatec.eco_link2.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.adapter.HistoryListAdapter;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.History;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class RetrieveFragment extends BaseFragment {
	/**
	 * Passed to DiffDialog through setTargetFragment, so onActivityResult can tell its answer from
	 * other results.
	 */
	private static final int TIMEDIFF_DIALOG_REQUEST_CODE = 1;

	/**
	 * Static because DatePickerFragment is a static nested class and can only reach static members
	 * of this fragment; it writes the chosen date here as the button label.
	 */
	private static Button pickdate;
	private Button mRetrieve;
	private RadioButton mRBReleverAuto;
	private RadioButton mRBReleverDepuis;
	private RadioButton mRBReleverDepuisDate;
	private ListView mListView;
	/**
	 * Picked day at midnight, or null until a date is set; setupViews resets it to null, and date
	 * mode sends nothing while it is null.
	 */
	private static GregorianCalendar RetrieveDate;
	private TextView NotAuthorize;
	
	/**
	 * Shared with DatePickerFragment; replaced by a new adapter on each refresh that finds
	 * histories.
	 */
	private static HistoryListAdapter mAdapter;
	/**
	 * After refresh, holds the used, dated histories in descending natural order.
	 * measureFromHistory overwrites it with the counter's unfiltered array. DatePickerFragment
	 * reads it to bound the earliest pickable date.
	 */
	private static History[] mHistories;
	/**
	 * Created anew in measureFromHistory; the broadcast receiver and the service handler both
	 * assume it already exists.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Stores the instance number in the arguments under "argsInstance"; nothing in this fragment
	 * reads it back.
	 */
	public static RetrieveFragment newInstance(int instance_number){
		Bundle args = new Bundle();
		args.putInt("argsInstance", instance_number);
		RetrieveFragment fragment = new RetrieveFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_02_retrieve;
	}
	
	@Override
	protected void setupViews(View v) {
		NotAuthorize	= (TextView) v.findViewById(R.id.NotAuthorize);
		RetrieveDate 	= null;
		mListView		= (ListView) v.findViewById(R.id.list_bookmarked);
		mRetrieve 		= (Button) v.findViewById(R.id.record_data_button);
		pickdate 		= (Button) v.findViewById(R.id.pickdate);
		// A null transformation method shows the button text exactly as written, without the
		// platform's default all-caps transform.
		mRetrieve.setTransformationMethod(null);
		pickdate.setTransformationMethod(null);

		final LinearLayout LLAuto = (LinearLayout) v.findViewById(R.id.layout_relever_auto);
		final LinearLayout LLDepuis = (LinearLayout) v.findViewById(R.id.layout_relever_depuis);
		
		// Without the right, the controls are hidden and no listener or adapter is set up; refresh
		// also returns early in this case, so none of them are needed.
		if(!User.rights(User.RIGHT_RETRIEVE)){
			LLAuto.setVisibility(View.GONE);
			LLDepuis.setVisibility(View.GONE);
			mRetrieve.setVisibility(View.GONE);
			v.findViewById(R.id.layout_relever_depuisdate).setVisibility(View.GONE);
			NotAuthorize.setVisibility(View.VISIBLE);			
		} else {
			// An empty list until a refresh builds the counter's, for the listeners below.
			mAdapter		= new HistoryListAdapter(v.getContext(), null);
			mRBReleverAuto		= (RadioButton) v.findViewById(R.id.rb_relever_auto);
			// Each of the three radio listeners unchecks the other two itself, so that only one
			// retrieve mode stays checked.
			mRBReleverAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						mRBReleverDepuis.setChecked(false);
						mRBReleverDepuisDate.setChecked(false);
						mAdapter.removeSelection();
						mAdapter.notifyDataSetChanged();
						// The list height is recomputed with 3 in auto and date modes, and with 16
						// in history mode.
						Utils.setListViewHeightBasedOnChildren(mListView, 3);
					}
				}
			});
			mRBReleverDepuis	= (RadioButton) v.findViewById(R.id.rb_relever_depuis);
			mRBReleverDepuis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						mRBReleverAuto.setChecked(false);
						mRBReleverDepuisDate.setChecked(false);
						// Entering history mode preselects row 0, the first entry after refresh's
						// descending sort.
						mAdapter.setSelectedItem(0);
						mAdapter.notifyDataSetChanged();
						Utils.setListViewHeightBasedOnChildren(mListView, 16);

					}
				}
			});
			mRBReleverDepuisDate = (RadioButton) v.findViewById(R.id.rb_relever_depuisdate);
			mRBReleverDepuisDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						mRBReleverAuto.setChecked(false);
						mRBReleverDepuis.setChecked(false);
						mAdapter.removeSelection();
						mAdapter.notifyDataSetChanged();
						Utils.setListViewHeightBasedOnChildren(mListView, 3);
					}
				}
			});
			pickdate.setOnClickListener(pickdateRetrieve);
			mRetrieve.setOnClickListener(doReleverListener);
		}
	}	
	
	private void showDiffDialog()
	{
		// Create  the dialog
		FragmentManager fm = getActivity().getSupportFragmentManager();
		DiffDialog timeDiffDialog = new DiffDialog();

		// No title
		timeDiffDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

		// to be able to catch the callback in target fragment
		timeDiffDialog.setTargetFragment(this, TIMEDIFF_DIALOG_REQUEST_CODE);

		// Show dialog
		timeDiffDialog.show(fm, "diffDialog");
	}	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the DiffDialog request code is handled here; every other code goes to the
		// superclass.
		switch (requestCode) {
		case TIMEDIFF_DIALOG_REQUEST_CODE:
			
			// If the user pressed yes in timediff dialog, we can retrieve
			if (resultCode == Activity.RESULT_OK) {
				measureFromHistory();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			
		}
	}


	/*
	 * Bluetooth services and broadcast
	 */

	protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());
	/**
	 * Keeps the service's Messenger and the bound flag in step; both are read by Utils.SendMessage
	 * before any request is sent.
	 */
	private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBluetoothService = new Messenger(service);
			mBoundedToBluetoothService = true;	
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBluetoothService = null;
			mBoundedToBluetoothService = false;
		}
	};	

	/**
	 * Runs on the thread that created it and reacts to the service's replies by msg.what. Codes 18
	 * and 19 dismiss the progress dialog and re-enable the button. Code 20 only re-enables the
	 * button and refreshes the upload file. A NullPointerException thrown anywhere in these
	 * branches is swallowed.
	 */
	protected class BluetoothServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 26:
					// reset of counts failed
					Toast.makeText(getActivity(), R.string.reset_counts_failed, Toast.LENGTH_SHORT).show();
					break;
				case 25:
					// reset of counts succeeded
					Toast.makeText(getActivity(), R.string.reset_counts_success, Toast.LENGTH_SHORT).show();
					break;
				case 18:
					// retrieve succeeded
					mProgressDialog.dismiss();
					mRetrieve.setEnabled(true);
					// The serial number of the counter that BluetoothService currently holds
					// selects which upload file is refreshed.
					Utils.refreshFileToUpload((MainActivity) getActivity(), 
							BluetoothService.getInstance().getCounter().getSerialNumber());				
					Toast.makeText(getActivity(), R.string.relever_success, Toast.LENGTH_SHORT).show();	
					break;
				case 20:
					// nothing to retrieve
					Toast.makeText(getActivity(), R.string.retrieve_nodata, Toast.LENGTH_SHORT).show();
					mRetrieve.setEnabled(true);
					Utils.refreshFileToUpload((MainActivity) getActivity(), 
							BluetoothService.getInstance().getCounter().getSerialNumber());
					break;
				case 19:
					// retrieve failed
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), R.string.relever_failed, Toast.LENGTH_SHORT).show();	
					mRetrieve.setEnabled(true);
					break;
				default:
					super.handleMessage(msg);
				}
			}
			catch (NullPointerException npe) {
				// ignored
			}
		}
	}

	/**
	 * Drives the progress dialog from the service's broadcasts: BEGIN sets the maximum and shows
	 * it, PROGRESSED moves the bar, DONE dismisses it. END_RETRIEVE opens the summary dialog.
	 */
	protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sydatec.ecolink.ACTION_COUNTER_CHANGED" == action) {
				// refresh screen when counter is updated
				refresh(context);
			} else if ("com.sydatec.ecolink.ACTION_MEASUREMENT_BEGIN" == action) {
				// get the number of practices to measure
				int nbPractices = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_NB_PRACTICES", 0);
				// show progress dialog
				mProgressDialog.setMax(nbPractices);
				// The horizontal style is set on each BEGIN so the bar can show current against
				// max; with no extra, max is 0.
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();
			} else if ("com.sydatec.ecolink.ACTION_MEASUREMENT_PROGRESSED" == action) {
				// update progress dialog with current measurement
				int currentPractice = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_CURRENT_PRACTICE", 0);
				mProgressDialog.setProgress(currentPractice);
			} else if ("com.sydatec.ecolink.ACTION_MEASUREMENT_DONE" == action) {
				// dismiss progress dialog 
				mProgressDialog.dismiss();			
			} else if ("com.sydatec.ecolink.ACTION_END_RETRIEVE" == action) {
				Log.d("ACTION_END_RETRIEVE","ACTION_END_RETRIEVE");
				// Dates arrive as Serializable extras and are handed on unchanged to the summary
				// dialog's arguments.
				Date dateBegin = (Date) intent.getSerializableExtra("com.sydatec.ecolink.EXTRAS_MEASUREMENT_DATE_BEGIN");
				Date dateEnd = (Date) intent.getSerializableExtra("com.sydatec.ecolink.EXTRAS_MEASUREMENT_DATE_END");
				int total = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_MEASURE_TOTAL", 0);
				int nbCounts = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_MEASUREMENT_NB_COUNTS", 0);
				
				ArrayList<Integer> arrayMesurePractices = new ArrayList<Integer>();
				// Per-practice counts are numbered from 1. For example, nbCounts 3 reads
				// EXTRAS_MEASURE_PRACTICE1 to 3 into a list of size 3, and any missing extra
				// becomes 0.
				int ext = 0;
				while (ext < nbCounts){
					ext++;
					int countPractice = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_MEASURE_PRACTICE"+ext, 0);
					arrayMesurePractices.add(countPractice);
				}

				// ReleverResumeFragment gets the begin and end dates, the total, the count and the
				// per-practice list as arguments.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				DialogFragment resumeDialog = new ReleverResumeFragment();
				Bundle args = new Bundle();
				args.putSerializable("dateBegin", dateBegin);
				args.putSerializable("dateEnd", dateEnd);
				args.putInt("total", total);
				args.putInt("nbCounts", nbCounts);
				args.putSerializable("arrayMesurePractices", arrayMesurePractices);
				resumeDialog.setArguments(args);
				resumeDialog.show(fm, "dialog");
				
				// Reactivate tab bar
				((MainActivity)getActivity()).setBottomTabVisibility(true);			
			}
		}
	};
	@Override
	public void onStart() {
		super.onStart();

		// Bind to the Bluetooth service
		Context context	= getActivity().getApplicationContext();
		Intent intent = new Intent(context, BluetoothService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The connection is
		// asynchronous, so requests cannot be sent until onServiceConnected has run.
		getActivity().bindService(intent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/*
	 * Broadcast managements
	 */
	@Override
	protected void registerReceiver() {
		// broadcast
		IntentFilter filter = new IntentFilter();
		// These five actions are exactly the ones the receiver's branches test for; a new action
		// needs both an entry here and a branch there.
		filter.addAction("com.sydatec.ecolink.ACTION_COUNTER_CHANGED");
		filter.addAction("com.sydatec.ecolink.ACTION_MEASUREMENT_BEGIN");
		filter.addAction("com.sydatec.ecolink.ACTION_MEASUREMENT_PROGRESSED");
		filter.addAction("com.sydatec.ecolink.ACTION_MEASUREMENT_DONE");
		filter.addAction("com.sydatec.ecolink.ACTION_END_RETRIEVE");
		// LocalBroadcastManager delivers only broadcasts sent inside this app process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver, filter);
	}

	@Override
	protected void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume rebuilds the list, so histories read while the fragment was hidden show up.
		refresh(getActivity().getApplicationContext());

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Unbind from the service, bound in onStart whether or not it has connected since
		getActivity().unbindService(mBluetoothServiceConnection);
		// Cleared here as well, because onServiceDisconnected is not called on an ordinary unbind.
		mBoundedToBluetoothService = false;
		super.onStop();
	}

	/**
	 * Rebuilds the history list and the auto-mode label from the counter BluetoothService
	 * currently holds. It resets the screen to auto mode with no row selected. It does nothing
	 * without the retrieve right, with no counter, or when the counter has no histories array.
	 */
	public void refresh(Context context) {
		if(!User.rights(User.RIGHT_RETRIEVE)){
			return;
		}
		Counter counter = BluetoothService.getInstance().getCounter(); 
		if (counter == null) {
			return;
		} 

		History[] histories = counter.getHistories();
		
		if(histories != null) {
			Log.i("RELEVER",histories.length+" relevés");

			// sort and keep used histories that have a date
			Arrays.sort(histories, Collections.reverseOrder());
			ArrayList<History> hist_valid = new ArrayList<History>();
			for(int i1 = 0; i1<histories.length; i1++){
				
				if(histories[i1].isUsed()) {
					if (histories[i1].getDate() != null) {
						hist_valid.add(histories[i1]);
					}
				}
			}

			mHistories	= new History[hist_valid.size()];
			for (int i2=0;i2<hist_valid.size();i2++){
				mHistories[i2] = hist_valid.get(i2);
			}
			Log.i("RELEVER",mHistories.length +" mHistories.length");

			try {
				// With no valid history, indexing 0 throws; it is caught and only logged, so the
				// auto label keeps its previous text.
				mRBReleverAuto.setText(context.getResources().getString(R.string.Retrieve_from_date_last_retrieval) + "\n"+ Utils.datetimeHisto.format(mHistories[0].getDate()));
			} catch (IndexOutOfBoundsException e) {
				Log.w("RELEVER", "FAILED mHistories.length="+mHistories.length);
			}


			mAdapter	= new HistoryListAdapter(context, mHistories);
			mListView.setAdapter(mAdapter);
			// Checking history mode fires that button's listener, which selects row 0 first.
			// Setting the clicked position afterwards overrides it.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mRBReleverAuto.setChecked(false);
					mRBReleverDepuis.setChecked(true);
					mRBReleverDepuisDate.setChecked(false);
					mAdapter.setSelectedItem(position);
					mAdapter.notifyDataSetChanged();
					Utils.setListViewHeightBasedOnChildren(mListView, 16);
				}
			});
			// Checking auto mode last also fires its listener, which clears the selection and
			// unchecks the other two modes.
			mAdapter.removeSelection();
			Utils.setListViewHeightBasedOnChildren(mListView, 3);
			mAdapter.notifyDataSetChanged();

			mRBReleverAuto.setChecked(true);
			mRetrieve.setEnabled(true);
		}
	}

	/**
	 * Date mode is checked before the picker opens, so a cancelled picker still leaves date mode
	 * on with the previous RetrieveDate.
	 */
	private View.OnClickListener pickdateRetrieve = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {

			mRBReleverAuto.setChecked(false);
			mRBReleverDepuis.setChecked(false);
			mRBReleverDepuisDate.setChecked(true);
			
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DatePickerFragment pick = new DatePickerFragment();
			pick.show(fm,"datePicker");
		}
	};
	
	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

		/**
		 * The picker opens on today and cannot go past now. The earliest day is the later of two
		 * bounds: the oldest known date (histories, or setup date plus one day), and a limit
		 * counted back from today by communication type and base time.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			Calendar c = Calendar.getInstance();
			int year   = c.get(Calendar.YEAR);
			int month  = c.get(Calendar.MONTH);
			int day    = c.get(Calendar.DAY_OF_MONTH);


			DatePickerDialog mDPD =new  DatePickerDialog(getActivity(), this, year, month, day);
			mDPD.getDatePicker().setMaxDate(new Date().getTime());
			GregorianCalendar date_min = new GregorianCalendar();
			GregorianCalendar date_min_bytime = new GregorianCalendar();

			// Set only when a history or the setup date lies before now. Otherwise the time-based
			// limit alone is used.
			boolean min_is_set = false;

			Counter counter = BluetoothService.getInstance().getCounter(); 
			if (counter == null) {
				return mDPD;
			} 

			History[] histories = mHistories != null ? mHistories : new History[0];
			
			// date_min starts at now, so only earlier used, dated histories can lower it.
			for (History histo : histories) {
				if(histo.isUsed() && histo.getDate() != null) {
					if (histo.getDate().getTime() < date_min.getTimeInMillis()) {
						date_min.setTimeInMillis(histo.getDate().getTime());
						min_is_set = true;
					}
				}
			}

			if (counter.getmSetupDate() != null ) {
				GregorianCalendar date_mSetupDate = new GregorianCalendar();
				date_mSetupDate.setTimeInMillis(counter.getmSetupDate().getTime());
				date_mSetupDate.add(Calendar.DATE, +1);
				if (date_mSetupDate.getTimeInMillis() < date_min.getTimeInMillis()) {
					date_min.setTimeInMillis(date_mSetupDate.getTimeInMillis());
					min_is_set = true;
				}
			}  

			// oldest retrievable date depends on communication type and base time
			switch (counter.getmCounterTypeCommunication()) {
			case 1:
				switch (counter.getBaseTime()) {
				case  3600: date_min_bytime.add(Calendar.DAY_OF_YEAR,-641); 
				break;
				case  900: date_min_bytime.add(Calendar.DAY_OF_YEAR,-331); 
				break;
				case  60: date_min_bytime.add(Calendar.DAY_OF_YEAR,-641); 
				break;
				case  15: date_min_bytime.add(Calendar.DAY_OF_YEAR,-331);
				break;
				default:  date_min_bytime.add(Calendar.DAY_OF_YEAR,-641);
				break;
				}
				break;
			case 2:
				switch (counter.getBaseTime()) {
				case  3600: date_min_bytime.add(Calendar.DAY_OF_YEAR,-1366); 
				break;
				case  900: date_min_bytime.add(Calendar.DAY_OF_YEAR,-342); 
				break;
				case  60: date_min_bytime.add(Calendar.DAY_OF_YEAR,-1366); 
				break;
				case  15: date_min_bytime.add(Calendar.DAY_OF_YEAR,-342);
				break;
				default:  date_min_bytime.add(Calendar.DAY_OF_YEAR,-1366);
				break;
				}
				break;
			default	:	date_min_bytime.add(Calendar.DAY_OF_YEAR,-1366);
			break;
			}	
			// Example: the oldest history is 900 days old, type 1, base time 3600. The limit of
			// 641 days back is later than 900 days, so the minimum becomes 641 days ago.
			if (! (min_is_set) || ((date_min_bytime.getTimeInMillis() > date_min.getTimeInMillis()))) {
				date_min.setTimeInMillis(date_min_bytime.getTimeInMillis());
			}
			mDPD.getDatePicker().setMinDate(date_min.getTimeInMillis());
			
			return mDPD;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			showDate(year, month, day);
		}

		/**
		 * The label uses the device's date format and keeps the current time of day. RetrieveDate
		 * is set to midnight of the picked day.
		 */
		private void showDate(int year, int month, int day){
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.YEAR, year);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
			pickdate.setText(dateFormat.format(cal.getTimeInMillis()));

			// A picked date replaces any history row selection, so the highlight is cleared.
			mAdapter.removeSelection();
			mAdapter.notifyDataSetChanged();

			RetrieveDate	= new GregorianCalendar();
			RetrieveDate.set(Calendar.HOUR_OF_DAY, 0);
			RetrieveDate.set(Calendar.MINUTE, 0);
			RetrieveDate.set(Calendar.SECOND, 0);
			RetrieveDate.set(Calendar.YEAR, year);
			RetrieveDate.set(Calendar.MONTH, month);
			RetrieveDate.set(Calendar.DAY_OF_MONTH, day);
		}
	}

	/*
	 * Listener when CMD button is clicked 
	 */
	private View.OnClickListener doReleverListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Before initiating relever check the time lag with the smartphone, show NOK dialog or measure from history
			Counter counter = BluetoothService.getInstance().getCounter(); 
			if (counter == null) {
				return;
			}
			if(Math.abs(counter.getDiffDateSmartphoneSeconde()) >= 3630) {
				showDiffDialog();
			} else {
				measureFromHistory();
			}
		}
	};

	/*
	 * Measure based on history
	 */
	public void measureFromHistory() {
		
	    // prepare progress dialog 
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getResources().getString(R.string.record_data_button));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		
		Counter counter = BluetoothService.getInstance().getCounter();
		if (counter == null) {
			return;
		}
			// From here on mHistories is the counter's own array, not the filtered and sorted one
			// the list shows.
			mHistories = counter.getHistories();

		// retrieve from the picked date
		
		if (mRBReleverDepuisDate.isChecked()) {
			// Date mode sends message 28 with the day in epoch milliseconds. The button is
			// disabled only once Utils.SendMessage reports success; a failed send leaves it
			// enabled.
			if (RetrieveDate == null) {
				return;
			}
			Bundle arg = new Bundle();
			arg.putLong("com.sydatec.ecolink.EXTRAS_DATE_TO_RETRIEVE", RetrieveDate.getTimeInMillis());
			arg.putBoolean("com.sydatec.ecolink.EXTRAS_SAVE_HISTORY", true);
			if (! Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 28, arg, mMessenger) ) {
				return;
			}
			mRetrieve.setEnabled(false);
			return;
		}

		// Auto mode uses selection 0. Otherwise the adapter's selected row is used, and null there
		// means no row is chosen, so nothing is sent.
		Integer mselected_rb;
		if(mRBReleverAuto.isChecked()) {
			mselected_rb = 0;
		} else {
			mselected_rb = mAdapter.getSelectedItem();	
		}
		if(mselected_rb == null) {
			return;
		}
		if(mHistories == null) {
			return;
		}

		// Defaults to direct indexing. The loop then replaces it with the entry at that rank among
		// used histories only. Example: used flags false, true, true with selection 1 give cpt 1
		// at the third entry.
		History histoSelected = mHistories[mselected_rb];

		int cpt = -1;
		for (History histo:mHistories) {
			if(histo.isUsed()) {
				++ cpt;
			} else  {
				continue;
			}
			if (mselected_rb == cpt) {
				histoSelected = histo;
				break;
			}
		}
		SimpleDateFormat sdf=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		Bundle arg = new Bundle();
		arg.putParcelable("com.sydatec.ecolink.EXTRAS_HISTORY", histoSelected);
		arg.putBoolean("com.sydatec.ecolink.EXTRAS_SAVE_HISTORY", true);
		// request to the service to measure
		if (! Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 17, arg, mMessenger) ) {
			return;
		}
		mRetrieve.setEnabled(false);
	}

}
