package com.sydatec.eco_link2.utilities;

import android.bluetooth.BluetoothAdapter;

/**
 * Access to the phone's Bluetooth adapter (null when the phone has none).
 */
public class BluetoothUtility {

    public static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothFeatureSupported() {
        return getAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
