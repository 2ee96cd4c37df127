/*
 * Shows sites as markers on a Google map. onCreate asks for the map asynchronously, and onMapReady
 * stores it in gMap and starts a location-permission check. For ECOCOUNTER accounts it adds a
 * fixed azure marker, centres on it, and sends the coordinates of each long press to
 * CommunicationService. Other accounts make one request without coordinates. Replies come back as
 * a local broadcast that is only received between onResume and onPause. The receiver clears the
 * map, redraws the markers and fits the camera around the returned sites.
 */
package com.sydatec.eco_link2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.CommunicationService;
import com.sydatec.eco_link2.utilities.PermissionUtil;
import com.sydatec.eco_link2.utilities.UtilsGPS;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Stays null until onMapReady runs. The broadcast receiver checks it before clearing the map.
	 */
	public GoogleMap gMap = null;

	/**
	 * Lets the anonymous listeners reach this activity. It is assigned at the end of onCreate.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps_fragment);

		SupportMapFragment mapFragment
				= (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);

		// The map is delivered later, through onMapReady, rather than being returned here.
		mapFragment.getMapAsync(this);

		activity = this;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		gMap = googleMap;

		// PermissionUtil picks one of the four callbacks. Both the first-ask case and the
		// previously-denied case request the same permission with UtilsGPS.REQUEST_CODE_LOCATION.
		PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
				new PermissionUtil.PermissionAskListener() {
					@Override
					public void onPermissionAsk() {
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								UtilsGPS.REQUEST_CODE_LOCATION
						);
					}
					@Override
					public void onPermissionPreviouslyDenied() {
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								UtilsGPS.REQUEST_CODE_LOCATION);
					}
					@Override
					public void onPermissionGranted() {
						// setMyLocationEnabled needs the permission granted, so it is checked
						// again here before the call.
						if (ActivityCompat.checkSelfPermission(activity,
								Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
							return;
						}
						((MapActivity)activity).gMap.setMyLocationEnabled(true);
					}

					@Override
					public void onPermissionDisabled() {
						// The message joins a string resource with the readable label of the
						// permission.
						Toast.makeText(activity, activity.getText(R.string.permission_need_to_activate) +
										PermissionUtil.getPermissionLabel(Manifest.permission.ACCESS_FINE_LOCATION, activity.getPackageManager()),
								Toast.LENGTH_SHORT).show();
					}
				});

		if(User.currentUser.getAccountType().equals("ECOCOUNTER")){
			LatLng position = new LatLng(48.757118, -3.463867);
			gMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
					.position(position)
					.title("Eco-Compteur")
					.zIndex(100000) //place eco-compteur above others point
			);

			// The camera is centred without animation first, and then animates to zoom level 7.
			gMap.moveCamera(CameraUpdateFactory.newLatLng(position));
			gMap.animateCamera(CameraUpdateFactory.zoomTo(7));

			// Each long press starts a request carrying the pressed point as the "latitude" and
			// "longitude" doubles.
			gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					Intent startCommunicationService = new Intent(activity, CommunicationService.class);
					Bundle oBundle = new Bundle();
					oBundle.putDouble("latitude", latLng.latitude);
					oBundle.putDouble("longitude", latLng.longitude);
					startCommunicationService.putExtras(oBundle);
					startCommunicationService.setAction("MESSAGE_API_GET_SITES_GPS");
					startService(startCommunicationService);
				}
			});

			gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
				}
			});
		} else {
			// Without coordinates in the extras, the request carries only the action.
			Intent startCommunicationService = new Intent(activity, CommunicationService.class);
			startCommunicationService.setAction("MESSAGE_API_GET_SITES_GPS");
			startService(startCommunicationService);
		}
	}

	@Override
	protected void onResume() {
		// The receiver is registered only while the activity is resumed, so replies that arrive
		// while it is paused are never seen.
		registerReceiver();
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver();
		super.onPause();
	}


	protected void registerReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mComAPIBroadcastReceiver,
				new IntentFilter("com.sydatec.ecolink.ACTION_API_GET_SITES_GPS_INFOS")
		);
	}

	protected void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mComAPIBroadcastReceiver);
	}

	/**
	 * Broadcast receiver for the GPS site list, shown as markers on the map
	 */
	protected BroadcastReceiver mComAPIBroadcastReceiver = new BroadcastReceiver() {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matches the single action in the IntentFilter built in registerReceiver.
			if(intent.getAction().equals("com.sydatec.ecolink.ACTION_API_GET_SITES_GPS_INFOS")) {


				// The extra is a JSON string. A missing extra leaves the map unchanged.
				String extra = intent.getStringExtra("com.sydatec.ecolink.EXTRAS_GPS_SITES");
				if(extra != null) {
					try {
						JSONObject gpsSites = new JSONObject(extra);

						if(gMap != null){
							// clear removes every marker, including the fixed one, which is why
							// that marker is added again below.
							gMap.clear();

							if(User.currentUser.getAccountType().equals("ECOCOUNTER")) {
								LatLng position = new LatLng(48.757118, -3.463867);
								gMap.addMarker(new MarkerOptions()
										.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
										.position(position)
										.title("Eco-Compteur")
										.zIndex(100000) //place eco-compteur above others point
								);
							}
						}

						// Each site must have name, latitude, longitude and publicId, while
						// simStatus is optional. A missing field throws JSONException, which the
						// catch below absorbs, so the remaining sites are skipped and the camera
						// stays where it was.
						if(gpsSites.has("sites")) {
							LatLngBounds.Builder builder = new LatLngBounds.Builder();

							for(int i =0; i < gpsSites.getJSONArray("sites").length(); i++) {
								JSONObject gpsSitesObject = gpsSites.getJSONArray("sites").getJSONObject(i);
								String name = gpsSitesObject.getString("name");
								Double latitude = gpsSitesObject.getDouble("latitude");
								Double longitude = gpsSitesObject.getDouble("longitude");
								String publicId = gpsSitesObject.getString("publicId");
								String simStatus = null;
								if(gpsSitesObject.has("simStatus")) {
									simStatus = gpsSitesObject.getString("simStatus");
								}

								Log.e("GPS SITES INFOS",  publicId + " " + name + " " + latitude + " " + longitude + " " + simStatus);

								LatLng position = new LatLng(latitude, longitude);

								// Sites whose simStatus is "ACTIVE" get a green marker. Any other
								// status, or none, gets the default marker.
								if(simStatus != null && simStatus.equals("ACTIVE")) {
									gMap.addMarker(new MarkerOptions()
											.position(position)
											.title(publicId + " : " + name)
											.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
									);
								} else {
									gMap.addMarker(new MarkerOptions()
											.position(position)
											.title(publicId + " : " + name)
									);
								}
								// Every site point is collected so the camera can frame all of
								// them.
								builder.include(position);
							}

							int padding = 50; // offset
							// LatLngBounds.Builder.build throws IllegalStateException when no
							// point was included, so an empty "sites" array ends up in the catch
							// without moving the camera. The padding of 50 is in pixels.
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
							gMap.moveCamera(cu);
							gMap.animateCamera(cu);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	};

	// gps functions
	static double PI_RAD = Math.PI / 180.0;

	/**
	 * Returns the great-circle distance in kilometres between two points given in degrees.
	 */
	public double DistanceInKilometer(double la1,double lo1,double la2,double lo2)
	{
		double ret;
		double lat1 = PI_RAD * la1;
		double lng1 = PI_RAD * lo1;
		double lat2 = PI_RAD * la2;
		double lng2 = PI_RAD * lo2;
		double r = 6371.01; //km
		// Spherical law of cosines. For example, two equator points 1 degree of longitude apart
		// give acos(cos(0.0174533)) = 0.0174533 rad, times 6371.01, which is about 111.2 km.
		// Identical points give acos(1) = 0.
		ret = r * Math.acos(Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)* Math.cos(lng2-lng1));
		return ret;
	}
}
