/*
 * Obtains a GPS fix for the current screen and forwards it through a messenger. refreshGPS checks
 * the fine location permission and asks the user to switch GPS on when it is off; otherwise it
 * starts location updates. initLocation must run first, because it fills the static manager,
 * listener and view fields that the rest of the code reads. The listener hands latitude and
 * longitude to Utils.SendMessage and unregisters itself after the first fix.
 */
package com.sydatec.eco_link2.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;

import java.text.NumberFormat;

public class UtilsGPS {

    /**
     * The manager, provider, listener and both views are replaced on each initLocation call, so
     * only the latest activity's views receive updates.
     */
    private static LocationManager mLocationManager;
    private static String mLocationProvider;
    private static LocationListener mLocationListener;
    private static ImageView RefreshGPS;
    private static TextView mCounterGPS;
    /**
     * Last fix received; null until the first onLocationChanged.
     */
    private static Double mLatitude, mLongitude;

    /**
     * Request code passed to every permission request here, so the activity's result callback can
     * match the answer.
     */
    public static final int REQUEST_CODE_LOCATION=2;

    public static void refreshGPS(final Activity activity, final boolean mBoundedToBluetoothService, final Messenger mBluetoothService, final Messenger mMessenger) {
        PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                // A previous denial is handled the same way as a first request.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            }

            @Override
            public void onPermissionDisabled() {
                // When the permission can no longer be requested, only a short toast naming it is
                // shown and no location is sought.
                Toast.makeText(activity,  ""+activity.getText(R.string.permission_need_to_activate)+
                        PermissionUtil.getPermissionLabel(Manifest.permission.ACCESS_FINE_LOCATION, activity.getPackageManager()), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionGranted() {
                // Runs before the provider check because it sets mLocationManager.
                initLocation(activity, mBoundedToBluetoothService, mBluetoothService, mMessenger);
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getResources().getString(R.string.gps_activation));
                    builder.setPositiveButton(activity.getResources().getString(R.string.oui), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(gpsOptionsIntent);
                        }
                    });
                    // Declining just closes the dialog; no listener is registered in this branch.
                    builder.setNegativeButton(activity.getResources().getString(R.string.non), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                        }
                    });
                    builder.show();
                } else {
                    // requestLocationUpdates needs the permission at call time, so it is checked
                    // again here; if it is missing, it is requested and the search is not started.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                        return;
                    }
                    Log.i("GPS", "refreshGPS...");
                    // The refresh icon is hidden while searching and shown again when a fix
                    // arrives.
                    RefreshGPS.setVisibility(View.GONE);
                    mCounterGPS.setText(R.string.gps_research);
                    // A minimum time and distance of zero ask for the first fix as soon as the
                    // provider has one.
                    mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0, mLocationListener);
                }
            }
        });
    }

    private static void initLocation(final Activity activity, final boolean mBoundedToBluetoothService, final Messenger mBluetoothService, final Messenger mMessenger) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        // A listener from an earlier call that has not had its fix yet is replaced, not leaked.
        if (mLocationManager != null && mLocationListener != null) mLocationManager.removeUpdates(mLocationListener);
        RefreshGPS = (ImageView) activity.findViewById(R.id.counter_GPS_mode_edit);
        mCounterGPS = (TextView) activity.findViewById(R.id.counter_GPS);
        numberFormat.setMaximumFractionDigits(3);
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mLocationProvider = LocationManager.GPS_PROVIDER;
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("GPS", "location changed!");
                RefreshGPS.setVisibility(View.VISIBLE);
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                // Both coordinates go into one Bundle under the keys below, which is passed with
                // the value 50 to Utils.SendMessage along with the bound state, the service
                // messenger and the reply messenger.
                Bundle data = new Bundle();
                data.putDouble("com.sydatec.ecolink.EXTRAS_COUNTER_GPS_LATITUDE", mLatitude);
                data.putDouble("com.sydatec.ecolink.EXTRAS_COUNTER_GPS_LONGITUDE", mLongitude);
                Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 50, data, mMessenger);
                // Unregistering here makes the listener one-shot; a new fix needs another
                // refreshGPS call.
                mLocationManager.removeUpdates(mLocationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Running refreshGPS again removes this listener in initLocation and registers a
                // fresh one.
                refreshGPS(activity, mBoundedToBluetoothService, mBluetoothService, mMessenger);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }
}
