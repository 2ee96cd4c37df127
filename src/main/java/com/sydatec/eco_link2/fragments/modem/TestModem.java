/*
 * Runs a modem test through the Bluetooth service and shows its progress. Start and stop requests
 * are sent to the service as message codes 29 and 30. While a test runs, each
 * ACTION_DEBUG_GSM_CHANGED broadcast makes the receiver fetch the whole debug log from the service
 * and display it. The receiver then scans the log's command responses to advance the step and fill
 * in signal strength, ICCID and operator. Reaching STEP_FINISH marks success and stops the test.
 * Replies come back through BluetoothServiceHandler: 31 means the modem did not start, 32 a
 * timeout, and 34 or 35 the result of the save request 33. The shared flags decide which status
 * text StopTestModem shows.
 */
package com.sydatec.eco_link2.fragments.modem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

public class TestModem extends BaseFragment {

    private TextView mConsole;
    private Button mStartStopModem, mSaveTestModem;
    /**
     * testModem is true while a test runs. testSucess, TimeOut and ModemNotStart record how the
     * test ended and are read by StopTestModem.
     */
    private boolean testModem = false, testSucess = false, TimeOut = false, ModemNotStart = false;
    /**
     * 0 means idle; while a test runs it holds one of the STEP_ constants below.
     */
    private int step = 0;

    private TextView mStatus_gsm, mSignal_strength, mSignal_iccid, mSignal_operator;
    private CheckBox mdefilAuto;
    /**
     * Loaded from R.array.gsm_status. Indices 0 and 4 to 10 are used, so the array needs at least
     * 11 entries.
     */
    private String[] StatusArray;
    private LinearLayout pleaseWait;
    private static final int STEP_STARTING = 1, STEP_CONNECTING_GPRS = 2, STEP_CONNECTING_ECOVISIO = 3, STEP_FINISH = 4;

