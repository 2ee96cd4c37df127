/*
 * Edits two fields of the sensor parameter array held by the base fragment's s: slot 1 is a tempo
 * in milliseconds set by a seek bar, and bit 0x40 of slot 2 is set by a checkbox. refreshInfo
 * copies the array into the widgets. Each user change reads the array, edits one slot, writes it
 * back with setParameters and calls refreshSaveButtonStatus.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;

public class ParametersCombo2ZeltAuto1BCounterFragment extends ParametersFragment {

    public static ParametersCombo2ZeltAuto1BCounterFragment newInstance(int instance, int channel) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);
        ParametersCombo2ZeltAuto1BCounterFragment fragment = new ParametersCombo2ZeltAuto1BCounterFragment();
        fragment.setArguments(args);
        fragment.setIndex(channel);
        return fragment;
    }

    private SeekBar mTempo;
    private TextView mTempoValue;
    private CheckBox mSaturation;

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);


        mTempo = (SeekBar) view.findViewById(R.id.combo2_parameter_tempo);
        mTempoValue = (TextView) view.findViewById(R.id.combo2_parameter_tempo_value);
        mSaturation = (CheckBox) view.findViewById(R.id.combo2_parameter_sat_obligatoire);

        mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // This updates the label only; the array is written when the drag ends. Progress p
                // shows (p + 20) * 10 ms, so progress 0 shows 200 ms and progress 5 shows 250 ms.
                mTempoValue.setText(getResources().getString(R.string.Tempo) +" "+ String.valueOf((progress + 20) * 10)+" ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] p = s.getParameters();
                p[1] = (seekBar.getProgress() + 20) * 10;
                s.setParameters(p);
                refreshSaveButtonStatus();
            }
        });

        mSaturation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The listener also fires for the setChecked calls in refreshInfo; until
                // init_finish is set those are skipped, so loading values does not rewrite slot 2.
                if(init_finish) {
                    // Bit 0x40 of parameter 2 is the saturation option
                    if (b) {
                        int[] p = s.getParameters();
                        p[2] |= 0x40;
                        s.setParameters(p);
                    } else {
                        int[] p = s.getParameters();
                        // Clears bit 0x40; as a 16-bit mask it also zeroes any bits above bit 15.
                        p[2] &= 0xffbf;
                        s.setParameters(p);
                    }
                    refreshSaveButtonStatus();
                }
            }
        });


    }

    @Override
    public void onResume() {
        // The widgets are filled from the current parameters before the base onResume runs.
        refreshInfo();
        super.onResume();
    }

    @Override
    protected void refreshInfo() {
        super.refreshInfo();


        if((s.getParameters()[2] & 0x40) > 0){
            mSaturation.setChecked(true);
        }
        else{
            mSaturation.setChecked(false);
        }
        mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + s.getParameters()[1] +" ms");
        // This is the inverse of the tempo mapping, with integer division: 250 ms and 255 ms both
        // give progress 5. When this moves the bar, onProgressChanged rewrites the label from the
        // progress, so 255 ms would then read 250 ms.
        mTempo.setProgress((s.getParameters()[1]/10)-20);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_zeltauto1b_parameters_fragment;
    }
}
