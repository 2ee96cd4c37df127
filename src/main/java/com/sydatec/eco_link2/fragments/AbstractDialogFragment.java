package com.sydatec.eco_link2.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.services.BluetoothService;

/**
 * Fragment de base.
 * <p/>
 * Gère la communication entre l'application Android et le service Bluetooth
 * Envoie les messages de réinitialisation des compteurs au service Bluetooth
 *
 * @see BluetoothService
 */
public class AbstractDialogFragment extends DialogFragment {

    /**
     * Extra key for passing a counter; nothing in this class reads or writes it.
     */
    public static final String EXTRA_COUNTER = "com.sydatec.ecolink.EXTRA_COUNTER";

    protected ProgressDialog mProgressDialog;
    /**
     * Stays null until onServiceConnected runs, and is reset to null on disconnection, so check
     * mBoundedToBluetoothService before sending.
     */
    protected Messenger mBluetoothService = null; // Service Bluetooth

    protected boolean mBoundedToBluetoothService = false; // Si le fragment est connecté au service Bluetooth
    /**
     * Both callbacks keep mBluetoothService and the bound flag in step, so a true flag always
     * means a usable Messenger.
     */
    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBluetoothService = new Messenger(service);
            mBoundedToBluetoothService = true;

            // Subclasses can send their first message to the service from this hook, since the
            // Messenger is now set.
            onBluetoothServiceBinded();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBluetoothService = null;
            mBoundedToBluetoothService = false;
        }
    };
    /**
     * Replies from the service come here when a message carries this Messenger in replyTo. The
     * handler is tied to the looper of the thread that builds the fragment.
     */
    protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity().getApplicationContext();

        Intent bluetoothService = new Intent(context, BluetoothService.class);
        getActivity().bindService(bluetoothService, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause so a subclass receiver is registered only while the fragment is
        // resumed. Keep the two hooks symmetric.
        registerReceiver();
    }

    @Override
    public void onPause() {
        unregisterReceiver();

        super.onPause();
    }

    @Override
    public void onStop() {
        // onStart bound the service, connected or not since, so the binding is always released.
        getActivity().unbindService(mBluetoothServiceConnection);
        mBoundedToBluetoothService = false;

        super.onStop();
    }

    /**
     * Methode appelée à la création de la vue du fragment.
     *
     * @param inflater           l'inflater
     * @param container          le container
     * @param savedInstanceState l'état sauvegardé en cas de changement d'activité (par exemple)
     * @return La vue du fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        setupViews(rootView);

        return rootView;
    }

    /**
     * Fabrique et envoie un Intent de déconnexion au service Bluetooth
     */
    public void disconnect() {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the action.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.sydatec.ecolink.ACTION_DISCONNECT"));
    }

    /**
     * Envoi un message de réinitialisation des compteurs au service Bluetooth
     */
    public void resetCounts() {
        // Does nothing until the service is connected, so an early call is silently dropped.
        if (!mBoundedToBluetoothService)
            return;

        try {
            Message msg = Message.obtain(null, 24);
            // The service answers with 25 or 26, which BluetoothServiceHandler turns into a toast.
            msg.replyTo = mMessenger;
            mBluetoothService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Subclasses must override this. 0 is not a valid layout id, so inflating it would fail.
     */
    protected int getLayoutResId() {
        return 0;
    }

    protected void registerReceiver() {

    }

    protected void unregisterReceiver() {

    }

    protected void onBluetoothServiceBinded() {

    }

    protected void setupViews(View rootView) {

    }

    protected class BluetoothServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 25:
                    Toast.makeText(getActivity(), R.string.reset_counts_success, Toast.LENGTH_SHORT).show();
                    break;
                case 26:
                    Toast.makeText(getActivity(), R.string.reset_counts_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
