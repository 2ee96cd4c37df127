/*
 * Lists Bluetooth devices, showing each device's name as its serial and the matching counter name
 * looked up through CounterDAO. While BluetoothService.BOUCHON is set, the adapter reports three
 * rows with fixed serial texts whatever the list holds. Devices are compared by hardware address
 * in contains.
 */
package com.sydatec.eco_link2.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.services.BluetoothService;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<BluetoothDevice> list;

	public BluetoothDeviceAdapter(Context c, ArrayList<BluetoothDevice> l){
		context = c;
		list = l;
	}
	
	@Override
	public int getCount() {
		// With BOUCHON set the count is 3 even when the list is empty.
		if (BluetoothService.BOUCHON) return 3;
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 0;
	}
	
	public void add(BluetoothDevice dev){
		list.add(dev);
	}

	public void clear(){
		// Points the adapter at a new empty list, so the list given to the constructor keeps its
		// items.
		list = new ArrayList<BluetoothDevice>();
	}
	
	public boolean contains(BluetoothDevice dev){
		// With BOUCHON set, getCount is 3, so this shortcut only applies when it is unset and the
		// list is empty.
		if(this.getCount() == 0){
			return false;
		}
		
		for (BluetoothDevice device : list) {
			// Two device objects count as the same device when their addresses are equal.
			if(dev.getAddress().equals(device.getAddress())){
				return true;
			}
		}
		
		return false;
	}
	
	
	
	// cela permet d'optimiser l'adapter
	private class ViewHolder {
		TextView txtNom;
		TextView txtSerial;
	}
	
	public View getView(int position, View view, ViewGroup parent) {


       LayoutInflater inflater = (LayoutInflater) context
                  .getSystemService(context.LAYOUT_INFLATER_SERVICE);
		

        ViewHolder holder;
		
		// A recycled row already carries its ViewHolder in the tag, which avoids repeating the
		// findViewById lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.bluetooth_item_listview_device, null);
			holder = new ViewHolder();
			holder.txtNom = (TextView) view.findViewById(R.id.text_item_nom);
			holder.txtSerial = (TextView) view.findViewById(R.id.text_item_serial);
	       	view.setTag(holder);
		}else {
	       	holder = (ViewHolder) view.getTag();
		}
		
		// Only the serial text is set in this mode. The name field keeps whatever the inflated or
		// recycled row shows.
		if(BluetoothService.BOUCHON){
			switch (position) {
			case 0:
				holder.txtSerial.setText("X012345DEMO");
				break;
			
			case 1:
				holder.txtSerial.setText("MCPG005DEMO");
				break;
			case 2:
				holder.txtSerial.setText("ETOT-0123456789");
				break;
			}
			return view;
		}

		final BluetoothDevice device =  (BluetoothDevice) getItem(position);
		holder.txtSerial.setText(device.getName());
		
		//recherche dans la db du nom de devive
		CounterDAO dao = new CounterDAO(context);
		// The database is opened and closed once for every row drawn.
		dao.open();

		Counter counter = dao.getCounter(device.getName());
		if(counter == null) {
			holder.txtNom.setText("-");
		}else {
			holder.txtNom.setText(counter.getName());
		}
		dao.close();

		return view;
	}
	
	
}
