/*
 * Edits ten sensor parameters as four-digit hexadecimal text fields and sends the edited sensor to
 * the Bluetooth service. initSensor fills two sensors: s, the working copy that the text watchers
 * write into, and s_init, the last saved state. refreshSaveButtonStatus compares the two and
 * colors the save button orange when they differ and green when they match. Save posts message 21
 * with s to the bound service. Reply 22 copies s into s_init so the button turns green again, and
 * reply 23 shows a failure toast.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.models.Sensor;
import com.sydatec.eco_link2.services.BluetoothService;

import java.util.Arrays;

public class ParametersCombo2Hexa extends BaseFragment {

    /** Bluetooth structures **/
    // Receives the Bluetooth service replies in BluetoothServiceHandler
    protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());
    private Button mSaveButton;
    protected Sensor s;
    /**
     * Baseline for refreshSaveButtonStatus, holding the values last confirmed saved; it is only
     * updated when the service answers 22.
     */
    protected Sensor s_init;
    protected int index;

    /**
     * Field i edits s.getParameters()[i], for i from 0 to 9.
     */
    private EditText[] List_P;

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_hexa;
    }

    private class GenericTextWatcher implements TextWatcher
    {
        private TextView view;
        private int index;
        public GenericTextWatcher(View view, int index)
        {
            this.view = (TextView) view;
            this.index = index;
        }
        @Override
        public void afterTextChanged(Editable editable) {
            int maxlength = 4;
            // Keeps one 16-bit value of four hex digits, so "12345" becomes "1234". The setText
            // call fires onTextChanged again, and the parameter is then parsed from the shortened
            // text.
            if (view.getText().length() > maxlength){
                view.setText(view.getText().toString().substring(0, maxlength));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // Parses base 16, so "00FF" gives 255. Empty or non-hex text throws
                // NumberFormatException, which is caught: the parameter keeps its old value and
                // the button color is not refreshed.
                s.getParameters()[index] = Integer.parseInt(charSequence.toString(),16);
                refreshSaveButtonStatus();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    protected void setupViews(View view) {
        Bundle args = getArguments();
        // A fragment built by newInstance already has s. A recreated fragment has empty fields and
        // finds its sensor again by the index stored in the arguments.
        if (s == null) initSensor(args.getInt("index"), null, null);

        List_P = new EditText[10];
        List_P[0] = (EditText) view.findViewById(R.id.parameter_value0);
        List_P[1] = (EditText) view.findViewById(R.id.parameter_value1);
        List_P[2] = (EditText) view.findViewById(R.id.parameter_value2);
        List_P[3] = (EditText) view.findViewById(R.id.parameter_value3);
        List_P[4] = (EditText) view.findViewById(R.id.parameter_value4);
        List_P[5] = (EditText) view.findViewById(R.id.parameter_value5);
        List_P[6] = (EditText) view.findViewById(R.id.parameter_value6);
        List_P[7] = (EditText) view.findViewById(R.id.parameter_value7);
        List_P[8] = (EditText) view.findViewById(R.id.parameter_value8);
        List_P[9] = (EditText) view.findViewById(R.id.parameter_value9);

        for (int i = 0; i < 10; i++) {
            // AllCaps keeps hex letters upper case, both as typed and in the text set below;
            // parseInt accepts either case.
            List_P[i].setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            // Left-pads to four digits, so 0x1A gives "1a", then "001a", shown as "001A". Longer
            // hex strings are left as they are here.
            String two_b = Integer.toHexString(s.getParameters()[i]);
            if (two_b.length() < 4) {
                char[] zero = new char[4-two_b.length()];
                Arrays.fill(zero,'0');
                two_b = new String(zero).concat(two_b);
            }
            List_P[i].setText(two_b);
            // The watcher is attached after setText, so filling the field does not write back into
            // s or refresh the button.
            List_P[i].addTextChangedListener(new GenericTextWatcher((List_P[i]),i));
        }

        mSaveButton = (Button) view.findViewById(R.id.counter_parameter_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSensorParameters(s);
                // The button still shows modified here, because s_init only changes when reply 22
                // arrives.
                refreshSaveButtonStatus();
            }
        });

        refreshSaveButtonStatus();
    }

    /**
     * Set sensor parameters
     **/
    public void setSensorParameters(Sensor sensor) {
        // When the service is not bound, nothing is sent and the user gets no feedback.
        if (!mBoundedToBluetoothService)
            return;
        Message msg;
        try {
            // Request 21 carries the sensor; its replies, 22 for success and 23 for failure, reach
            // BluetoothServiceHandler through replyTo.
            msg = Message.obtain(null, 21);
            msg.replyTo = mMessenger;
            Bundle b = new Bundle();
            b.putParcelable("com.sydatec.ecolink.EXTRAS_SENSOR", sensor);
            msg.setData(b);
            mBluetoothService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Factory
    public static ParametersCombo2Hexa newInstance(int instance, Integer sensor_id, Sensor s, Sensor s_init) {
        ParametersCombo2Hexa pf = new ParametersCombo2Hexa();

        Bundle args = new Bundle();
        // The sensors live in fields, not in the bundle. The arguments keep the instance number
        // and the sensor's index, from which a screen the system recreates looks its sensor up.
        args.putInt("argsInstance", instance);

        pf.setArguments(args);
        // initSensor must run before the index is stored, because the index is read from pf.s.
        // Precondition: sensor_id matches a sensor of the counter, or is null with a non-null s.
        pf.initSensor(sensor_id, s, s_init);
        args.putInt("index", pf.s.getIndex());
        return pf;
    }

    /**
     * With an id, clones the matching sensor twice and gives each copy its own new ten-element
     * parameter array, so edits to s never reach s_init through a shared array. Without an id, the
     * given sensors are used as they are. When no sensor matches, both fields are left unchanged.
     */
    protected void initSensor(Integer sensor_id, Sensor sens, Sensor sens_init){
        if (sensor_id != null) {
            for (Sensor sensor: BluetoothService.getInstance().getCounter().getSensors()) {
                if (sensor.getIndex() == sensor_id) {
                    this.s = (Sensor) sensor.clone();
                    this.s_init = (Sensor) sensor.clone();
                    int[] tab = this.s.getParameters();
                    this.s.setParameters(new int[]{tab[0], tab[1], tab[2], tab[3], tab[4],
                            tab[5], tab[6], tab[7], tab[8], tab[9]});
                    this.s_init.setParameters(new int[]{tab[0], tab[1], tab[2], tab[3], tab[4],
                            tab[5], tab[6], tab[7], tab[8], tab[9]});
                    break;
                }
            }
        } else {
            this.s = sens;
            this.s_init = sens_init;
        }
    }


    protected class BluetoothServiceHandler extends BaseFragment.BluetoothServiceHandler {
        @Override
        public void handleMessage(Message msg) {
            // Index for the copy loop of the success case.
            int i= 0;
            try {
                switch (msg.what) {

                    case 22:
                        Toast.makeText(getActivity(), R.string.set_sensor_parameters_success, Toast.LENGTH_SHORT).show();
                        // With communication type 1 only sensitivity and tempo are copied,
                        // matching what refreshSaveButtonStatus compares when mSensibilite is set.
                        // Otherwise each parameter is copied in place into s_init's array.
                        if (BluetoothService.getInstance().getCounterTypeCommunication() == 1) {
                            s_init.setmSensibilite(s.getmSensibilite());
                            s_init.setmTempo(s.getmTempo());
                        }
                        else {
                            while (i < s.getParameters().length){
                                s_init.getParameters()[i] =  s.getParameters()[i];
                                i++;
                            }
                        }

                        refreshSaveButtonStatus();
                        break;
                    case 23:
                        Toast.makeText(getActivity(), R.string.set_sensor_parameters_failed, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (NullPointerException e){
            }
        }
    }

    public void refreshSaveButtonStatus() {
        boolean modified = false;
        // A null sensitivity selects the comparison of parameters element by element; the loop
        // assumes that s_init has at least as many parameters as s.
        if(s.getmSensibilite()==null) {
            for(int i = 0; i < s.getParameters().length; i++) {
                if (s.getParameters()[i] != s_init.getParameters()[i]) {
                    modified = true;
                    break;
                }
            }
        } else {
            // When sensitivity is set, only sensitivity and tempo count as changes, and parameter
            // edits are not compared.
            if (s.getmSensibilite() != s_init.getmSensibilite() || s.getmTempo() != s_init.getmTempo() )
                modified = true;
        }
        if (modified )
            mSaveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
        else
            mSaveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
    }
}
