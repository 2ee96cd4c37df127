/*
 * Fills a grid with labelled icons, pairing web[i] with Imageid[i] by position. getCount uses
 * web.length, so Imageid must be at least as long. Each cell is tagged with its position, and a
 * recycled cell is reused only when its tag matches. The modem cell is greyed out when the current
 * counter reports no modem available.
 */
package com.sydatec.eco_link2.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

public class ToolsFragmentAdapter extends BaseAdapter{

	private Context mContext;
	 
	// Keep all Images in array
	private final int[] Imageid;

	private final String[] web;
 
	// Constructor
	public ToolsFragmentAdapter(Context c,String[] web,int[] Imageid ){
	    mContext = c;
	    this.Imageid = Imageid;
	    this.web = web;

	}
	

	@Override
	public int getCount() {
		return web.length;
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed, and callers only work with positions.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {


	       LayoutInflater mInflater = (LayoutInflater)
	                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View grid;


	        // Label and icon are set only when a cell is inflated for its position. A convertView
	        // recycled from the same position is returned as it is.
	        if(convertView==null || !Integer.valueOf(position).equals(convertView.getTag())){
	
	            grid = new View(mContext);
	            grid = mInflater.inflate(R.layout.tools_fragment_grid_single, null);
	            // The tag records which position this cell was built for, and the reuse check
	            // compares against it.
	            grid.setTag(position);

	            TextView textView = (TextView) grid.findViewById(R.id.grid_text);

	            ImageView grid_image =  (ImageView) grid.findViewById(R.id.grid_image);

	            textView.setText(web[position]);
	            grid_image.setImageResource(Imageid[position]);

				// Only the modem icon's cell depends on the counter's state.
				if(Imageid[position] == R.drawable.ic_modem) {
					try {
						// When the service has no counter, the NullPointerException is caught and
						// the cell keeps its normal colours.
						if (!BluetoothService.getInstance().getCounter().testModemAvailable()) {
							int lightGreyColor = ContextCompat.getColor(parent.getContext(), R.color.eco_light_grey);
							Utils.changeColor(grid_image, lightGreyColor);
							textView.setTextColor(lightGreyColor);
						}
					} catch(NullPointerException e){}
				}
	        }
	        else {
	        	// The cell was built for this same position, so its label and icon are already
	        	// set.
	        	grid = convertView;
	        }
	       
	       return grid;

	}
}
