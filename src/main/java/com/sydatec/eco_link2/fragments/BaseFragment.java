/*
 * Base for screen fragments that talk to the Bluetooth service through a Messenger. onStart binds
 * the service and onStop releases it, while the connection callbacks keep mBluetoothService and
 * mBoundedToBluetoothService in step. onResume and onPause call the receiver hooks, and
 * onCreateView inflates the layout from getLayoutResId and passes it to setupViews. Subclasses
 * fill these empty hooks and send messages with mMessenger as replyTo, whose handler turns reset
 * and update results into toasts.
 */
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
import android.support.v4.app.Fragment;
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
 * Affiche le résultat des réinitialisations et mises à jour renvoyé par le service Bluetooth
 *
 * @see BluetoothService
 */
public class BaseFragment extends Fragment {

    protected ProgressDialog mProgressDialog;
    protected boolean mBoundedToBluetoothService = false; // Si le fragment est connecté au service Bluetooth
    protected Messenger mBluetoothService = null; // Service Bluetooth
    /**
     * onServiceConnected runs asynchronously after bindService, so mBluetoothService stays null
     * and the flag false until then; code that sends must check the flag first.
     */
    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBluetoothService = new Messenger(service);
            mBoundedToBluetoothService = true;

            onBluetoothServiceBinded();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process goes away unexpectedly, not when the fragment
            // unbinds.
            mBluetoothService = null;
            mBoundedToBluetoothService = false;
        }
    };
    protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity().getApplicationContext();

        Intent bluetoothService = new Intent(context, BluetoothService.class);
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive at least
        // while bound.
        getActivity().bindService(bluetoothService, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();
    }

    @Override
    public void onPause() {
        unregisterReceiver();

        super.onPause();
    }

    @Override
    public void onStop() {
        // Unbinding does not trigger onServiceDisconnected, so the flag is cleared here by hand,
        // while mBluetoothService keeps its old value.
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
        // getLayoutResId returns 0 unless overridden, and 0 names no layout, so every subclass
        // that relies on this method must supply its own.
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        setupViews(rootView);

        return rootView;
    }

    /**
     * Fabrique et envoie un Intent de déconnexion au service Bluetooth
     */
    public void disconnect() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.sydatec.ecolink.ACTION_DISCONNECT"));
    }

    protected int getLayoutResId() {
        return 0;
    }

    protected void registerReceiver() {

    }

    protected void unregisterReceiver() {

    }

    /**
     * Called each time the service connects, after the Messenger is set, so a subclass can send
     * its first message from here.
     */
    protected void onBluetoothServiceBinded() {

    }

    protected void setupViews(View rootView) {

    }

    /**
     * Replies arrive on the thread that built the fragment: 25 and 26 report a counter reset, 9
     * and 10 report an update, and other codes go to Handler.
     */
    public class BluetoothServiceHandler extends Handler {
        protected BluetoothServiceHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // A NullPointerException thrown while showing a toast, as when getActivity() returns
            // null after the fragment detaches, is swallowed and that reply is dropped.
            try {
                switch (msg.what) {
                    case 25:
                        Toast.makeText(getActivity(), R.string.reset_counts_success, Toast.LENGTH_SHORT).show();
                        break;
                    case 26:
                        Toast.makeText(getActivity(), R.string.reset_counts_failed, Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                        break;
                    case 9:
                        Toast.makeText(getActivity(), R.string.update_success, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }catch (NullPointerException e)
            {

            }
        }
    }
}
