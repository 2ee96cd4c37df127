/*
 * Shows one row per Sensor, with its type label, its I2C address in hex and its software version.
 * The address view is hidden when the address is not positive, and the version view is hidden when
 * the version is null. An unused selected index can also be stored and read back.
 */
package com.sydatec.eco_link2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.Sensor;

/**
 * Adapter used to populate the sensors List view.
 */
public class SensorsListAdapter extends ArrayAdapter<Sensor> {

	private int mSelectedItem = 0;
	private final Context mContext;
	private final Sensor[] mSensors;


	public int getSelectedItem() {
		return mSelectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		mSelectedItem = selectedItem;
	}

	public SensorsListAdapter(Context context, Sensor[] sensors) {
		// The layout passed to the superclass is never inflated, because getView builds rows from
		// sensor_list_item.
		super(context, R.layout.fragment_04tools_sensor);
		mContext = context;
		mSensors = sensors;
	}
	
	@Override
	public int getCount() {
		// A null array is shown as an empty list rather than failing.
		if(mSensors == null){
			return 0;
		}
		return mSensors.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on each call, so hiding a view in one row cannot affect another
		// row.
		View rowView = inflater.inflate(R.layout.sensor_list_item, parent, false);
		TextView referenceView = (TextView) rowView.findViewById(R.id.sensor_reference);
		TextView i2cView = (TextView) rowView.findViewById(R.id.sensor_i2c);
		TextView vlogView = (TextView) rowView.findViewById(R.id.sensor_vlog);
		
		Sensor sensor = mSensors[position];

		referenceView.setText(Sensor.stringFromSensorType(sensor));

		int i2c_address = sensor.getI2CAddress();
		// An address of 0 or below hides the field instead of showing "0x00".
		if(i2c_address > 0) {
			// Two-digit uppercase hex: 10 shows as "0x0A" and 29 as "0x1D".
			i2cView.setText("0x" + String.format("%02X", sensor.getI2CAddress()));
		} else {
			i2cView.setVisibility(View.GONE);
		}

		if(sensor.getSoftwareVersion() != null) {
			vlogView.setText(sensor.getSoftwareVersion());
		} else {
			vlogView.setVisibility(View.GONE);
		}
		
		return rowView;
	}



}
