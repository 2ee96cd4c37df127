/*
 * Shows the gap between the phone's clock and the counter's clock and lets the user confirm or
 * cancel, reporting the choice to the target fragment. The gap is read from the Bluetooth
 * service's current counter when the view is built, so a counter must already be set there.
 */
package com.sydatec.eco_link2.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

import java.util.Date;

public class DiffDialog extends AbstractDialogFragment {

    private TextView device_time;
    private TextView counter_time;
    private TextView txt_diff;

    private Button Btn_confirm;
    private Button Btn_cancel;


    @Override
    protected int getLayoutResId() {
        return R.layout.datediff_dialog;
    }



    @Override
    protected void setupViews(View rootView){
        counter_time = (TextView) rootView.findViewById(R.id.counter_time);
        device_time = (TextView) rootView.findViewById(R.id.device_time);
        txt_diff = (TextView) rootView.findViewById(R.id.diff_time);

        Btn_confirm = (Button) rootView.findViewById(R.id.btn_confirm_diff);
        Btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel_diff);


        // The absolute gap in seconds is split into whole days, hours and minutes, dropping
        // leftover seconds: 90061 s gives 1 day, 1 hour and 1 minute (86400 + 3600 + 60 + 1).
        Long difference =  Math.abs( BluetoothService.getInstance().getCounter().getDiffDateSmartphoneSeconde()) ;
        int days = (int) (difference / (60 * 60 * 24));
        int hours = (int) ((difference - (days * (60 * 60 * 24))) / (60 * 60));
        int minutes = (int) ((difference - ((hours * (60 * 60)) + (days * (60 * 60 * 24)))) / 60);
        String diffe = "";
        // Days appear only when above zero, hours and minutes always; the plural string is used
        // above 1, so 0 takes the singular.
        diffe = days > 0 ? diffe + days + " " + getString(days > 1 ? R.string.days : R.string.day) + " " : diffe;
        diffe += hours + " " + getString(hours > 1 ? R.string.hours : R.string.hour) + " ";
        diffe += minutes + " " + getString(minutes > 1 ? R.string.minutes : R.string.minute);
        txt_diff.setText(diffe);

        Date device_curr = new Date();
        Date counter_curr = new Date();
        // The counter time keeps the sign of the gap: a gap of -120 s shows the counter two
        // minutes behind the phone.
        counter_curr.setTime(device_curr.getTime() + BluetoothService.getInstance().getCounter().getDiffDateSmartphoneSeconde()*1000L);

        device_time.setText(Utils.datetimeformat.format(device_curr));
        counter_time.setText(Utils.datetimeformat.format(counter_curr));

        // Ajout du listener sur le bouton
        Btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm and cancel send RESULT_OK and RESULT_CANCELED, with the activity's
                // intent, to the target fragment, which the caller must have set.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                dismiss();
            }
        });

        Btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
                dismiss();
            }
        });
    }

}
