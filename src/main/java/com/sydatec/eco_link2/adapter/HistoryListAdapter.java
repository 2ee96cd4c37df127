/*
 * Shows one row per History, displaying its date formatted with Utils.datetimeHisto. The row at
 * the stored selected index is painted eco_green. The selection starts at 0, and removeSelection
 * sets it to -1, which matches no row.
 */
package com.sydatec.eco_link2.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.History;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.utilities.Utils;

/**
 * Adapter used to populate the History List view.
 */
public class HistoryListAdapter extends ArrayAdapter<Practice> {

    private final Context mContext;
    private final History[] mHistories;

    private int mSelectedItem = 0;

    public HistoryListAdapter(Context context, History[] histories) {
        super(context, R.layout.practice_list_item);
        mContext = context;
        mHistories = histories;
    }

    @Override
    public int getCount() {
        return mHistories == null ? 0 : mHistories.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call instead of reusing convertView. Rows that are not
        // selected therefore never keep an old highlight.
        View rowView = inflater.inflate(R.layout.history_list_item, parent, false);

        TextView dateView = (TextView) rowView.findViewById(R.id.history_date);

        History histo = mHistories[position];
        dateView.setText(Utils.datetimeHisto.format(histo.getDate()));

        // The adapter only stores the index. Callers have to refresh the list after changing it
        // for the highlight to move.
        if(mSelectedItem == position){
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.eco_green));
        }

        return rowView;
    }

    public void setSelectedItem(int index){
        mSelectedItem = index;
    }

    public void removeSelection() {
        mSelectedItem = -1;
    }

    public int getSelectedItem(){
        return mSelectedItem;
    }
}
