/*
 * Lists nearby Bluetooth devices whose names match counter or totem patterns, and connects to the
 * one the user picks through the bound BluetoothService. setupViews registers mBluetoothReceiver
 * and wires the click handlers. A scan goes through discoverBluetoothDevices, which handles the
 * location permission, and then startStopDiscovery; each device the receiver reports is added to
 * mBluetoothDevicesFoundAdapter if its name matches. A tap on a list item calls
 * connectToBluetoothDevice, which sends a Messenger message to the service;
 * BluetoothServiceHandler reads the reply and asks for counter info on success. The static
 * BluetoothService.BOUCHON flag and User state decide which devices are listed and which menu
 * items show, and local API broadcasts update the login and upload state.
 */
package com.sydatec.eco_link2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.HelpActivity;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.activities.MapActivity;
import com.sydatec.eco_link2.adapter.BluetoothDeviceAdapter;
import com.sydatec.eco_link2.fragments.maintenance.MaintenanceFragment;
import com.sydatec.eco_link2.lib.communication.Api;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.services.CommunicationService;
import com.sydatec.eco_link2.utilities.BluetoothUtility;
import com.sydatec.eco_link2.utilities.PermissionUtil;
import com.sydatec.eco_link2.utilities.Utils;
import com.sydatec.eco_link2.utilities.UtilsGPS;

import java.util.ArrayList;

public class BluetoothDeviceListFragment extends BaseFragment {
	// Intent request codes
	private static final int LOGIN_DIALOG_REQUEST_CODE = 2;
	/**
	 * Request code for the ACTION_REQUEST_ENABLE prompts; onActivityResult registers the discovery
	 * receivers again when the user accepts.
	 */
	private static final int ENABLE_BLUETOOTH_REQUEST = 1;
	/**
	 * Target request code of AccountInformationDialog; a RESULT_OK under this code opens the
	 * log-out confirmation in onActivityResult.
	 */
	private static final int ACCOUNT_INFORMATION_REQUEST_CODE = 3;
	/**
	 * The upload_* views show how many files still wait for upload; update_upload_information
	 * fills them on resume and after each ACTION_API_FILE_SENT broadcast.
	 */
	private LinearLayout upload_main;
	private ImageView upload_img;
	private TextView upload_information;
	private TextView upload_text;
	private RelativeLayout preferences;
	private RelativeLayout help;
	private TextView mBrowseDeviceText;
	private ImageView mImageButton;
	/**
	 * The spinner and mImageButton take turns being visible: startStopDiscovery shows the spinner
	 * when a scan starts, and ACTION_DISCOVERY_FINISHED or a cancel brings the icon back.
	 */
	private ProgressBar mProgressSearching;

	/**
	 * Taken when the field is initialised, so it already exists when setupViews runs; it starts
	 * and cancels discovery, and onDestroy cancels through it.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothUtility.getAdapter();
	protected static final String TAG = "BTFragment";

	/**
	 * Set only in onCreateOptionsMenu; refreshUserRights, the demo menu cases and the browse icon
	 * click all dereference it, so they depend on the menu having been created first.
	 */
	private Menu mOptionsMenu;

	/**
	 * Holds the devices accepted during the current scan; it is cleared when a scan starts, when
	 * demo mode is toggled and on log-out.
	 */
	private BluetoothDeviceAdapter mBluetoothDevicesFoundAdapter;

	private ListView mDevicesList;

    /**
     * Stores the number under "argsInstance" in the arguments bundle; no code in this class reads
     * it back.
     */
    public static BluetoothDeviceListFragment newInstance(int instance) {
    	Bundle bundle = new Bundle();
    	bundle.putInt("argsInstance", instance);
    	BluetoothDeviceListFragment fragment = new BluetoothDeviceListFragment();
    	fragment.setArguments(bundle);
        return fragment;
    }

