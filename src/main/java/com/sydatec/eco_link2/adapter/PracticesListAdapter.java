package com.sydatec.eco_link2.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.Practice;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Adapter used to populate the Practices List view
 */
public class PracticesListAdapter extends ArrayAdapter<Practice> {

    private final Context mContext;
    private ArrayList<Practice> mPractices;
    /**
     * Previous list from setPractices, used to flash rows whose count changed. Null until the
     * first setPractices call.
     */
    public ArrayList<Practice> mOldPractices;

    /**
     * Mode 2 hides the way column.
     */
    private int aggregate_mode = 0;

    public PracticesListAdapter(Context context, ArrayList<Practice> practices) {
        super(context, R.layout.practice_list_item);
        mContext = context;
        mPractices = practices;
    }

    @Override
    public int getCount() {
        return mPractices == null ? 0 : mPractices.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean changed = false;
        final View rowView = inflater.inflate(R.layout.practice_list_item, parent, false);

        TextView wayView = (TextView) rowView.findViewById(R.id.practice_way);
        TextView CountView = (TextView) rowView.findViewById(R.id.practice_count);

        if(aggregate_mode == 2){
            wayView.setVisibility(View.GONE);
        }

        // setText in try.. because the practice data may be missing
        try {
            Practice practice = mPractices.get(position);
            wayView.setText(Practice.stringFromPracticeWay(practice.getWay()));
            CountView.setText("" + NumberFormat.getInstance().format(practice.getCount()));

            // Only positions that exist in both lists are compared, so newly added rows never
            // flash.
            if(mOldPractices != null && mOldPractices.size() > position) {
                changed = !(mOldPractices.get(position).getCount() == mPractices.get(position).getCount());
                Log.i(getClass().getSimpleName(), changed + " - " + mOldPractices.get(position).getCount() + " - " + mPractices.get(position).getCount());


                if( !(mOldPractices.get(position).getCount() == mPractices.get(position).getCount()) ){
                    final int elapsedTime = 1000; //time to display update in ms
                    rowView.setBackgroundResource(R.color.eco_green); //color when a change appears
                    // Storing the new entry stops later redraws of this row from flashing again
                    // until its count changes once more.
                    mOldPractices.set(position, mPractices.get(position)); //get the count before it change

                    //After some time, the color reset to default
                    new Handler().postDelayed(new Runnable() {
                        public void run() {// Changes to its original background at end
                            if (rowView != null)
                                rowView.setBackgroundResource(android.R.color.transparent); //get back to default color when the update it done
                        }
                    }, elapsedTime); //end of runnable
                }
            }

        }
        catch(NullPointerException e) {
            return null;
        }

        return rowView;
    }

    public void setPractices(ArrayList<Practice> pratices) {
        // Keeps the outgoing list so getView can compare old and new counts per position.
        mOldPractices = mPractices; // get the current practices before it was replace by the new updated practices
        mPractices = pratices;
        notifyDataSetChanged();
    }

    public int getAggregate_mode() {
        return aggregate_mode;
    }

    public void setAggregate_mode(int aggregate_mode) {
        this.aggregate_mode = aggregate_mode;
    }
}
