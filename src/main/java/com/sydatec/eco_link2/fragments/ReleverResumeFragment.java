/*
 * Dialog summarising a reading from the counter held by BluetoothService: the counter name, start
 * and end dates, a formatted total and a per-practice list. Everything except the name comes from
 * the fragment arguments. The caller must supply dateBegin and dateEnd as values
 * Utils.datetimeHisto can format, an int total, and a serializable list under
 * arrayMesurePractices. Tapping the data area opens ChartActivity for the counter's serial number,
 * and the close icon dismisses the dialog.
 */
package com.sydatec.eco_link2.fragments;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.ChartActivity;
import com.sydatec.eco_link2.adapter.ResumeListAdapter;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ReleverResumeFragment extends AbstractDialogFragment {

    private ImageView closeResume;
    private ResumeListAdapter mAdapter;
    private ListView mListView;
    private TextView mName;
    private TextView mBeginDate;
    private TextView mEndDate;
    private TextView mTotal;
    private LinearLayout viewData;

    @Override
    protected int getLayoutResId() {
        return R.layout.relever_resume_fragment;
    }


    @Override
    protected void setupViews(View v) {
        mName = (TextView) v.findViewById(R.id.name);
        mBeginDate = (TextView) v.findViewById(R.id.begin_date);
        mEndDate = (TextView) v.findViewById(R.id.end_date);
        mTotal = (TextView) v.findViewById(R.id.total);
        mListView = (ListView) v.findViewById(R.id.list);
        viewData = (LinearLayout) v.findViewById(R.id.view_data);
        closeResume = (ImageView) v.findViewById(R.id.close_resume);
        mName.setText(BluetoothService.getInstance().getCounter().getName());
        mBeginDate.setText(Utils.datetimeHisto.format(getArguments().getSerializable("dateBegin")));
        mEndDate.setText(Utils.datetimeHisto.format(getArguments().getSerializable("dateEnd")));
        // NumberFormat uses the default locale, so 12345 shows as 12,345 in an English locale; if
        // the total key is absent, getInt returns 0.
        mTotal.setText("" + NumberFormat.getInstance().format(getArguments().getInt("total")));
        ArrayList mesPractices = (ArrayList) getArguments().getSerializable("arrayMesurePractices");
        mAdapter = new ResumeListAdapter(getActivity(), mesPractices);
        mListView.setAdapter(mAdapter);
        viewData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chart only while the service and a counter exist; ChartActivity
                // receives the counter's serial number under the serial extra.
                if (BluetoothService.getInstance() != null && BluetoothService.getInstance().getCounter() != null) {
                    Intent mess = new Intent(getActivity(), ChartActivity.class);
                    mess.putExtra("serial", BluetoothService.getInstance().getCounter().getSerialNumber());
                    getActivity().startActivity(mess);
                }
            }
        });
        closeResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
}
