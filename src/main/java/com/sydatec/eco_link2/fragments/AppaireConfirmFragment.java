/*
 * Asks the user to confirm pairing with the counter, then follows the pairing through the
 * Bluetooth service. Pressing Yes sends message 5, hides the buttons and shows a spinner. The
 * service's reply 6 swaps the spinner for a 0–100 progress bar that a background thread advances
 * about every 90 ms through the local handler; once the bar is full, the thread sends messages 13
 * and 4. A counter-changed broadcast, received only while the fragment is resumed, closes the
 * progress dialog, tells MainActivity the pairing is finished and dismisses this fragment.
 */
package com.sydatec.eco_link2.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;

public class AppaireConfirmFragment extends AbstractDialogFragment {


    private Button mYesButton;
    private Button mNoButton;

    private ProgressDialog dialog;
    /**
     * The message code the progress handler treats as one step of the bar.
     */
    private final int INCREASE = 0;


    /**
     * References to mMessenger inside this class resolve to this field, not the parent's, so
     * replies to messages sent from here reach the handler below, which passes unknown codes to
     * the parent's toasts.
     */
    protected final Messenger mMessenger = new Messenger(new AppaireConfirmFragment.BluetoothServiceHandler());


    /**
     * The background thread posts steps through this handler, so each increment runs on the thread
     * that created the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == INCREASE) {
                // Avance la barre de progression d'un pas
                dialog.incrementProgressBy(1);
                dialog.getProgress();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.appaire_confirm_fragment;
    }

    @Override
    protected void registerReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_COUNTER_CHANGED"));
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    /**
     * Initialise les boutons de confirmation d'appairage
     */
    @Override
    protected void setupViews(final View ll_root) {
        // Removes the title bar; it is requested during onCreateView, before the dialog is given
        // its content, while a window feature can still be requested.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mYesButton = (Button) ll_root.findViewById(R.id.oui_button);
        mNoButton = (Button) ll_root.findViewById(R.id.non_button);

        mYesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before the service connects, or once it is gone, Yes does nothing.
                if (!mBoundedToBluetoothService)
                    return;
                try {
                    Message msg = Message.obtain(null, 5);
                    msg.replyTo = mMessenger;
                    mBluetoothService.send(msg);

                    // An indeterminate spinner covers the wait for the service's reply 6.
                    dialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.appaire_loading), true);
                    dialog.show();

                    //Masquer la fenêtre courante
                    ll_root.setVisibility(View.GONE);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without telling the service anything.
                getDialog().dismiss();
            }
        });
    }

    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.sydatec.ecolink.ACTION_COUNTER_CHANGED") {
                // Acts only once Yes has created a progress dialog; the cast below means the
                // hosting activity must be a MainActivity.
                if (null != dialog) {
                    dialog.dismiss();
                    ((MainActivity) AppaireConfirmFragment.this.getActivity()).AppairageFinish();
                    AppaireConfirmFragment.this.dismiss();
                }
            }
        }
    };

    protected class BluetoothServiceHandler extends AbstractDialogFragment.BluetoothServiceHandler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    // Reply 6 replaces the spinner from the Yes click with a determinate bar of
                    // 100 steps that the user cannot cancel.
                    dialog.dismiss();
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getResources().getString(R.string.appaire_loading));
                    dialog.setIndeterminate(false);
                    dialog.setMax(100);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setCancelable(false);
                    dialog.show();
                    // Start lengthy operation in a background thread
                    new Thread() {
                        public void run() {

                            // Each of the up to 101 passes posts one step, then sleeps 90 ms while
                            // the bar's reported progress is below 100, so the wait lasts about 9
                            // s; the steps apply asynchronously on the handler's thread. Only the
                            // pass that finds the bar full sends messages 13 and 4 and ends the
                            // loop; if every pass runs before that, neither message is sent.
                            for (int i = 0; i <= 100; i++) {
                                // Update the progress bar
                                handler.sendEmptyMessage(INCREASE);

                                if (dialog.getProgress() < dialog.getMax()) {
                                    try {
                                        // Sleep for 90 milliseconds.
                                        Thread.sleep(90);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                // The service is gone: nothing to send to.
                                if (mBluetoothService == null)
                                    break;
                                try {
                                    // Only message 13 carries a reply address; message 4 follows
                                    // 90 ms later without one.
                                    Message msgBegin = Message.obtain(null, 13);
                                    msgBegin.replyTo = mMessenger;
                                    mBluetoothService.send(msgBegin);

                                    try {
                                        Thread.sleep(90);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Message msgConnect = Message.obtain(null, 4);
                                    mBluetoothService.send(msgConnect);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }.start();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
