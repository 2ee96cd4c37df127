package com.sydatec.eco_link2.fragments.tools;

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
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the phone time beside the counter clock and lets the user push a synchronisation. The
 * counter time is redrawn on each ACTION_COUNTER_CHANGED broadcast.
 */
public class SynchronizationClockFragment extends BaseFragment {

    private TextView mSmartPhoneTime, mCounterTime;
    private Button mSynchroCounterTimeButton;

    /*
     ********************************************************************************
     *                    Instance variables, constants, & types                    *
     ********************************************************************************
     */
    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == "com.sydatec.ecolink.ACTION_COUNTER_CHANGED") {
                // The broadcast can arrive after the fragment is detached. getActivity() is then
                // null and the string lookup below would throw.
                if (getActivity() == null) {
                    return;
                }
                SimpleDateFormat sdfa = new SimpleDateFormat(getActivity().getString(R.string.time_format), Locale.getDefault());
                SimpleDateFormat sdfb = new SimpleDateFormat("Z");
                Counter counter = BluetoothService.getInstance().getCounter();
                // With no counter held by the service, the displayed time is left as it was.
                if (counter == null) {
                    return;
                }
                Date date = counter.getCurrentDate();
                // A null date also keeps the previous text.
                if (date != null) {
                    // Citix counters also get the numeric zone offset from pattern "Z", taken from
                    // the phone's default time zone, e.g. "  (+0100)".
                    if (counter.isCitix()) {
                        mCounterTime.setText(Utils.timeChart.format(date) + "  (" + sdfb.format(date) + ")");
                    } else {
                        mCounterTime.setText(Utils.timeChartMedium.format(date));
                    }
                }
            }
        }
    };

    /**
     * Handle messages received from the Bluetooth service.
     */
    protected class BluetoothServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A reply can arrive after the user left and the fragment detached: no toast then.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // On success the counter time is requested again, so the shown value follows the
                // new clock.
                case 14: // clock synchronisation succeeded
                    getCounterHour();
                    Toast.makeText(getActivity(), R.string.synchronisation_succeed, Toast.LENGTH_SHORT).show();
                    break;
                case 15: // clock synchronisation failed
                    Toast.makeText(getActivity(), R.string.synchronisation_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 25: // reset counts succeeded
                    Toast.makeText(getActivity(), R.string.reset_counts_success, Toast.LENGTH_SHORT).show();
                    break;
                case 26: // reset counts failed
                    Toast.makeText(getActivity(), R.string.reset_counts_failed, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    super.handleMessage(msg);

            }
        }
    }

    // Messenger for communicating with the service.
    protected final Messenger mMessenger = new Messenger(new SynchronizationClockFragment.BluetoothServiceHandler());

    /**
     * This fragment is the fragment Synchronise counter one in the tools fragment
     *
     * @param argsInstance an instance identified to this fragment.
     * @return a new SynchronizationClock fragment instance
     */
    public static SynchronizationClockFragment newInstance(int argsInstance) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", argsInstance);
        SynchronizationClockFragment fragment = new SynchronizationClockFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        mSmartPhoneTime = (TextView) view.findViewById(R.id.smartphone_time);
        mCounterTime = (TextView) view.findViewById(R.id.counter_time);
        mSynchroCounterTimeButton = (Button) view.findViewById(R.id.synchro_counter_time);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SimpleDateFormat sdfa = new SimpleDateFormat(getActivity().getString(R.string.time_format), Locale.getDefault());
        // The phone time is read once, when the activity is created; it does not tick afterwards.
        mSmartPhoneTime.setText(Utils.timeChartMedium.format(Calendar.getInstance().getTime()));

        mSynchroCounterTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchroHour();
            }
        });
    }

    @Override
    protected void onBluetoothServiceBinded() {
        super.onBluetoothServiceBinded();

        // Reads the counter time as soon as the service is bound, since calls made before binding
        // return early.
        getCounterHour();
    }

    /**
     * Asks the service for the counter's current time.
     */
    public void getCounterHour() {
        // Check that we're actually connected before trying anything
        if (!mBoundedToBluetoothService) {
            return;
        }
        try {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, 12);
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to synchronise the counter's clock.
     */
    public void synchroHour() {
        // Check that we're actually connected before trying anything
        if (!mBoundedToBluetoothService) {
            return;
        }

        try {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, 13);
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.synchronization_clock_fragment;
    }

    /**
     * Register receiver that handle bluetooth actions.
     */
    @Override
    protected void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only counter changes are needed here, to refresh the counter time.
        intentFilter.addAction("com.sydatec.ecolink.ACTION_COUNTER_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
    }

    /**
     * Unregister receiver that handle bluetooth actions.
     */
    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
    }
}