    /**
	 * initialize views
	 */
	@Override
	protected void setupViews(View view) {
		// Without this call onCreateOptionsMenu is never called, and mOptionsMenu stays null.
		setHasOptionsMenu(true);
		// Registers mBluetoothReceiver before the views are looked up. The receiver's callbacks
		// use mImageButton and the list, which are assigned later in this method.
		getBluetoothDevices();

		// get bluetooth components
		mBrowseDeviceText = (TextView) view.findViewById(R.id.txt_browse_device);
		mImageButton = (ImageView) view.findViewById(R.id.ic_browse_devices);
        mProgressSearching = (ProgressBar) view.findViewById(R.id.browseDevicesProgressBar);
        mImageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.eco_green), android.graphics.PorterDuff.Mode.SRC_ATOP);

		upload_information=(TextView)view.findViewById(R.id.upload_information);
		upload_main=(LinearLayout)view.findViewById(R.id.upload_main);
		upload_img=(ImageView)view.findViewById(R.id.upload_img);
		upload_text=(TextView)view.findViewById(R.id.upload_text);
        preferences=(RelativeLayout)view.findViewById(R.id.preferences);
        help=(RelativeLayout)view.findViewById(R.id.help);

		((MainActivity)getActivity()).mtitle_action_bar.setText(R.string.app_name);

		// Replaces the title set on the previous line with the app name plus the package version
		// name; if the lookup throws, the plain name set above stays.
		try {
			((MainActivity)getActivity()).mtitle_action_bar.setText(getResources().getString(R.string.app_name)+" "+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (Exception e) {
		}

		upload_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).PushFragment(UploadFragment.newInstance(0));
			}
		});

		preferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).PushFragment(PreferencesFragment.newInstance(0));
			}
		});

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                getActivity().startActivity(intent);
            }
        });

		// add bluetooth functionality
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When Bluetooth is off, the system enable prompt is shown instead of scanning.
				// Once the adapter reaches STATE_ON, the ACTION_STATE_CHANGED registration made by
				// getBluetoothDevices starts discovery.
				if(!BluetoothUtility.isBluetoothEnabled()){
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, ENABLE_BLUETOOTH_REQUEST);
                } else {
                    // A search started from this icon always leaves BluetoothService.BOUCHON off.
                    // The menu is switched to offer enabling it again, to a user with demo rights.
                    BluetoothService.BOUCHON = false;
                    mOptionsMenu.findItem(R.id.disable_demo).setVisible(false);
                    mOptionsMenu.findItem(R.id.active_demo).setVisible(User.rights(User.RIGHT_DEMO_MODE));
                    discoverBluetoothDevices();
                }
			}
		});

        // The spinner is only visible during a scan, so tapping it goes through startStopDiscovery
        // and cancels the running discovery; unlike the icon, it leaves BluetoothService.BOUCHON
        // and the menu unchanged.
        mProgressSearching.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!BluetoothUtility.isBluetoothEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, ENABLE_BLUETOOTH_REQUEST);
                } else {
                    discoverBluetoothDevices();
                }
            }
        });

		// The list starts empty and is filled only by mBluetoothReceiver, which adds only devices
		// that are not already present.
		mBluetoothDevicesFoundAdapter = new BluetoothDeviceAdapter(getActivity(), new ArrayList<BluetoothDevice>());
		mDevicesList = (ListView) view.findViewById(R.id.devices_list);
		mDevicesList.setAdapter(mBluetoothDevicesFoundAdapter);
		// The list height is recomputed from its rows here and again after every change to the
		// adapter's contents.
		Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
		mDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Discovery is cancelled before connecting, and the icon is set to the refresh
                // image so a new scan can be started later.
                mBluetoothAdapter.cancelDiscovery();
                mImageButton.setImageResource(R.drawable.ic_refresh_48dp);
                ((MainActivity)getActivity()).startBluetoothService();
				// With BluetoothService.BOUCHON set, no real device is passed: the row position
				// goes to the service as the device number.
				if (BluetoothService.BOUCHON){
					connectToBluetoothDevice(null, position);
                } else {
                    final BluetoothDevice bluetoohDevice = (BluetoothDevice) mBluetoothDevicesFoundAdapter.getItem(position);
                    // A device whose name starts with "DGP" is not connected here; the dialog's
                    // positive button hands it to the other app through launchEcoLinkEvo.
                    if (bluetoothDeviceIsEvo(bluetoohDevice)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(true);
                        builder.setTitle(R.string.alert_incompatible_device_title);
                        builder.setMessage(R.string.alert_incompatible_device_message);
                        builder.setPositiveButton(R.string.button_continue_with_evo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchEcoLinkEvo(bluetoohDevice);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.create().show();
                    } else {
                        // The device number 0 is put into the message only when
                        // BluetoothService.BOUCHON is set, so it is ignored on this path.
                        connectToBluetoothDevice(bluetoohDevice, 0);
                    }
                }
            }
		});
	}

    /**
     * Intent extra keys for handing a device between the two apps: the V1 key is set when
     * launching the other app, and the EVO key is read back in onBluetoothServiceBinded.
     */
    public static final String EXTRA_DEVICE_FROM_ECO_LINK_V1 = "com.sydatec.ecolink.EXTRA_DEVICE_FROM_ECO_LINK_V1";
    public static final String EXTRA_DEVICE_FROM_ECO_LINK_EVO = "com.sydatec.ecolink.EXTRA_DEVICE_FROM_ECO_LINK_EVO";

    private static final String ECO_LINK_EVO_PACKAGE = "com.sydatec.ecolink.ble";

    /**
     * If the package has a launch intent, that app is opened with the device attached. Otherwise
     * the user is asked whether to open its store page.
     */
    private void launchEcoLinkEvo(BluetoothDevice device) {
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(ECO_LINK_EVO_PACKAGE);

        if (launchIntent != null) {
            launchIntent.putExtra(EXTRA_DEVICE_FROM_ECO_LINK_V1, device);
            // NEW_TASK with SINGLE_TOP starts the other app in its own task and reuses its
            // activity if it is already on top.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        } else {
            //Asking user to install the app
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.alert_no_evo_installed_title);
            builder.setMessage(R.string.alert_no_evo_installed_message);
            builder.setPositiveButton(R.string.button_install_evo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme opens the package's details page in the store app;
                    // startActivity throws if no activity handles that URI.
                    i.setData(Uri.parse("market://details?id=" + ECO_LINK_EVO_PACKAGE));
                    startActivity(i);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated, every optional item is hidden, and refreshUserRights then shows
		// only the items the current user may use.
		inflater.inflate(R.menu.account_menu, menu);
		mOptionsMenu = menu;
		//Options menus
		mOptionsMenu.findItem(R.id.active_demo).setVisible(false);
		mOptionsMenu.findItem(R.id.menu_new_form).setVisible(false);
		mOptionsMenu.findItem(R.id.disable_demo).setVisible(false);
		mOptionsMenu.findItem(R.id.account_form).setVisible(false);
		mOptionsMenu.findItem(R.id.new_maintenance).setVisible(false);
		mOptionsMenu.findItem(R.id.counter_map).setVisible(false);
		refreshUserRights();
		// add the user to the api
		if(Api.api_ecolink.getToken()==null) {
			// Credentials are used only when a user exists, the username is non-null and
			// non-empty, and the password is non-null; in every other case the login dialog is
			// shown.
			if ( (User.currentUser!=null) && (User.currentUser.getUsername() != null) && (User.currentUser.getUsername().length() > 0) && (User.currentUser.getPass() != null) ) {
				Intent intent = new Intent(getActivity(), CommunicationService.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", User.currentUser.getId());
				bundle.putString("username", User.currentUser.getUsername());
				bundle.putString("password", User.currentUser.getPass());
				intent.putExtras(bundle);
				intent.setAction("MESSAGE_API_AUTHENTICATION");
				getActivity().startService(intent);
			} else {
				//Demande à l'utilisateur ses indentifiants si pas encore de token pour l'api Eco-Visio
				showLoginDialog();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.account_form:
				showLoginDialog();
				break;
			// Switching demo mode on or off clears the list, so devices found in one mode are not
			// shown in the other.
			case R.id.active_demo:
				BluetoothService.BOUCHON = true;
				mOptionsMenu.findItem(R.id.disable_demo).setVisible(true);
				mOptionsMenu.findItem(R.id.active_demo).setVisible(false);
				if (mBluetoothDevicesFoundAdapter != null) {
                    mBluetoothDevicesFoundAdapter.clear();
                    mBluetoothDevicesFoundAdapter.notifyDataSetChanged();
                    Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
                }
				break;
			case R.id.disable_demo:
				BluetoothService.BOUCHON = false;
				mOptionsMenu.findItem(R.id.disable_demo).setVisible(false);
				mOptionsMenu.findItem(R.id.active_demo).setVisible(true);
				if (mBluetoothDevicesFoundAdapter != null) {
                    mBluetoothDevicesFoundAdapter.clear();
                    mBluetoothDevicesFoundAdapter.notifyDataSetChanged();
                    Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
                }
				break;
			case R.id.new_maintenance:
				((MainActivity)getActivity()).PushFragment(MaintenanceFragment.newInstance(0));
				break;
			case R.id.counter_map:
				Intent intent = new Intent(getActivity(), MapActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.account_info:
				showAccountInformationDialog();
				break;
		}

		// Every item falls through to the superclass, and its return value is returned whether or
		// not a case above handled the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onBluetoothServiceBinded() {
		// After binding, a device handed over through the launching Intent's EVO extra is
		// connected, but only when a user is logged in.
		super.onBluetoothServiceBinded();

        if (User.currentUser != null) {
            // EcoLink Evo Intent handling
            final Intent intent = getActivity().getIntent();
            if (intent.hasExtra(EXTRA_DEVICE_FROM_ECO_LINK_EVO)) {
                ((MainActivity)getActivity()).startBluetoothService();
                BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE_FROM_ECO_LINK_EVO);
                connectToBluetoothDevice(device, 0);
                // Removing the extra means a later re-binding with the same Intent does not
                // connect again.
                intent.removeExtra(EXTRA_DEVICE_FROM_ECO_LINK_EVO);
            }
        }
    }

	/**
	 * show dialog for login
	 */
	private void showLoginDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		LoginDialog loginDialog = new LoginDialog();
		loginDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		// The dialog's result comes back to onActivityResult with LOGIN_DIALOG_REQUEST_CODE, which
		// has no case of its own and goes to the default branch.
		loginDialog.setTargetFragment(this, LOGIN_DIALOG_REQUEST_CODE);
		loginDialog.show(fm, "loginDialog");
	}

	/**
     * Show account information view.
     */
	private void showAccountInformationDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AccountInformationDialog dlg = new AccountInformationDialog();
		dlg.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		dlg.setTargetFragment(this, ACCOUNT_INFORMATION_REQUEST_CODE);
		dlg.show(fm, "informationdialog");
	}

	/**
	 * send request to browse for available bluetooth device.
	 */
	private void discoverBluetoothDevices() {
        // On API 29 and above, without fine location the permission is requested and the scan is
        // deferred to onRequestPermissionsResult. On API 21 to 28, PermissionUtil may request it,
        // and the method then goes on to startStopDiscovery. Below 21 there is no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, UtilsGPS.REQUEST_CODE_LOCATION);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PermissionUtil.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtil.PermissionAskListener() {
                @Override
                public void onPermissionAsk() {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, UtilsGPS.REQUEST_CODE_LOCATION);
                }
                @Override
                public void onPermissionPreviouslyDenied() {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, UtilsGPS.REQUEST_CODE_LOCATION);
                }
                @Override
                public void onPermissionDisabled() {
                }
                @Override
                public void onPermissionGranted() {
                    // Even in the granted callback, the permission is checked once more and
                    // requested again if it is missing.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, UtilsGPS.REQUEST_CODE_LOCATION);
                    }
                }
            });
        }

		startStopDiscovery();
	}

	/** 
	 * result of trying to connect to bluetooth device.
	 */
	protected final Messenger mMessenger = new Messenger(new BluetoothDeviceListFragment.BluetoothServiceHandler());

	public void connectToBluetoothDevice(BluetoothDevice bluetoohDevice, int deviceNum) {
		// The cancelable progress dialog stays until the handler receives a reply or the send
		// fails. Cancelling it sends a local ACTION_DISCONNECT broadcast.
		mProgressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.connecting), true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.sydatec.ecolink.ACTION_DISCONNECT"));
			}
		});

		// Without a bound service, no connect message is sent.
		if(!mBoundedToBluetoothService) return;

		try {
			// Message code 1 carries the device under the EXTRAS_BLUETOOTH_DEVICE key, which is
			// null in BOUCHON mode. In that mode the device number is added as well, and the
			// service replies with code 2 or 3.
			Message msg = Message.obtain(null, 1);
			msg.replyTo = mMessenger;
			Bundle extras = new Bundle();

			extras.putParcelable("com.sydatec.ecolink.EXTRAS_BLUETOOTH_DEVICE", bluetoohDevice);
			if (BluetoothService.BOUCHON) {
				extras.putInt("com.sydatec.ecolink.EXTRAS_BLUETOOTH_DEVICE_ID_BOUCHON", deviceNum);
			}
			msg.setData(extras);
			mBluetoothService.send(msg);
		} catch (RemoteException e) {
			// The send failed, so no reply will arrive; the dialog is dismissed here instead.
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ENABLE_BLUETOOTH_REQUEST:
				if(resultCode == Activity.RESULT_OK) {
					// The adapter is on now, so this call takes the branch of getBluetoothDevices
					// that registers the discovery filters.
					getBluetoothDevices();
				}
				break;
			case ACCOUNT_INFORMATION_REQUEST_CODE:
				if(resultCode==Activity.RESULT_OK) {
					// The confirmation acts only on the positive button. It drops the API token
					// and the current user, turns BOUCHON off, empties the list, saves the
					// now-null user and refreshes the menu.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if ( which == DialogInterface.BUTTON_POSITIVE ) {
								Api.api_ecolink.setToken(null);
								User.currentUser = null;
								BluetoothService.BOUCHON=false;
								if (mBluetoothDevicesFoundAdapter!= null) {
									mBluetoothDevicesFoundAdapter.clear();
									mBluetoothDevicesFoundAdapter.notifyDataSetChanged();
									Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
								}
								User.saveCurrent_User(getActivity());
								refreshUserRights();
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// Both buttons share the listener; the negative button reaches it with a
					// different 'which' value and does nothing.
					builder.setMessage(R.string.msg_disconnect_Eco_Visio).setPositiveButton(R.string.oui, dialogClickListener).setNegativeButton(R.string.non, dialogClickListener).show();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
    public void onResume() {
		// The upload counter is refreshed on every resume, before the superclass runs.
		update_upload_information();
		super.onResume();
	}

	private void update_upload_information(){
		// Zero pending files gives a green border and the all-sent text with the count hidden; for
		// example, 3 gives an orange text, a red border and a visible "3".
		int nbr_of_file_to_upload = Utils.refreshFileToUpload((MainActivity)getActivity(),null);
		if (nbr_of_file_to_upload == 0){
			upload_information.setText(R.string.all_data_transmit);
			upload_img.setImageResource(R.drawable.ic_check_circle);
			upload_text.setVisibility(View.GONE);
			upload_information.setTextColor(ContextCompat.getColor(getActivity(),R.color.eco_green));
			// setBackground exists only from API 16, so older versions use the deprecated
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) upload_main.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.layout_border_green));
			else upload_main.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.layout_border_green));
		}
		else {
			upload_information.setText(R.string.data_must_be_sent);
			upload_img.setImageResource(R.drawable.ic_red_circle);
			upload_text.setText(nbr_of_file_to_upload+"");
			upload_text.setVisibility(View.VISIBLE);
			upload_information.setTextColor(ContextCompat.getColor(getActivity(),R.color.eco_orange));
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) upload_main.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.layout_border_red));
			else upload_main.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.layout_border_red));
		}
	}

	/**
	 * Handles the service's reply to connectToBluetoothDevice. Code 2 dismisses the dialog and
	 * sends message 4 through getCounterInfo, code 3 dismisses it and shows a toast, and any other
	 * code goes to the base handler.
	 */
	protected class BluetoothServiceHandler extends BaseFragment.BluetoothServiceHandler {
		protected BluetoothServiceHandler() {
			super();
		};

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: // connection success
					mProgressDialog.dismiss();
					getCounterInfo();
					break;
				case 3: // connection failure
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Only the name is checked: a null name gives false, and "DGP" followed by anything gives
	 * true.
	 */
	private boolean bluetoothDeviceIsEvo(BluetoothDevice device) {
        String name = device.getName();

        if (name != null) {
            return name.startsWith("DGP");
        } else {
            return false;
        }
    }

	/**
	 * A name passes when it is exactly 11 characters and starts with one of the listed prefixes,
	 * or starts with "ecoblue" in any case at any length, or passes bluetoothDeviceIsEvo. For
	 * example, "T15" plus 8 characters passes, while a 10-character "T15..." name passes only
	 * through the other checks.
	 */
	private boolean bluetoothDeviceIsACounter(BluetoothDevice device) {

		// Check if the name is filled
		String name = device.getName();
		if(name == null) {
			return false;
		}

		// Check name
		if(name.length() == 11 && // Name length should be 11 characters
				(name.startsWith("X") // Name should start with one of this letter
				|| name.startsWith("Y")
				|| name.startsWith("T15")
				|| name.startsWith("T60")
				|| name.startsWith("P15")
				|| name.startsWith("P60")
				|| name.startsWith("U15")
                || name.startsWith("U60")
                || name.startsWith("M")
                || name.startsWith("Q15")
                || name.startsWith("Q60")
                || name.startsWith("PIL"))) {
			return true;
		}

		if(name.toLowerCase().startsWith("ecoblue")) {
			return true;
		}

        if (bluetoothDeviceIsEvo(device)) {
            return true;
        }

		return false;
	}

	/**
	 * Because && binds tighter than ||, a name matches either at more than 11 characters starting
	 * with "ETOT", or at exactly 11 starting with "ED", both compared in upper case. For example,
	 * "ed123456789" matches, with 11 characters.
	 */
	private boolean bluetoothDeviceIsATotem(BluetoothDevice device) {

		// Get name
		String name = device.getName();
		if(name == null) {
			return false;
		}

		// Check name
		if(name.length() > 11 && name.toUpperCase().startsWith("ETOT")
				|| name.length() == 11 && name.toUpperCase().startsWith("ED"))  {
			// A matching name is listed only if the user has User.rights(User.RIGHT_VIEW_ALL_TOTEM) or User.rightsTotem
			// accepts this name.
			if (User.rights(User.RIGHT_VIEW_ALL_TOTEM)) return true;
			if(User.rightsTotem(name)) return true;
		}

		return false;
	}

    /**
	 * Get all bluetooth devices available
	 */
	public void getBluetoothDevices() {

		//Check Bluetooth support
		if (!BluetoothUtility.isBluetoothFeatureSupported()) {
			Toast.makeText(getActivity(), R.string.bluetooth_support, Toast.LENGTH_SHORT).show();

		} else if (! BluetoothUtility.isBluetoothEnabled()) {
			//Bluetooth not created , create an intent for that
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			getActivity().registerReceiver(mBluetoothReceiver, filter);

		} else {
				// Register the BroadcastReceiver for ACTION_FOUND
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				getActivity().registerReceiver(mBluetoothReceiver, filter);

				// Register the BroadcastReceiver for finished discovery process
				filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				getActivity().registerReceiver(mBluetoothReceiver, filter);

				// Register the BroadcastReceiver for name changed in device
				filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
				getActivity().registerReceiver(mBluetoothReceiver, filter);

				filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				getActivity().registerReceiver(mBluetoothReceiver, filter);
		}
	}


	/**
	 * At STATE_ON the discovery filters are registered and a scan is started. At STATE_OFF every
	 * registration is dropped and only state changes are registered again, so a later STATE_ON is
	 * still seen.
	 */
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_ON:
					// Register the BroadcastReceiver for ACTION_FOUND
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					getActivity().registerReceiver(mBluetoothReceiver, filter);

					// Register the BroadcastReceiver for finished discovery process
					filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					getActivity().registerReceiver(mBluetoothReceiver, filter);

					// Register the BroadcastReceiver for name changed in device
					filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
					getActivity().registerReceiver(mBluetoothReceiver, filter);

					filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
					getActivity().registerReceiver(mBluetoothReceiver, filter);

					discoverBluetoothDevices();
						break;
					case BluetoothAdapter.STATE_OFF:
						getActivity().unregisterReceiver(mBluetoothReceiver);
						IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
						getActivity().registerReceiver(mBluetoothReceiver, filter1);
						break;
				}
			}

			// ACTION_NAME_CHANGED is checked too, because a device reported with a null name is
			// rejected by both name checks and can only be accepted once its name arrives.
			if ((BluetoothDevice.ACTION_FOUND.equals(action)) // When discovery finds a device
			|| (BluetoothDevice.ACTION_NAME_CHANGED.equals(action))) // When the name of the device changed
			{
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					if (bluetoothDeviceIsACounter(device)) {
						// The contains check keeps a device from being added twice when it is
						// reported by both actions or more than once.
						if (! mBluetoothDevicesFoundAdapter.contains(device)) {
							mBluetoothDevicesFoundAdapter.add(device);
							mBluetoothDevicesFoundAdapter.notifyDataSetChanged();
							Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
						}
					} else if (bluetoothDeviceIsATotem(device)) {
						if (! mBluetoothDevicesFoundAdapter.contains(device)) {
							mBluetoothDevicesFoundAdapter.add(device);
							mBluetoothDevicesFoundAdapter.notifyDataSetChanged();
							Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
						}
					}
			}
			// bluetooth finish search for new devices
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mImageButton.setImageResource(R.drawable.ic_refresh_48dp);
                mImageButton.setVisibility(View.VISIBLE);
                mProgressSearching.setVisibility(View.INVISIBLE);

				if( mBluetoothDevicesFoundAdapter.getCount() == 0) { // no devices
                    mBrowseDeviceText.setText(getActivity().getResources().getString(R.string.no_device_found));
                } else if (mBluetoothDevicesFoundAdapter.getCount() == 1) { // one device found
                    mBrowseDeviceText.setText(getActivity().getResources().getString(R.string.connect_to_counter));
                } else if (mBluetoothDevicesFoundAdapter.getCount() > 1) {
                    mBrowseDeviceText.setText(getActivity().getResources().getString(R.string.connect_to_counter));
                }
            }
		}
	};

	/**
	 * Sends message code 4 to the bound service with the same replyTo. Replies other than 2 and 3
	 * go to the base handler.
	 */
	public void getCounterInfo() {
		if(!mBoundedToBluetoothService) return;

		try {
			Message msg = Message.obtain(null, 4);
			msg.replyTo = mMessenger;
			mBluetoothService.send(msg);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void registerReceiver() {
		// All three API result actions go to the one receiver, which tells them apart by the
		// action string.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_SUCESS"));
		lbm.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE"));
		lbm.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_FILE_SENT"));
	}

	@Override
	protected void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComAPIBroadcastReceiver);
	}

	/**
	 * Handles results of the API login started in onCreateOptionsMenu, and upload completions.
	 */
	protected BroadcastReceiver mComAPIBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_SUCESS")) {
				if(User.currentUser != null) {
					// "2" logs the user out, shows the update-required message, saves the now-null
					// user, refreshes the menu and returns. "1" only shows the update-available
					// message before the user is saved.
					if(User.newVersion.equals("2")) {
						User.currentUser = null;
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setTitle(null);
						alertDialog.setMessage(getResources().getString(R.string.new_version_necessary));
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
						User.saveCurrent_User(getActivity());
						refreshUserRights();
						return;
					} else if(User.newVersion.equals("1")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(null);
                        alertDialog.setMessage(getResources().getString(R.string.new_version_available));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
					User.saveCurrent_User(getActivity());
				}
				refreshUserRights();
			}

			// An unauthorized reply always clears and saves the user first; the same newVersion
			// messages are shown afterwards.
			if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE")) {
				User.currentUser = null;
				refreshUserRights();
				User.saveCurrent_User(getActivity());

                if(User.newVersion.equals("2")) {
                    User.currentUser = null;
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(null);
                    alertDialog.setMessage(getResources().getString(R.string.new_version_necessary));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    User.saveCurrent_User(getActivity());
                    refreshUserRights();
                    return;
                } else if(User.newVersion.equals("1")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(null);
                    alertDialog.setMessage(getResources().getString(R.string.new_version_available));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
			}

			// A file was uploaded, so the pending count shown on screen is recomputed.
			if (action.equals("com.sydatec.ecolink.ACTION_API_FILE_SENT")) {
				update_upload_information();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Stops any running scan before the receivers go away.
		mBluetoothAdapter.cancelDiscovery();

		// unregisterReceiver throws if the receiver was never registered; here that exception is
		// only logged.
		try {
			getActivity().unregisterReceiver(mBluetoothReceiver);
		} catch (Exception e) {
			Log.d(TAG, "exception unregister boradcoast receiver");
		}

		super.onDestroy();
	}

	/**
	 * enable and disable menu items depending on user rights.
	 */
	public void refreshUserRights() {
		if (User.currentUser == null) { // user not logged in
			// add user
			mOptionsMenu.findItem(R.id.account_form).setVisible(true);
			// demo mode
			mOptionsMenu.findItem(R.id.active_demo).setVisible(false);
			mOptionsMenu.findItem(R.id.disable_demo).setVisible(false);
			// add new form
			mOptionsMenu.findItem(R.id.menu_new_form).setVisible(false);
			mOptionsMenu.findItem(R.id.new_maintenance).setVisible(false);
			mOptionsMenu.findItem(R.id.counter_map).setVisible(false);

		} else { // user logged in
			// manage account
			mOptionsMenu.findItem(R.id.account_form).setVisible(false);
			// demo mode
			mOptionsMenu.findItem(R.id.active_demo).setVisible(User.rights(User.RIGHT_DEMO_MODE) & !BluetoothService.BOUCHON);
			mOptionsMenu.findItem(R.id.disable_demo).setVisible(User.rights(User.RIGHT_DEMO_MODE) & BluetoothService.BOUCHON);
			// add new form
			mOptionsMenu.findItem(R.id.menu_new_form).setVisible(true);
			// add maintenance
			mOptionsMenu.findItem(R.id.new_maintenance).setVisible(User.rights(User.RIGHT_INSTALLER_MODE));
			mOptionsMenu.findItem(R.id.counter_map).setVisible(User.rights(User.RIGHT_SITES_MAPS));
		}
	}

    /**
     * Only the location request code is handled: if the first result is granted, the deferred scan
     * starts. Every other code is ignored, and the superclass is not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case UtilsGPS.REQUEST_CODE_LOCATION: { // ACCESS_FINE_LOCATION.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startStopDiscovery();
                }
                return;
            }
        }
    }

    @Override
    protected int getLayoutResId() {
		return R.layout.fragment_00_bluetooth;
    }

	/**
	 * Works as a toggle: a running discovery is cancelled, and otherwise the list is cleared and a
	 * new discovery is started.
	 */
	private void startStopDiscovery() {

        // When a discovery is cancelled, the icon comes back here at once, without waiting for
        // ACTION_DISCOVERY_FINISHED.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
            if (mImageButton != null) {
                mImageButton.setVisibility(View.VISIBLE);
                mProgressSearching.setVisibility(View.INVISIBLE);
            }
        } else {
            // delete old list
            if (mBluetoothDevicesFoundAdapter != null) {
                mBluetoothDevicesFoundAdapter.clear();
                mBluetoothDevicesFoundAdapter.notifyDataSetChanged();
                Utils.setListViewHeightBasedOnChildren(mDevicesList, null);
            }

            // Only on API 29 is a failed startDiscovery traced to disabled location: the user is
            // sent to location settings. On any failed start the method returns before the spinner
            // is shown, so the refresh icon stays visible for a retry.
            boolean started = mBluetoothAdapter.startDiscovery();
            if(! started && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    final LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
                    // The dialog appears only when the GPS provider is off. If it is on and the
                    // start still failed, the check below returns without any message.
                    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.gps_activation)
                                .setCancelable(false)
                                .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                        startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                                .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
            }
            if (! started)
                return;
            if (mImageButton != null) {
                mImageButton.setVisibility(View.INVISIBLE);
                mProgressSearching.setVisibility(View.VISIBLE);
            }
            // Shows the browsing text while the scan runs; ACTION_DISCOVERY_FINISHED replaces it
            // with a result message.
            if (mBrowseDeviceText != null) {
                mBrowseDeviceText.setText(getActivity().getResources().getString(R.string.device_browse));
            }
        }

    }
}