    public static TestModem newInstance(int pInstanceNumber) {
        Bundle b = new Bundle();
        b.putInt("argsInstance", pInstanceNumber);
        TestModem testModem = new TestModem();
        testModem.setArguments(b);
        return testModem;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.test_modem_fragment;
    }

    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // getActivity() is checked so that a broadcast arriving after the fragment is detached
            // does not touch its views.
            if ("com.sydatec.ecolink.ACTION_DEBUG_GSM_CHANGED".equals(action) && getActivity() != null) {

                String line = BluetoothService.getInstance().getDebugGSM();

                if (line != null) {
                    // The whole log replaces the console text on every broadcast. The scans below
                    // therefore re-read the full log each time and use lastIndexOf to take the
                    // latest response.
                    mConsole.setText(line);

                    if (mConsole.getLayout() != null) {
                        // The top of the line after the last one is the total text height;
                        // subtracting the view height gives how far to scroll to reach the bottom.
                        // A value of 0 or less means the text fits, so the view stays at the top.
                        final int scrollAmount = mConsole.getLayout().getLineTop(mConsole.getLineCount()) - mConsole.getHeight();

                        if (mdefilAuto.isChecked()) {
                            if (scrollAmount > 0)
                                mConsole.scrollTo(0, scrollAmount);
                            else
                                mConsole.scrollTo(0, 0);
                        }
                    }

                    // Checks run in this order and a later match overwrites step. For example, a
                    // log containing "OK" and a CGREG status of 1 ends at
                    // STEP_CONNECTING_ECOVISIO. step is never reset here, so a log with no match
                    // keeps the previous value.
                    if (line.contains("OK"))
                        step = STEP_CONNECTING_GPRS;

                    if (line.lastIndexOf("CGREG: ") != -1) {
                        try {
                            String[] split = line.substring(line.lastIndexOf("CGREG: ")).split("\n");
                            // For "+CGREG: 0,1\r", the first line after the marker is "CGREG:
                            // 0,1\r". Stripping the prefix and splitting on the comma gives "1\r",
                            // which parses to 1. 1 and 5 are the registered states, home and
                            // roaming. A missing field or a non-number throws and is ignored,
                            // leaving step unchanged.
                            int userbuff = Integer.parseInt(split[0].replace("CGREG: ", "").split(",")[1].replaceAll("\r", ""));

                            if (userbuff == 1 || userbuff == 5)
                                step = STEP_CONNECTING_ECOVISIO;
                        } catch (Exception e) {
                        }
                    }

                    // Either log pattern of an FTP put followed by its close command counts as a
                    // finished transfer.
                    if ((line.contains("$FTPPUT ") && line.contains("AT$FTPCLOSE")) || (line.contains("CONNECT") && line.contains("++") && line.contains("AT#FTPCLOSE"))) {
                        step = STEP_FINISH;
                    }

                    if (line.contains(":time=") && line.contains("UPSND: 0,8,0"))
                        step = STEP_FINISH;

                    if (line.lastIndexOf("+CSQ: ") != -1) {
                        try {
                            String[] split = line.substring(line.lastIndexOf("+CSQ: ")).split("\n");
                            // For "+CSQ: 20,99", the first field 20 gives 20*100/31 = 64 with
                            // integer division. Only values 1 to 31 update the display; 0, 99 and
                            // anything unparsable leave it unchanged.
                            int userbuff = Integer.parseInt(split[0].replace("+CSQ: ", "").split(",")[0]);

                            if (userbuff > 0 && userbuff < 32)
                                mSignal_strength.setText((userbuff * 100 / 31) + "%");
                        } catch (Exception e) {
                        }
                    }

                    if (line.lastIndexOf("CCID: ") != -1) {
                        try {
                            // The offset 6 is the length of "CCID: "; the value runs to the end of
                            // that line with carriage returns removed.
                            mSignal_iccid.setText(line.substring(line.lastIndexOf("CCID: ") + 6).split("\n")[0].replaceAll("\r", ""));
                        } catch (Exception e) {
                        }
                    }

                    if (line.lastIndexOf("COPS: ") != -1) {
                        try {
                            // Takes the third comma field of the latest COPS response and strips
                            // quotes, so "0,0,\"Name\"" shows Name. Fewer than three fields throws
                            // and is ignored.
                            mSignal_operator.setText(line.substring(line.lastIndexOf("COPS: ") + 6).split("\n")[0].split(",")[2].replaceAll("\"", ""));
                        } catch (Exception e) {
                        }
                    }
                }

                // This runs even when the log is null, but only while a test runs: a stopped test
                // keeps its status. Status texts use indices 7-9 for the in-progress stages.
                // Reaching STEP_FINISH ends the test as a success.
                switch (testModem ? step : 0) {
                    case STEP_STARTING:
                        mStatus_gsm.setText(StatusArray[7]);
                        break;
                    case STEP_CONNECTING_GPRS:
                        mStatus_gsm.setText(StatusArray[8]);
                        break;
                    case STEP_CONNECTING_ECOVISIO:
                        mStatus_gsm.setText(StatusArray[9]);
                        break;
                    case STEP_FINISH:
                        debugSucess();
                        break;
                }
            }
        }
    };

    /**
     * Passed as replyTo in every request, so the service's replies reach BluetoothServiceHandler
     * below.
     */
    protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());

    protected void setupViews(View v) {
        setHasOptionsMenu(true);
        mConsole = (TextView) v.findViewById(R.id.console);
        pleaseWait=(LinearLayout) v.findViewById(R.id.test_modem_wait);
        mStartStopModem = (Button) v.findViewById(R.id.start_stop_modem);
        mSaveTestModem = (Button) v.findViewById(R.id.save_test_modem);
        mStatus_gsm = (TextView) v.findViewById(R.id.status_gsm);
        mSignal_strength = (TextView) v.findViewById(R.id.signal_strength);
        mSignal_iccid = (TextView) v.findViewById(R.id.iccid);
        mSignal_operator = (TextView) v.findViewById(R.id.modem_operator);
        mdefilAuto = (CheckBox) v.findViewById(R.id.defilAuto);
        mConsole.setText("");
        mConsole.setMovementMethod(new ScrollingMovementMethod());
        StatusArray = getResources().getStringArray(R.array.gsm_status);
        // Index 0 is the idle status shown before any test.
        mStatus_gsm.setText(StatusArray[0]);

        mConsole.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // While a finger is down, the parent may not intercept the touch, so the
                        // console scrolls its own text instead of the enclosing layout; permission
                        // is returned on release.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.testmodem_menu, menu);
        // Hides the forbidden-network action when the connected counter does not support that GSM
        // command.
        if(!BluetoothService.getInstance().getCounter().testModemCommandGsmAvailable())
            menu.findItem(R.id.remove_forbidden_network).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_hide_console) {
            if (mConsole.getVisibility() == View.VISIBLE) {
                mConsole.setVisibility(View.INVISIBLE);
                mdefilAuto.setVisibility(View.INVISIBLE);
            } else {
                pleaseWait.setVisibility(View.GONE);
                mConsole.setVisibility(View.VISIBLE);
                mdefilAuto.setVisibility(View.VISIBLE);
            }
            // The wait panel is shown only while a test runs with the console hidden; start and
            // stop apply the same rule.
            if(testModem && mConsole.getVisibility() != View.VISIBLE)
                pleaseWait.setVisibility(View.VISIBLE);
            else
                pleaseWait.setVisibility(View.GONE);
        }
        if (item.getItemId() == R.id.remove_forbidden_network) {
            // A test with a cleared network blacklist can only start when no test is running.
            if (testModem)
                Toast.makeText(getContext(), R.string.test_modem_need_stop_for_action, Toast.LENGTH_LONG).show();
            else
                StartTestModemWithClearBlacklistNetwork();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mStartStopModem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testModem) {
                    StopTestModem();
                } else {
                    // The console is emptied so the new test's log starts from scratch.
                    mConsole.setText("");
                    StartTestModem();
                }
            }
        });

        mdefilAuto.setChecked(true);

        mSaveTestModem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Code 33 asks the service to save the test result; the reply arrives as 34 or
                    // 35.
                    Message msg = Message.obtain(null, 33);
                    msg.replyTo = mMessenger;
                    mBluetoothService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the counter's last GSM transmission and switches the UI to running before checking
     * the binding. If the service is unbound, it returns after these changes without sending the
     * start request or resetting the flags.
     */
    public void StartTestModem() {
        if(BluetoothService.getInstance() != null) {
            BluetoothService.getInstance().getCounter().setLast_GSM_Transmission(null);
        }
        mStatus_gsm.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_dark_grey));
        mSaveTestModem.setVisibility(View.INVISIBLE);
        testModem = true;
        maskButton();
        if (!mBoundedToBluetoothService)
            return;

        // message send to bluetoothservice
        try {
            Message msg = Message.obtain(null, 29);
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The end-reason flags are reset only after the start request has been sent, so the status
        // of a previous run stays in place until then.
        TimeOut = false;
        ModemNotStart = false;
        testSucess = false;
        mStartStopModem.setText(R.string.test_modem_stop);
        step = STEP_STARTING;
        mStatus_gsm.setText(StatusArray[7]);
        if(testModem && mConsole.getVisibility() != View.VISIBLE)
            pleaseWait.setVisibility(View.VISIBLE);
        else
            pleaseWait.setVisibility(View.GONE);
    }
    
    /**
     * Same sequence as StartTestModem, but request 29 carries a bundle flag asking the service to
     * remove the network blacklist, and it is sent through Utils.SendMessage.
     */
    public void StartTestModemWithClearBlacklistNetwork() {
        if(BluetoothService.getInstance() != null) {
            BluetoothService.getInstance().getCounter().setLast_GSM_Transmission(null);
        }
        mStatus_gsm.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_dark_grey));
        mSaveTestModem.setVisibility(View.INVISIBLE);
        testModem = true;
        maskButton();
        if (!mBoundedToBluetoothService)
            return;

        // message send to bluetoothservice

        Bundle data = new Bundle();
        data.putBoolean("com.sydatec.ecolink.EXTRAS_MODE_REMOVE_BLACKLIST_NETWORK", true);

        Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 29, data, mMessenger);
        TimeOut = false;
        ModemNotStart = false;
        testSucess = false;
        mStartStopModem.setText(R.string.test_modem_stop);
        step = STEP_STARTING;
        mStatus_gsm.setText(StatusArray[7]);
        if(testModem && mConsole.getVisibility() != View.VISIBLE )
            pleaseWait.setVisibility(View.VISIBLE);
        else
            pleaseWait.setVisibility(View.GONE);
    }

    public void StopTestModem() {
        // testModem is cleared first so the wait-panel check below always hides the panel.
        testModem = false;
        maskButton();
        if(testModem && mConsole.getVisibility() != View.VISIBLE )
            pleaseWait.setVisibility(View.VISIBLE);
        else
            pleaseWait.setVisibility(View.GONE);
        if (!mBoundedToBluetoothService)
            return;
        try {
            Message msg = Message.obtain(null, 30);
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mStartStopModem.setText(R.string.test_modem_start);
        // A successful run keeps the green text set by debugSucess. Otherwise the reason is shown
        // in orange: index 4 for a timeout, 5 when the modem did not start, and 6 for a plain
        // stop.
        if (!testSucess) {
            step = 0;
            mStatus_gsm.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
            if (TimeOut)
                mStatus_gsm.setText(StatusArray[4]);
            else if (ModemNotStart)
                mStatus_gsm.setText(StatusArray[5]);
            else
                mStatus_gsm.setText(StatusArray[6]);
        }
        mSaveTestModem.setVisibility(View.VISIBLE);
    }

    /**
     * Disables the start/stop button for 8000 ms after each start or stop so requests cannot be
     * sent in quick succession. The delayed task runs on the looper of the calling thread.
     */
    public void maskButton() {
        mStartStopModem.setEnabled(false);
        mStartStopModem.setBackgroundResource(R.drawable.grey_button_pressed_bg);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mStartStopModem != null) {
                    mStartStopModem.setEnabled(true);
                    mStartStopModem.setBackgroundResource(R.drawable.green_button);
                }
            }
        }, 8000);
    }

    public void onStop() {
        // A running test is stopped when the screen stops; the stop request is sent only if the
        // service is bound.
        if (testModem)
            StopTestModem();
        super.onStop();
    }

    @Override
    protected void onBluetoothServiceBinded() {
        super.onBluetoothServiceBinded();
    }

    private void debugSucess() {
        // testSucess must be set before StopTestModem so that method keeps this success status
        // instead of writing a failure reason.
        testSucess = true;
        mStatus_gsm.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
        mStatus_gsm.setText(StatusArray[10]);
        StopTestModem();
    }

    @Override
    protected void registerReceiver() {
        // Listens only for the debug-log action that mBluetoothBroadcastReceiver handles.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_DEBUG_GSM_CHANGED"));
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    protected class BluetoothServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 31 and 32 set their end reason before stopping, so StopTestModem picks the
                // matching status text.
                case 31:
                    ModemNotStart = true;
                    StopTestModem();
                    break;
                case 32:
                    TimeOut = true;
                    StopTestModem();
                    break;
                case 34:
                    mSaveTestModem.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), R.string.test_modem_file_sucess, Toast.LENGTH_LONG).show();
                    // After a successful save the save button is hidden and the list of files to
                    // upload is refreshed for the current counter's serial.
                    Utils.refreshFileToUpload((MainActivity) getActivity(), BluetoothService.getInstance().getCounter().getSerialNumber());
                    break;
                case 35:
                    Toast.makeText(getActivity(), R.string.test_modem_file_failure, Toast.LENGTH_LONG).show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
