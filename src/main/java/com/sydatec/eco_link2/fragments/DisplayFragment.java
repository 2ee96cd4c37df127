/*
 * Shows the counter held by the Bluetooth service: its identity (serial, name, comment, GPS, type,
 * firmware), its live counts and the time of its last GSM transmission. Once the Bluetooth service
 * is bound, a single-thread scheduler asks the counter for its counts every 2000 ms. The service's
 * local broadcasts then drive refreshCount, which groups the practices by the chosen display mode,
 * sums them and builds or updates one row group per entry in Display_Layout. Display_Mode,
 * listPractice and stop_refresh are shared between the mode dialog and that refresh path, so
 * changing the mode first pauses row updates, then removes every row, then rebuilds. A second
 * receiver turns the JSON reply requested in onResume into the last-transmission text. The header
 * also opens the camera to attach photos to the counter, storing each shot through a FileProvider
 * file.
 */
package com.sydatec.eco_link2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.db.PhotoDAO;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2MultiMobileFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.PhotoFile;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.Sensor;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.AudioService;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.services.CommunicationService;
import com.sydatec.eco_link2.utilities.PermissionUtil;
import com.sydatec.eco_link2.utilities.Utils;
import com.sydatec.eco_link2.utilities.UtilsGPS;
import com.sydatec.eco_link2.utilities.UtilsPhoto;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The inherited fields mBoundedToBluetoothService, mBluetoothService and mMessenger carry the
 * service link that every Utils.SendMessage call below uses; the overridden hooks are declared by
 * BaseFragment.
 */
public class DisplayFragment extends BaseFragment{
    /**
     * Identifiers passed to Utils.initEditText together with the name and comment widgets, so each
     * label/edit-box pair is set up under its own id (1 for the name, 2 for the comment).
     */
    public static final int ID_NAME=1;
    public static final int ID_COMMENT=2;
    
    /**
     * Milliseconds between two count requests scheduled in onBluetoothServiceBinded.
     */
    private static final int REFRESH_COUNTS_PERIOD=2000;
    /**
     * Display modes chosen in the mode dialog and switched on by refreshCount, getPraticeName and
     * getPraticeWay; a value outside 0..4 is grouped as practice-and-way by refreshCount.
     */
    public static final int MODE_NO_AGREG = 0;
    public static final int MODE_AGREG_PRACTICE_WAY = 1;
    public static final int MODE_AGREG_PRACTICE = 2;
    public static final int MODE_AGREG_WAY = 3;
    public static final int MODE_SENSOR = 4;
    /**
     * Taken from the saved preferences when the fragment object is built, so each new instance
     * starts in the user's default mode.
     */
    private int Display_Mode = Preferences.current_Preferences.getDefault_Display_Mode();
    private static final int REQUEST_CODE_LOCATION=2;
    /**
     * The fragment itself, kept so anonymous listeners, where this is the listener, can reach it.
     */
    private BaseFragment me;
    private LinearLayout Display_Layout;
    private LinearLayout counter_info,counter_info_expand;
    private ImageView exp_counter_info, RefreshGPS;
    private TextView mComment, mName,mSerial, mCounterGPS,mlast_transmission;
    private EditText mNameEdit, mCommentEdit;
    private TextView mTotal;
    private ImageView nameEditImg, commentEditImg, nameEditValidate, commentEditValidate;
    private Menu display_menu;
    private ScheduledExecutorService mExec;
	/**
	 * True while the mode dialog is open; refreshCount still updates the total but skips
	 * aff_count, so no rows are added while listPractice is about to be rebuilt.
	 */
	private boolean stop_refresh=false;
	private Counter mCounter;
    /**
     * Group layouts currently in Display_Layout, index i holding group i; aff_count creates a
     * group only when its index is past the end of this list and otherwise updates the views it
     * finds by id.
     */
    private ArrayList<View> listPractice;
	/**
	 * Makes Utils.refreshFileToUpload run once per view setup instead of on every counter-info
	 * broadcast.
	 */
	private boolean badgeRefresh=false;
    /**
     * Stored photos are read from the database once, on the first expand of the details panel.
     */
    private boolean photoLoaded = false;

