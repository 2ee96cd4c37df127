/*
 * Shows one disabled row per value in mArrayMesurePractices. The label for each row comes from the
 * practice at the same index in the current counter held by the BluetoothService singleton. Both
 * sequences are read by position, so row i pairs the i-th value with the i-th practice. A missing
 * counter or a practice array shorter than the value list leaves that row's text empty.
 */
package com.sydatec.eco_link2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.services.BluetoothService;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Adapter used to populate the Practices List view.
 */
public class ResumeListAdapter extends ArrayAdapter<Practice> {

    private final Context mContext;
    private final ArrayList<Integer> mArrayMesurePractices;

    private int mSelectedItem = 0;


    public ResumeListAdapter(Context context, ArrayList<Integer> arrayMesurePractices) {
        super(context, R.layout.practice_list_item);
        mContext = context;
        mArrayMesurePractices = arrayMesurePractices;
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row is disabled, so none can be clicked or selected.
        return false;
    }

    @Override
    public int getCount() {
        return mArrayMesurePractices == null ? 0 : mArrayMesurePractices.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.resume_list_item, parent, false);
        final TextView mesureView = (TextView) rowView.findViewById(R.id.mesure);


        // setText in try.. because the current counter or its practices may be missing
        try {
            // Auto-unboxing a null entry throws NullPointerException, which leaves this row empty.
            final int mesure = mArrayMesurePractices.get(position);
            // practiceName holds the display string of the practice name. Only its comparison with
            // "nondefini" is used.
            String practiceName = Practice.stringFromPracticeName(BluetoothService.getInstance().getCounter().getPractices()[position].getName());


            // communication type 1 with an undefined practice name: show only the way
            if(BluetoothService.getInstance().getCounter().getmCounterTypeCommunication() == 1 && practiceName.equalsIgnoreCase("nondefini"))
            {
                // Example: for a way label W and a value of 1234, the text is W, then the
                // deux_point string, then 1234 formatted with the default locale's grouping, such
                // as "1,234" in an English locale.
                mesureView.setText(Practice.stringFromPracticeWay(BluetoothService.getInstance().getCounter().getPractices()[position].getWay())
                                  +getContext().getResources().getString(R.string.deux_point) + NumberFormat.getInstance().format(mesure));
            }
            else {
                // Builds the label as the practice name and its way separated by a space, then
                // adds the separator and the formatted value.
                final String text = getPracticeName(BluetoothService.getInstance().getCounter().getPractices()[position].getName()) + " " +
                                          Practice.stringFromPracticeWay(BluetoothService.getInstance().getCounter().getPractices()[position].getWay());

                mesureView.setText(text + getContext().getResources().getString(R.string.deux_point) + NumberFormat.getInstance().format(mesure));
            }

        }
        catch(NullPointerException  e) {
            // Raised when the service, its counter or a practice is null, including when
            // getPracticeName is passed a null name.
            mesureView.setText("");
        } catch (IndexOutOfBoundsException e) {
            // Raised when the practices array is shorter than the value list, since
            // ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException.
            mesureView.setText("");
        }


        return rowView;

    }

    /**
     * Maps each listed PracticeName to its string resource. Any other value falls back to the
     * undefined label.
     */
    private String getPracticeName(Practice.PracticeName practiceName) {

        switch(practiceName){

            case PEDESTRIAN:
                return getContext().getResources().getString(R.string.pedestrian);
            case BICYCLE:
                return getContext().getResources().getString(R.string.bicycle);
            case HORSE:
                return getContext().getResources().getString(R.string.horse);
            case AUTO:
                return getContext().getResources().getString(R.string.auto);
            case BUS:
                return getContext().getResources().getString(R.string.bus);
            case MINIVAN:
                return getContext().getResources().getString(R.string.minibus);
            case MOTORBIKE:
                return getContext().getResources().getString(R.string.moto);
            case KAYAK:
                return getContext().getResources().getString(R.string.kayak);
            case ESCOOTER:
                return getContext().getResources().getString(R.string.escooter);
            default:
                return getContext().getResources().getString(R.string.undefined);
        }
    }

    /**
     * The stored index is not read by getView, so it changes nothing on screen.
     */
    public void setSelectedItem(int index){
        mSelectedItem = index;
    }

    public int getSelectedItem(){
        return mSelectedItem;
    }
}
