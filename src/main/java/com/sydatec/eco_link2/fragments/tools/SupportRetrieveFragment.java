/*
 * Offers two buttons that each ask the bound Bluetooth service for a counter data retrieval. Each
 * request carries its own code and names this fragment's messenger as the reply target. Progress
 * comes back two ways. Local broadcasts drive a horizontal progress dialog: begin sets its
 * maximum, progressed moves it and done dismisses it. Service replies to the messenger dismiss the
 * dialog, show a result toast and, on success or no data, refresh the upload file list for the
 * current counter's serial number. The receiver only configures and shows the dialog the last
 * request built, so a retrieval has to be started first.
 */
package com.sydatec.eco_link2.fragments.tools;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

public class SupportRetrieveFragment extends BaseFragment {

    /**
     * Looked up in setupViews and given listeners in onActivityCreated, so setupViews has to have
     * run before the activity-created callback.
     */
    private Button mRetrieveAll, mRetrieveRaw;

    /*
     ********************************************************************************
     *                    Instance variables, constants, & types                    *
     ********************************************************************************
     */
    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Branches on the action string; the five actions tested here are exactly the ones
            // added to the filter in registerReceiver.
            if (action == "com.sydatec.ecolink.ACTION_COUNTER_CHANGED") {
                // Nothing to do when the counter changes
            } else if (action == "com.sydatec.ecolink.ACTION_MEASUREMENT_BEGIN") {
                // Falls back to 0 when the extra is missing, giving an empty bar; with 12
                // practices the bar runs from 0 to 12 as progressed broadcasts arrive.
                int nbPractices = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_NB_PRACTICES", 0);
                mProgressDialog.setMax(nbPractices);
                // The horizontal style is set before show() because ProgressDialog fixes its
                // layout when it is first shown.
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.show();
            } else if (action == "com.sydatec.ecolink.ACTION_MEASUREMENT_PROGRESSED") {
                int currentPractice = intent.getIntExtra("com.sydatec.ecolink.EXTRAS_CURRENT_PRACTICE", 0);
                // Sets an absolute position, not an increment, so a repeated or out-of-order
                // broadcast just moves the bar to that practice.
                mProgressDialog.setProgress(currentPractice);
            } else if (action == "com.sydatec.ecolink.ACTION_MEASUREMENT_DONE") {
                mProgressDialog.dismiss();

            } else if (action == "com.sydatec.ecolink.ACTION_END_RETRIEVE") {
                Toast.makeText(getActivity(), R.string.relever_success, Toast.LENGTH_LONG).show();
            }
        }
    };

    // Messenger for communicating with the service.
    protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());

    /**
     * Handle messages received from the Bluetooth service.
     */
    protected class BluetoothServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The what values arrive as the service's replies to requests sent with replyTo set to
            // mMessenger.
            switch (msg.what) {
                case 18: // record data succeeded
                    mProgressDialog.dismiss();
                    // The cast means the host must be MainActivity, and the serial number comes
                    // from the service singleton's current counter.
                    Utils.refreshFileToUpload((MainActivity) getActivity(), BluetoothService.getInstance().getCounter().getSerialNumber());
                    Toast.makeText(getActivity(), R.string.relever_success, Toast.LENGTH_SHORT).show();
                    break;
                case 19: // record data failed
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.relever_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 20: // no measurement
                    Toast.makeText(getActivity(), R.string.retrieve_nodata, Toast.LENGTH_SHORT).show();
                    // Refreshes the upload list as the success case does, but leaves the dialog as
                    // it is.
                    Utils.refreshFileToUpload((MainActivity) getActivity(), BluetoothService.getInstance().getCounter().getSerialNumber());
                    break;
                case 25: // reset counts succeeded
                    Toast.makeText(getActivity(), R.string.reset_counts_success, Toast.LENGTH_SHORT).show();
                    break;
                case 26: // reset counts failed
                    Toast.makeText(getActivity(), R.string.reset_counts_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // Codes this handler does not know fall through to the base Handler, which
                    // ignores them.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * This fragment is the fragment support retrieve choise one in the tools fragment
     *
     * @param argsInstance an instance identified to this fragment.
     * @return a new support retrieve fragment instance
     */
    public static SupportRetrieveFragment newInstance(int argsInstance) {
        Bundle args = new Bundle();
        // Stored in the arguments bundle so the value is still there when the framework recreates
        // the fragment.
        args.putInt("argsInstance", argsInstance);
        SupportRetrieveFragment fragment = new SupportRetrieveFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        mRetrieveAll = (Button) view.findViewById(R.id.retrieve_all);
        mRetrieveRaw = (Button) view.findViewById(R.id.retrieve_dmp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRetrieveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveAll();
            }
        });

        mRetrieveRaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveRaw();
            }
        });

    }

    @Override
    protected void onBluetoothServiceBinded() {
        super.onBluetoothServiceBinded();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_04_tools_support;
    }

    public void retrieveRaw() {
        // Check that we're actually connected before trying anything
        if (!mBoundedToBluetoothService) {
            // Returns silently when not bound: no dialog is built and no request is sent.
            return;
        }
        // Replaces any earlier dialog reference on every tap; the dialog is not shown here but
        // when the begin broadcast arrives.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.record_data_button));
        // Determinate, so the setMax and setProgress calls from the broadcasts show on the bar.
        mProgressDialog.setIndeterminate(false);
        // Not cancelable, so only the done broadcast or a 18/19 reply can close it while progress
        // is still reported.
        mProgressDialog.setCancelable(false);

        try {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, 37);
            // Without replyTo the service could not answer, and BluetoothServiceHandler would
            // never get the result codes.
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (final RemoteException e) {
            // On failure the dialog has been built but never shown, and no reply will come.
            e.printStackTrace();
        }
    }

    public void retrieveAll() {
        // Check that we're actually connected before trying anything
        if (!mBoundedToBluetoothService) {
            return;
        }
        // Same sequence as retrieveRaw; the request code sent below is the only difference.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.record_data_button));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);

        try {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, 36);
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Register receiver that handle bluetooth actions.
     */
    @Override
    protected void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sydatec.ecolink.ACTION_COUNTER_CHANGED");
        intentFilter.addAction("com.sydatec.ecolink.ACTION_MEASUREMENT_BEGIN");
        intentFilter.addAction("com.sydatec.ecolink.ACTION_MEASUREMENT_PROGRESSED");
        intentFilter.addAction("com.sydatec.ecolink.ACTION_MEASUREMENT_DONE");
        intentFilter.addAction("com.sydatec.ecolink.ACTION_END_RETRIEVE");
        // LocalBroadcastManager only delivers broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
    }

    /**
     * Unregister receiver that handle bluetooth actions.
     */
    @Override
    protected void unregisterReceiver() {
        // Must receive the same receiver instance that was registered for the unregistration to
        // match.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
    }
}