    //region Implementation
    public static DisplayFragment newInstance(int someInt) {
        // The int is stored under "argsInstance" in the fragment arguments, which survive
        // recreation of the fragment.
        DisplayFragment myFragment = new DisplayFragment();
        Bundle args = new Bundle();
        args.putInt("argsInstance", someInt);
        myFragment.setArguments(args);
        return myFragment;
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_01_display;
    }
    @Override
    protected void setupViews(View view) {
    	// Reset so the upload badge is refreshed once again for this new view.
    	badgeRefresh=false;
        me=this;
        this.setHasOptionsMenu(true);
        // A fresh list, because rows built for an earlier view do not belong to this layout.
        listPractice = new ArrayList<View>();
		Display_Layout = (LinearLayout) view.findViewById(R.id.Display_Layout);
        mName = (TextView) view.findViewById(R.id.counter_name);
        mNameEdit = (EditText) view.findViewById(R.id.counter_name_edit);
        nameEditImg = (ImageView) view.findViewById(R.id.counter_name_mode_edit);
        nameEditValidate = (ImageView) view.findViewById(R.id.counter_name_mode_edit_validate);
        mComment = (TextView) view.findViewById(R.id.counter_comment);
        mCommentEdit = (EditText) view.findViewById(R.id.counter_comment_edit);
        commentEditImg = (ImageView) view.findViewById(R.id.counter_comment_mode_edit);
        commentEditValidate = (ImageView) view.findViewById(R.id.counter_comment_mode_edit_validate);
        mlast_transmission = (TextView) view.findViewById(R.id.last_gsm_transmission);
        mSerial = (TextView)view.findViewById(R.id.counter_serial);
        counter_info = (LinearLayout) view.findViewById(R.id.counter_info);
        counter_info_expand = (LinearLayout)view.findViewById(R.id.counter_info_expand);        
        exp_counter_info = (ImageView) view.findViewById(R.id.exp_counter_info);
        RefreshGPS=(ImageView)view.findViewById(R.id.counter_GPS_mode_edit);
        mCounterGPS = (TextView)view.findViewById(R.id.counter_GPS);
        mTotal =  (TextView)view.findViewById(R.id.display_total);

        // Raises the name edit icon above overlapping siblings so it is drawn on top and can take
        // the tap.
        nameEditImg.bringToFront();
        // The details start collapsed; the expand/collapse listener toggles them by their current
        // visibility.
        counter_info_expand.setVisibility(View.GONE);
        addPhoto = (ImageView) view.findViewById(R.id.add_photo);
        Utils.changeColor(addPhoto);

        // Fills the labels from the current counter now; later changes arrive through
        // ACTION_COUNTER_CHANGED.
        refreshInfoDisplay(view);


        // One listener on four views, so tapping the header, the name, the serial or the detail
        // area all toggle the same panel.
        clickListener = OnClickListenerExpandCollapse();
        counter_info.setOnClickListener(clickListener);
        mName.setOnClickListener(clickListener);
        mSerial.setOnClickListener(clickListener);
        counter_info_expand.setOnClickListener(clickListener);

        // Tapping the count area opens the display-mode chooser, the same one as the Aggregation
        // menu item.
        Display_Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog();
			}
    	});

        RefreshGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UtilsGPS.refreshGPS(me.getActivity(),mBoundedToBluetoothService,mBluetoothService,mMessenger);
            }
        });
        
    	addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                //check Permission read
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (getActivity().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")
                            == PackageManager.PERMISSION_GRANTED) {
                        dispatchTakePictureIntent();
                    }else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                }else{
                    // First ask and previous refusal both request the permission again, a disabled
                    // permission only shows a toast naming it, and a granted one goes straight to
                    // the camera.
                    PermissionUtil.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE,
                            new PermissionUtil.PermissionAskListener() {
                                @Override
                                public void onPermissionAsk() {
                                    ActivityCompat.requestPermissions(
                                            getActivity(),
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                                    );
                                }
                                @Override
                                public void onPermissionPreviouslyDenied() {
                                    ActivityCompat.requestPermissions(
                                            getActivity(),
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                                    );
                                }
                                @Override
                                public void onPermissionDisabled() {
                                    Toast.makeText(getActivity(), getText(R.string.permission_need_to_activate) + PermissionUtil.getPermissionLabel(Manifest.permission.READ_EXTERNAL_STORAGE, getActivity().getPackageManager()), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionGranted() {
                                    dispatchTakePictureIntent();
                                }
                            });
                }
			}
        });

        // Users without the matching right do not see the GPS refresh or photo buttons at all.
        if(!User.rights(User.RIGHT_EDIT_NAME_COMMENT_GPS))RefreshGPS.setVisibility(View.GONE);
        if(!User.rights(User.RIGHT_TAKE_PHOTO))addPhoto.setVisibility(View.GONE);

        // Binds each display label to its edit box, edit icon and validate icon; the name gets 20
        // and the comment 40 as the numeric argument.
        Utils.initEditText(me,ID_NAME,mName,mNameEdit,nameEditImg,20,nameEditValidate);
        Utils.initEditText(me,ID_COMMENT,mComment,mCommentEdit,commentEditImg,40,commentEditValidate);

        ((MainActivity)getActivity()).setBottomTabVisibility(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	inflater.inflate(R.menu.display_menu, menu);
        // Kept so onOptionsItemSelected can show or hide the other sound item; with no counter the
        // sound items stay as inflated.
        this.display_menu=menu;
        if(BluetoothService.getInstance().getCounter()==null)return;
        // Only the item that switches to the other state is shown: sound on shows the disable
        // item, sound off shows the enable item.
        if(AudioService.sound_enable){ 
            display_menu.findItem(R.id.sound_enable).setVisible(false);
            display_menu.findItem(R.id.sound_disable).setVisible(true);
        }
        else{
            display_menu.findItem(R.id.sound_enable).setVisible(true);
            display_menu.findItem(R.id.sound_disable).setVisible(false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	 // Each item id is tested on its own, and every path ends by returning the superclass
    	 // result.
    	 if((item.getItemId() == R.id.reset_count))
    	    {
    	    	// Without the right, a toast is shown and no confirmation dialog is built.
    	    	if(!User.rights(User.RIGHT_EDIT_NAME_COMMENT_GPS)){
    	    		Toast.makeText(getActivity(), R.string.not_authorize, Toast.LENGTH_SHORT).show();
    	    		return super.onOptionsItemSelected(item);
    	    	}
    	        // Only the positive button sends the reset; the negative one just closes the
    	        // dialog.
    	        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	            @Override
    	            public void onClick(DialogInterface dialog, int which) {
    	                switch (which){
    	                case DialogInterface.BUTTON_POSITIVE:
    	                	resetCounts();
    	                    break;

    	                case DialogInterface.BUTTON_NEGATIVE:
    	                    break;
    	                }
    	            }
    	        };

    	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	        builder.setMessage(R.string.msg_reset_count).setPositiveButton(R.string.oui, dialogClickListener).setNegativeButton(R.string.non, dialogClickListener).show();
    	    }
    	 if((item.getItemId() == R.id.Aggregation)){
            showModeDialog();

    	 }
         // Swaps which sound item is visible and sets the static flag that aff_count reads before
         // starting AudioService.
         if((item.getItemId() == R.id.sound_disable)){
             display_menu.findItem(R.id.sound_enable).setVisible(true);
             item.setVisible(false);
             AudioService.sound_enable=false;

         }
         if((item.getItemId() == R.id.sound_enable)){
             display_menu.findItem(R.id.sound_disable).setVisible(true);
             item.setVisible(false);
             AudioService.sound_enable=true;
         }
    	 
    	return super.onOptionsItemSelected(item);
    }

    private void showModeDialog(){
        // Labels are added in the same order as the mode constants 0 to 4, then copied into an
        // array because setItems takes CharSequence[].
        ArrayList<String> listOfModes = new ArrayList<>();
        listOfModes.add(getResources().getString(R.string.aggregation_view_all));
        listOfModes.add(getResources().getString(R.string.aggregation_group_practice_way));
        listOfModes.add(getResources().getString(R.string.aggregation_group_practice));
        listOfModes.add(getResources().getString(R.string.aggregation_group_way));
        listOfModes.add(getResources().getString(R.string.aggregation_group_sensor));
        String[] aggregationModes = new String[listOfModes.size()];
        for(int i =0; i< listOfModes.size(); i++){
            aggregationModes[i] = listOfModes.get(i);
        }
        AggregationSelectDialogView(aggregationModes);
    }
    
    private void AggregationSelectDialogView(CharSequence[] citems){
		// Set before the dialog is shown so periodic count updates do not add rows while the user
		// is choosing.
		stop_refresh=true;       
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(getResources().getString(R.string.aggregation_mode));

        //set choice singles
        builder.setItems(citems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen label text is matched against each mode's string resource, so the
                // mode follows the text of the tapped entry rather than its position.
                String selectedText = ((AlertDialog) dialog).getListView().getItemAtPosition(item).toString();

                if(selectedText.equals(getResources().getString(R.string.aggregation_view_all))){
                    Display_Mode = MODE_NO_AGREG;
                }
                if(selectedText.equals(getResources().getString(R.string.aggregation_group_practice_way))){
                    Display_Mode = MODE_AGREG_PRACTICE_WAY;
                }
                if(selectedText.equals(getResources().getString(R.string.aggregation_group_practice))){
                    Display_Mode = MODE_AGREG_PRACTICE;
                }
                if(selectedText.equals(getResources().getString(R.string.aggregation_group_way))){
                    Display_Mode = MODE_AGREG_WAY;
                }
                if(selectedText.equals(getResources().getString(R.string.aggregation_group_sensor))){
                    Display_Mode = MODE_SENSOR;
                }

                // Every row is removed because the group structure depends on the mode; clearing
                // the list makes aff_count rebuild from group 0.
                for(View p : listPractice)
                {
                    ((ViewGroup)p.getParent()).removeView(p);
                }
                listPractice.clear();

        		// Resumes row updates and redraws at once rather than waiting for the next count
        		// broadcast.
        		stop_refresh=false;
                refreshCount();

            }
        });
    	
    	// Cancelling only resumes updates; the mode and the existing rows stay as they were.
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
        		stop_refresh=false;
            }
        });
    	AlertDialog dialog = builder.create();
		dialog.show();

    }
    
    public void resetCounts()
    {
    	// Sends message code 24 with no bundle and passes mMessenger, whereas getCounts passes
    	// null.
    	Utils.SendMessage(mBoundedToBluetoothService,mBluetoothService,24, null, mMessenger);
    }
    
    /**
     * Takes the counter from the service singleton; with no counter it returns and leaves the
     * labels unchanged, and if the singleton is null the previous mCounter is kept.
     */
    private void refreshInfoDisplay(View v){
        if(BluetoothService.getInstance()!=null)mCounter = BluetoothService.getInstance().getCounter();
        if(mCounter == null) return;
        ((MainActivity)getActivity()).mtitle_action_bar.setText(mCounter.getSerialNumber());

        mSerial.setText(mCounter.getSerialNumber());
        // The upload badge refresh runs once per view setup, not on each counter change.
        if(!badgeRefresh){
            Utils.refreshFileToUpload((MainActivity) getActivity(), mCounter.getSerialNumber());
            badgeRefresh = true;
        }
        mName.setText(mCounter.getName());
        mNameEdit.setText(mCounter.getName());
        mComment.setText(mCounter.getComment());
        mCommentEdit.setText(mCounter.getComment());
        // Coordinates are shown only when both are present; non-negative values get an explicit
        // plus sign, so 45.1 and -1.5 give "+45.1 / -1.5".
        if(mCounter.getLatitude() != null && mCounter.getLongitude() != null)
            mCounterGPS.setText((mCounter.getLatitude()>=0?"+":"") + mCounter.getLatitude() + " / " + (mCounter.getLongitude()>=0?"+":"")+ mCounter.getLongitude());
        ((TextView)v.findViewById(R.id.counter_type)).setText(Utils.getCounterType(mCounter,getActivity()));
        ((TextView)v.findViewById(R.id.counter_version_soft)).setText(mCounter.getSoftwareVersion());
    }       

    /**
     * Splits a duration in milliseconds into days, hours and minutes, dropping seconds, using
     * singular words for 1 and plural above. Example: 90061000 ms is 1 day (86400000), leaving
     * 3661000, which is 1 hour, leaving 61000, which is 1 minute, giving "1 day, 1 hour, 1
     * minute". A separator follows a part only when at least a minute remains. Durations from 1000
     * to 59999 ms give an empty string, and durations under 1000 ms, including negative ones, give
     * "0" plus the second word.
     */
    public String millisToLongDHMS(long duration) {
        StringBuilder res = new StringBuilder();
        String day = getResources().getString(R.string.day);
        String hour = getResources().getString(R.string.hour);
        String minute = getResources().getString(R.string.minute);
        String second = getResources().getString(R.string.second);
        String days = getResources().getString(R.string.days);
        String hours = getResources().getString(R.string.hours);
        String minutes = getResources().getString(R.string.minutes);
        long temp = 0;
        if (duration >= 1000) {
            // 24*60*60*1000 is 86400000, which fits in an int; the later products use the long
            // temp.
            temp = duration / (24 * 60 * 60 * 1000);
            if (temp > 0) {
                duration -= temp * 24 * 60 * 60 * 1000;
                res.append(temp + " ").append(temp > 1 ? days : day).append(duration >= 60*1000 ? ", " : "");
            }

            temp = duration / (60 * 60 * 1000);
            if (temp > 0) {
                duration -= temp * 60 * 60 * 1000;
                res.append(temp + " ").append(temp > 1 ? hours : hour).append(duration >= 60*1000 ? ", " : "");
            }

            temp = duration / (60 * 1000);
            if (temp > 0) {
                res.append(temp + " ").append(temp > 1 ? minutes : minute);
            }
            return res.toString();
        }
        else {
            return ("0 " + second);
        }
    }

    private void refreshCount(){
        // Reads the counter fresh from the service on each call so counts track the latest data it
        // holds.
        mCounter = BluetoothService.getInstance().getCounter();
        if(mCounter == null) return;

		Practice[] practices=mCounter.getPractices();
        Sensor[] sensors=mCounter.getSensors();
        // -1 means no grouping was produced and is shown as "N/A"; if practices or sensors are
        // null, the total text is left as it was.
        long total=-1; 
    	ArrayList<ArrayList<Practice>> practice_inforamtions=null;
        if(practices!=null && sensors!=null){
        	// Each mode picks one grouping helper; unknown values fall through to practice-and-way
        	// grouping.
        	switch(Display_Mode){
        	case MODE_AGREG_PRACTICE:
        		practice_inforamtions=Utils.GET_AGREG_PRACTICE(practices);
        		break;	
        	case MODE_AGREG_WAY:
        		practice_inforamtions=Utils.GET_AGREG_WAY(practices);
        		break;
        	case MODE_SENSOR:
        		practice_inforamtions=Utils.GET_AGREG_SENSOR(practices);
        		break;
        	case MODE_NO_AGREG:
        		practice_inforamtions=Utils.GET_NO_AGREG(practices);
        		break;
        	case MODE_AGREG_PRACTICE_WAY:
        	default:
        		practice_inforamtions=Utils.GET_AGREG_PRACTICE_WAY(practices);
        		break;
        	}
        	if(practice_inforamtions!=null){
	        	total=0;
	        	// Sums every practice of every group, so groups [3, 4] and [5] give a total of 12.
	        	for(ArrayList<Practice>p_s:practice_inforamtions){
	                for(Practice p : p_s){
	                    total+=p.getCount();
	                }
	        	}
                // For a multi-mobile counter, byte 8 of each multi-mobile sensor's parameters,
                // masked to its low 8 bits, selects pedestrian or bicycle; practices of the other
                // kind are marked inactive and all others active, so aff_count strikes them
                // through. Way grouping skips this, and a value matching neither leaves the flags
                // as they are.
                if(mCounter.isMultiMobile()){
                    for(Sensor mSensor : mCounter.getSensors()){
                        if(mSensor.getType()== Sensor.SensorType.MULTI_MOBILE && Display_Mode != MODE_AGREG_WAY){
                            if((mSensor.getParameters()[8] & 0xFF) == Sensor.MULTIMOBILE_PARAM_08_PEDESTRIAN){
                                for(ArrayList<Practice>p_s:practice_inforamtions) {
                                    for (Practice p : p_s) {
                                        if(p.getName() == Practice.PracticeName.BICYCLE) p.setActive(false);
                                        else p.setActive(true);
                                    }
                                }
                            }
                            if((mSensor.getParameters()[8] & 0xFF) == Sensor.MULTIMOBILE_PARAM_08_BICYCLE){
                                for(ArrayList<Practice>p_s:practice_inforamtions) {
                                    for (Practice p : p_s) {
                                        if (p.getName() == Practice.PracticeName.PEDESTRIAN) p.setActive(false);
                                        else p.setActive(true);
                                    }
                                }
                            }
                        }
                    }
                }
	        	// Row updates are skipped while the mode dialog is open, but the total below is
	        	// still written.
	        	if(!stop_refresh) aff_count(practice_inforamtions,sensors);                
        	}
	        if(total>=0){
	        	// Formatted with the default locale, so 12345 reads "12,345" in an English locale.
	        	NumberFormat nf = NumberFormat.getInstance();
	        	mTotal.setText(nf.format(total) );
	        }
	        else{
	        	mTotal.setText(("N/A"));	
	        }
        }
    }
    
    /**
     * For each group index i, if no row exists yet it inflates a group holding one child per
     * practice and gives the group and child the ids from getRId_GROUPPRA and getRId_PRA, so later
     * passes can find them. If the row exists, it looks those views up by id and updates only the
     * counts that changed. Strike-through is applied only when a row is created; the update branch
     * changes only the count text.
     */
    private void aff_count(ArrayList<ArrayList<Practice>>p_s,Sensor[]sensors){
    	try{
	        for(int i=0;i<p_s.size();i++){
                if(listPractice.size()-1<i){
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.layout_count_child, null,true);
                    // Child ids repeat in every group (the first child of each is pra_1), so
                    // children are always looked up inside their own group layout.
                    layout.setId(getRId_GROUPPRA(i));
                    for(int i2=0;i2<p_s.get(i).size();i2++) {
                        LinearLayout practices= (LinearLayout) layout.findViewById(R.id.practice);
                        View child = inflater.inflate(R.layout.practice_list_item, null,true);

                        child.setId(getRId_PRA(i2));
                        TextView tmp_count = (TextView) child.findViewById(R.id.practice_count);
                        TextView tmp_way = (TextView) child.findViewById(R.id.practice_way);
                        tmp_count.setText(NumberFormat.getInstance().format(p_s.get(i).get(i2).getCount()));
                        tmp_way.setText(getPraticeWay(p_s.get(i).get(i2)));

                        // Inactive practices have both their count and their way struck through.
                        if (!p_s.get(i).get(i2).isActive()){
                            tmp_count.setPaintFlags(tmp_count.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tmp_way.setPaintFlags(tmp_way.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                        practices.addView(child);
                    }
	        			listPractice.add(layout);
            		 	Display_Layout.addView(layout);
                    	// The group title comes from the group's first practice and is struck
                    	// through only when every practice in the group is inactive.
                    	TextView mTitle = (TextView) listPractice.get(i).findViewById(R.id.practice_name);
                		mTitle.setText(getPraticeName(p_s.get(i).get(0),sensors));
                        boolean Tstrike=true;
                        for(Practice practice: p_s.get(i)){
                            if(practice.isActive()) Tstrike = false;
                        }
                        if(Tstrike) mTitle.setPaintFlags(mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else{
                        // The existing group is found in the fragment's view by the id given at
                        // creation.
                        View layout=getView().findViewById(getRId_GROUPPRA(i));
                        for(int i2=0;i2<p_s.get(i).size();i2++){
                            View child=layout.findViewById(getRId_PRA(i2));
                            final TextView tmp=(TextView) child.findViewById(R.id.practice_count);
                            // The displayed text is compared with the newly formatted count; only
                            // a difference plays sound, rewrites the text and flashes the row.
                            if(!tmp.getText().equals(NumberFormat.getInstance().format(p_s.get(i).get(i2).getCount()))){
                                try {
                                    // With sound on, the old text is parsed back to a number and
                                    // AudioService is told the practice, the way and the increase;
                                    // going from "7" to 9 sends nb 2. A lower count, for example
                                    // after a reset, plays nothing, and a parse failure is
                                    // swallowed while the text is still updated.
                                    if (AudioService.sound_enable){
                                        long c1 = NumberFormat.getInstance().parse("" + tmp.getText()).longValue();
                                        long c2 = (int) p_s.get(i).get(i2).getCount();
                                        if (c1 < c2) {
                                            Intent mMediaIntent = new Intent(getActivity(), AudioService.class);
                                            mMediaIntent.putExtra("pratique", Practice.stringFromPracticeName(p_s.get(i).get(i2).getName()));
                                            mMediaIntent.putExtra("sens", Practice.stringFromPracticeWay(p_s.get(i).get(i2).getWay()));
                                            mMediaIntent.putExtra("nb", (int)(c2 - c1));
                                            getActivity().startService(mMediaIntent);
                                        }
                                    }
                                }catch (Exception ex){}

                                tmp.setText(NumberFormat.getInstance().format(p_s.get(i).get(i2).getCount()));
                                final View finalChild = child;
                                // The changed row flashes green and goes back to transparent after
                                // 1000 ms through a Handler on the calling thread's looper.
                                finalChild.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.eco_green));

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalChild != null)
                                            finalChild.setBackgroundResource(android.R.color.transparent);
                                    }
                                }, 1000L);
                            }
                        }
                }
	        }
        }catch(NullPointerException e){
        }
    }
    
    private String getPraticeName(Practice p,Sensor[] sensors){
    	// Group title for the current mode: the practice name for practice-and-way, no grouping or
    	// any other value; an empty title for practice-only and way-only grouping; a sensor label
    	// in sensor mode.
    	switch(Display_Mode){
    	case MODE_AGREG_PRACTICE_WAY:
			return Practice.getPracticeName(getActivity(), p.getName());

    	case MODE_AGREG_PRACTICE:
    		return "";

    	case MODE_AGREG_WAY:
    		return "";

    	case MODE_SENSOR:
        	// A sensor with a positive I2C address gets it in two-digit hex, so address 42 adds "
        	// (0x2A)"; an unknown sensor index shows the undefined-type label followed by the
        	// index.
        	Sensor s=Sensor.getSensorByIndex(sensors,p.getLinkedSensor());
        	if(s!=null)return Sensor.stringFromSensorType(s)+(s.getI2CAddress()>0?" (0x"+String.format("%02X", s.getI2CAddress())+")":"");
        	else return getActivity().getResources().getString(R.string.sensor_type_undefined)+" "+p.getLinkedSensor();

    	case MODE_NO_AGREG:
    		return Practice.getPracticeName(getActivity(), p.getName());
    	}
		return Practice.getPracticeName(getActivity(), p.getName());    
    	}
    
    /**
     * Row label under each count: the way name in most modes, the practice name under practice
     * grouping, and practice name plus way in sensor mode.
     */
    private String getPraticeWay(Practice p){
    	String way="";
    	switch(Display_Mode){
    	case MODE_AGREG_PRACTICE_WAY:
    		way=Practice.getWayName(getActivity(), p.getWay());
    		break;
    	case MODE_AGREG_PRACTICE:
    		way=Practice.getPracticeName(getActivity(), p.getName());
    		break;	
    	case MODE_AGREG_WAY:
    		way=Practice.getWayName(getActivity(), p.getWay());
    		break;
    	case MODE_SENSOR:
    		way=Practice.getPracticeName(getActivity(), p.getName())+" "+Practice.getWayName(getActivity(), p.getWay());
    		break;
    	case MODE_NO_AGREG:
    		way=Practice.getWayName(getActivity(), p.getWay());
    		break;
   		default: 
    		way=Practice.getWayName(getActivity(), p.getWay());
    		break;
    	}
    	return way;
    }
    
    @Override
    protected void registerReceiver()
    {
    	// Three counter actions go to the Bluetooth receiver and five API actions to the API
    	// receiver; unregisterReceiver removes each receiver for all its filters at once.
    	LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mLocalBroadcastManager.registerReceiver(mBluetoothBroadcastReceiver, 
				new IntentFilter("com.sydatec.ecolink.ACTION_COUNTER_CHANGED"));
		mLocalBroadcastManager.registerReceiver(mBluetoothBroadcastReceiver, 
				new IntentFilter("com.sydatec.ecolink.ACTION_COUNTER_COUNT_CHANGED"));
        mLocalBroadcastManager.registerReceiver(mBluetoothBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_COUNTER_END_REFRESH"));
        mLocalBroadcastManager.registerReceiver(mComAPIBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_API_GET_LAST_GSM_INFOS"));
        mLocalBroadcastManager.registerReceiver(mComAPIBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_NO_INTERNET"));
        mLocalBroadcastManager.registerReceiver(mComAPIBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_API_UNABLE_TO_CONTACT_SERVER"));
        mLocalBroadcastManager.registerReceiver(mComAPIBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API"));
        mLocalBroadcastManager.registerReceiver(mComAPIBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE"));
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());	
    	mLocalBroadcastManager.unregisterReceiver(mBluetoothBroadcastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mComAPIBroadcastReceiver);
	}

    /**
     * Counter-info changes refresh the labels and count changes refresh the rows; at the end of a
     * refresh, a multi-mobile counter opens a parameters screen for each of its multi-mobile
     * sensors.
     */
    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	        if (action.equals("com.sydatec.ecolink.ACTION_COUNTER_CHANGED")) {
	        	refreshInfoDisplay(getView());
            }
	        if(action.equals("com.sydatec.ecolink.ACTION_COUNTER_COUNT_CHANGED")){
	        	refreshCount();
	        }
            if(action.equals("com.sydatec.ecolink.ACTION_COUNTER_END_REFRESH") ){
                if( mCounter.isMultiMobile()){
                    for(Sensor mSensor : mCounter.getSensors()){
                        if(mSensor.getType()== Sensor.SensorType.MULTI_MOBILE){
                            ((MainActivity)getActivity()).PushFragment(ParametersCombo2MultiMobileFragment.newInstance(0,mSensor.getIndex()));
                        }
                    }
                }
            }
        }
	};

    @Override
    protected void onBluetoothServiceBinded(){
    	//Start refresh counters after service is ready
        mExec = Executors.newSingleThreadScheduledExecutor();
        // A new single-thread scheduler calls getCounts at once and then every 2000 ms on its own
        // thread; onStop shuts it down, and a later bind creates a fresh one.
        mExec.scheduleAtFixedRate( new Runnable(){

			@Override
			public void run() {
				getCounts();
			}
        	
        }, 0L, REFRESH_COUNTS_PERIOD, TimeUnit.MILLISECONDS); 
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	// Stops further scheduled runs; a run already in progress is allowed to finish.
    	mExec.shutdown();
    }
    
    @Override
    public void onResume()
    {
        // If the counter has no cached last-transmission text, CommunicationService is asked for
        // it by serial; the reply arrives as ACTION_API_GET_LAST_GSM_INFOS and is cached on
        // mCounter, so later resumes show it directly.
        if(mCounter != null) {
            if (mCounter.getLast_GSM_Transmission() == null) {
                final Intent intent = new Intent(getActivity(), CommunicationService.class);
                Bundle bundle = new Bundle();
                bundle.putString("serial", mCounter.getSerialNumber());
                intent.putExtras(bundle);
                intent.setAction("MESSAGE_API_GET_LAST_GSM");
                getActivity().startService(intent);
            } else {
                ((TextView) getActivity().findViewById(R.id.last_gsm_transmission)).setText(mCounter.getLast_GSM_Transmission());
            }
        }
        super.onResume();
    }

    public void getCounts()
    {
    	//ask counter to send all counts
    	Utils.SendMessage(mBoundedToBluetoothService,mBluetoothService,27, null, null);
    }

    public void setCounterNameAndComment(String name, String comment)
    {
    	//send new name and comment to counter
    	Bundle dataBundle = new Bundle();
    	dataBundle.putString("com.sydatec.ecolink.EXTRAS_COUNTER_NAME", name);
        dataBundle.putString("com.sydatec.ecolink.EXTRAS_COUNTER_COMMENT", comment);
        // Message code 8 carries the new name and comment under their extras keys.
        Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 8, dataBundle, mMessenger);
    }

    /**
     * Request code used by both permission request paths of the photo button.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    /**
     * Filled by Gson, which matches the JSON keys to the field names CSQ, statusCode, date and
     * operator; statusCode is an Integer, so it stays null when the key is absent.
     */
    static class checkGSMResult {
        private int CSQ;
        private Integer statusCode;
        private String date;
        private String operator;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getCSQ(){
            return this.CSQ;
        }

        public String getOperator(){
            return this.operator;
        }

        public Integer getStatusCode() {
            return statusCode;
        }

    }

    // récupère dernière heure de transmission
    protected BroadcastReceiver mComAPIBroadcastReceiver = new BroadcastReceiver() {

        // A 404 status marks a counter without GSM. Otherwise the date, written as yyyyMMddHHmmss
        // in UTC, is parsed and shown as the time elapsed until now, then the localized date and
        // time, then the signal strength, and the text is cached on mCounter. Any failure,
        // including a missing status code when it is compared with 404, lands in the empty catch
        // and leaves the label unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.sydatec.ecolink.ACTION_API_GET_LAST_GSM_INFOS")) {
                final String res = intent.getStringExtra("com.sydatec.ecolink.EXTRAS_LAST_GSM");
                if (res != null) {
                    try {
                        checkGSMResult ret = new Gson().fromJson(res, checkGSMResult.class);
                        if (ret != null) {
                            if (ret.getStatusCode() == 404) {
                                mlast_transmission.setText(getActivity().getResources().getString(R.string.counter_not_gsm));
                            } else {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String dateFromUpload = ret.getDate();
                                Date DateValue = new Date();
                                Date DateTransmission = sdf.parse(dateFromUpload);
                                DateFormat ddf = android.text.format.DateFormat.getLongDateFormat(getActivity());
                                DateFormat ds = android.text.format.DateFormat.getTimeFormat(getActivity());

                                String dateString = "(" + ddf.format(DateTransmission) + " " + ds.format(DateTransmission) + ")";
                                // Elapsed time is now minus the transmission time in milliseconds,
                                // formatted by millisToLongDHMS.
                                String millisToDuration = millisToLongDHMS(DateValue.getTime() - DateTransmission.getTime()) + "\n" + dateString;

                                // A CSQ from 1 to 31 becomes a percentage by integer arithmetic,
                                // so 15 gives 1500/31 = 48% and 31 gives 100%; 0, negative values
                                // and 32 or more show the unknown-strength text.
                                if (ret.getCSQ() > 0 && ret.getCSQ() < 32) {
                                   millisToDuration += "\n" + getResources().getString(R.string.gsm_signal_strength) + " " + ((ret.getCSQ() * 100) / 31) + "%";
                                } else {
                                   millisToDuration += "\n" + getResources().getString(R.string.gsm_signal_strength_unknow);
                                }
                                mlast_transmission.setText(millisToDuration);
                                mCounter.setLast_GSM_Transmission(millisToDuration);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Each of the other API outcomes replaces the transmission label with its own status
            // message.
            if(action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_NO_INTERNET")){
                mlast_transmission.setText(getActivity().getResources().getString(R.string.connection_requise));
            }
            if(action.equals("com.sydatec.ecolink.ACTION_API_UNABLE_TO_CONTACT_SERVER")){
                mlast_transmission.setText(getActivity().getResources().getString(R.string.unable_to_contact_server));
            }
            if(action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API")){
                mlast_transmission.setText(getActivity().getResources().getString(R.string.api_not_authorize));
            }
            if(action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE")){
                mlast_transmission.setText(getActivity().getResources().getString(R.string.not_authorize));
            }
        }
    };

    View.OnClickListener clickListener;
    private ImageView addPhoto;

    /**
     * Toggles on the panel's current visibility. Expanding flips the chevron up, shows the edit
     * icons for users with the editing right and loads stored photos on the first expand only.
     * Collapsing flips the chevron down, shows the bottom tabs and leaves edit mode by showing the
     * labels and hiding the edit boxes and icons.
     */
    private View.OnClickListener OnClickListenerExpandCollapse() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (counter_info_expand.getVisibility() != View.VISIBLE) {
            	    //--> expand
            		counter_info_expand.setVisibility(View.VISIBLE);
                    exp_counter_info.setImageResource(R.drawable.ic_chevron_up_12dp);
                    if(User.rights(User.RIGHT_EDIT_NAME_COMMENT_GPS)) {
                        nameEditImg.setImageResource(R.drawable.ic_edit_24dp);
                        nameEditImg.setVisibility(View.VISIBLE);

                        commentEditImg.setImageResource(R.drawable.ic_edit_24dp);
                        commentEditImg.setVisibility(View.VISIBLE);
                    }
                    if(!photoLoaded) {
                        new PhotoTask().execute();
                        photoLoaded = true;
                    }
                } else {
            		//--> collapse
                    counter_info_expand.setVisibility(View.GONE);

            	    exp_counter_info.setImageResource(R.drawable.ic_chevron_down_12dp);

                    ((MainActivity) getActivity()).setBottomTabVisibility(true);
                    mName.setVisibility(View.VISIBLE);
                    mNameEdit.setVisibility(View.GONE);
                    nameEditImg.setVisibility(View.GONE);

                    mComment.setVisibility(View.VISIBLE);
                    mCommentEdit.setVisibility(View.GONE);
                    commentEditImg.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Request code that ties the camera result back to onActivityResult; mCurrentPhotoPath is set
     * by createImageFile before the camera starts.
     */
    final private static int CAMERA_IMAGE_CAPTURE = 1223;
    String mCurrentPhotoPath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful capture with this request code adds the photo file; the true flag here
        // differs from the false used for photos loaded in PhotoTask.
        if(requestCode == CAMERA_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK){ // Result was OK
            UtilsPhoto.addPhoto(getActivity(), mCurrentPhotoPath, mCounter, true);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reads this counter's stored photos from PhotoDAO off the UI thread, then hands each file to
     * UtilsPhoto.addPhoto on the UI thread in onPostExecute.
     */
    private class PhotoTask extends AsyncTask<String, Void, Void> {
        ArrayList<PhotoFile> photos;

        @Override
        protected Void doInBackground(String... params) {
            PhotoDAO photoDAO = new PhotoDAO(getActivity());
            photoDAO.open();
            photos = new ArrayList<>();
            photoDAO.getPhotos(photos, mCounter.getSerialNumber(), null, getActivity());
            photoDAO.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            for(PhotoFile tmpTask:photos)
                UtilsPhoto.addPhoto(getActivity(), tmpTask.getFile().getAbsolutePath(), mCounter, false);

            super.onPostExecute(result);
        }

    }

    /**
     * Creates an empty file named after the serial and a 14-digit local timestamp, such as
     * SN1_<timestamp>.jpg, in the app's external pictures folder, and records its path for the
     * camera result.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = mCounter.getSerialNumber() + "_" + timeStamp;
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName+".jpg");
        image.createNewFile();
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the camera only if some activity can take the capture intent and the target file
     * could be created; an IOException leaves photoFile null and nothing is launched. The file is
     * exposed as a FileProvider content URI, and every matching camera package is granted read and
     * write on it so it can write the image there.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.sydatec.ecolink.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                startActivityForResult(takePictureIntent, CAMERA_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * First decodes only the bounds to learn the photo size without allocating pixels, then
     * decodes with a sample size equal to the smaller photo-to-view ratio. Example: a 4000x3000
     * photo in a 400x300 view gives min(10, 10) = 10, and the decoder rounds that down to a power
     * of two, 8. A view not yet laid out is measured unconstrained to get its size.
     */
    private void setPic(ImageView mImageView) {
        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();

        if (targetW == 0 || targetH == 0) {
            mImageView.measure(0,0);
            targetW = mImageView.getMeasuredWidth();
            targetH = mImageView.getMeasuredHeight();
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        mImageView.setImageBitmap(bitmap);

    }

    /**
     * Same decoding, but the target size comes from dp values times screen density, so 100 dp at
     * density 2.0 targets 200 px; a zero result falls back to measuring the view.
     */
    private void setPic(ImageView mImageView, int dpWidth, int dpHeight) {
        // Get the dimensions of the View
        float scale = getResources().getDisplayMetrics().density;
        int targetW = (int)(dpWidth * scale);
        int targetH = (int)(dpHeight * scale);


        if (targetW == 0 || targetH == 0) {
            mImageView.measure(0,0);
            targetW = mImageView.getMeasuredWidth();
            targetH = mImageView.getMeasuredHeight();
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        mImageView.setImageBitmap(bitmap);

    }
    
    /**
     * Maps group index 0..14 to group_pra_1..group_pra_15; every other index, 15 or more or
     * negative, gets group_pra_16.
     */
    private int getRId_GROUPPRA(int i){return (i==0)?R.id.group_pra_1:(i==1)?R.id.group_pra_2:(i==2)?R.id.group_pra_3:(i==3)?R.id.group_pra_4:
        (i==4)?R.id.group_pra_5:(i==5)?R.id.group_pra_6:(i==6)?R.id.group_pra_7:(i==7)?R.id.group_pra_8:
            (i==8)?R.id.group_pra_9:(i==9)?R.id.group_pra_10:(i==10)?R.id.group_pra_11:
        (i==11)?R.id.group_pra_12:(i==12)?R.id.group_pra_13:(i==13)?R.id.group_pra_14:(i==14)?R.id.group_pra_15:R.id.group_pra_16;}
    
    /**
     * Maps child index 0..14 to pra_1..pra_15; every other index, 15 or more or negative, gets
     * pra_16.
     */
    private int getRId_PRA(int i){return (i==0)?R.id.pra_1:(i==1)?R.id.pra_2:(i==2)?R.id.pra_3:(i==3)?R.id.pra_4:
        (i==4)?R.id.pra_5:(i==5)?R.id.pra_6:(i==6)?R.id.pra_7:
            (i==7)?R.id.pra_8:(i==8)?R.id.pra_9:(i==9)?R.id.pra_10:(i==10)?R.id.pra_11:
        (i==11)?R.id.pra_12:(i==12)?R.id.pra_13:(i==13)?R.id.pra_14:(i==14)?R.id.pra_15:R.id.pra_16;}
    //endregion
}
