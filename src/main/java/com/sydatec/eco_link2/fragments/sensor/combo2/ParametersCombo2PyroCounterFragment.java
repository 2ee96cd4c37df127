/*
 * Pyro sensor settings. Parameter 2 packs the range mode in bits 0 to 3 and bit 8, and a grouping
 * flag in bit 4 (0x10). Parameter 1 holds the tempo in milliseconds. Slider progress p maps to
 * (p+40)*10 ms, so 0 gives 400 ms. refreshInfo pushes the stored values into the radio buttons,
 * the checkbox and the slider. The listeners write user edits back into s and recolor the save
 * button. changeMode resets the tempo to its default and replaces the mode bits.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;
import com.sydatec.eco_link2.models.Sensor;

public class ParametersCombo2PyroCounterFragment extends ParametersFragment {

    private SeekBar mTempo;
    private TextView mTempoValue;
    private CheckBox mGroup;

    public static ParametersCombo2PyroCounterFragment newInstance(int instance, int index) {
        ParametersCombo2PyroCounterFragment pf = new ParametersCombo2PyroCounterFragment();

        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        pf.setArguments(args);
        pf.setIndex(index);
        return pf;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_pyro_parameters_fragment;
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        mTempo = (SeekBar) view.findViewById(R.id.combo2_parameter_pyro_tempo);
        mTempoValue = (TextView) view.findViewById(R.id.combo2_parameter_pyro_tempo_value);


        mGroup = (CheckBox) view.findViewById(R.id.combo2_parameter_pyro_group);
        mGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // refreshInfo's setChecked also fires this listener. Parameters change only while
                // init_finish is set.
                if (init_finish) {
                    if (isChecked) {
                        int[] param = s.getParameters();
                        // Sets bit 4 and keeps every other bit.
                        param[2] = param[2] | 0x10;
                        s.setParameters(param);
                    } else {
                        int[] param = s.getParameters();
                        // Clears bit 4 and any bit above 0xFFFF, so 0x0112 becomes 0x0102.
                        param[2] = (param[2] & 0xffef);
                        s.setParameters(param);

                    }
                    refreshSaveButtonStatus();
                }
            }
        });

        mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Only the label follows the drag: progress 10 shows 500 ms. The parameter is
                // written when the touch ends.
                mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + String.valueOf((progresValue + 40) * 10) + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] param = s.getParameters();
                // Same mapping as the label: progress 5 stores 450.
                param[1] = (seekBar.getProgress()+40)*10;
                s.setParameters(param);
                refreshSaveButtonStatus();

            }
        });

        // With ".CP" in the hardware version, very short range is the only one of the five range
        // buttons handled here that stays enabled.
        if (s.getHardwareVersion().contains(".CP")) {
            view.findViewById(R.id.radio_button_short_range).setEnabled(false);
            view.findViewById(R.id.radio_button_medium_range).setEnabled(false);
            view.findViewById(R.id.radio_button_long_range).setEnabled(false);
            view.findViewById(R.id.radio_button_crowd_algorithm).setEnabled(false);
        }


    }

    // Update the view based on the sensor parameters
    @Override
    public void onResume() {
        refreshInfo();
        super.onResume();
    }

    protected void refreshInfo() {
        super.refreshInfo();
        Log.d("refreshInfo PARAM[2] ",s.getParameters()[2]+" "+Integer.toString(s.getParameters()[2],16)+" "+ s.hashCode());
        // The mask 0x01EF drops the grouping bit 4, so 0x0112 becomes 0x0102 and selects medium
        // range. If bits 5 to 7 are set, no case matches.
        switch ((s.getParameters()[2] & 0x01EF)) {
            case 0x100:
                ((RadioButton) getView().findViewById(R.id.radio_button_very_short_range)).setChecked(true);
                break;
            case 0x101:
                ((RadioButton) getView().findViewById(R.id.radio_button_short_range)).setChecked(true);
                break;
            case 0x102:
                ((RadioButton) getView().findViewById(R.id.radio_button_medium_range)).setChecked(true);
                break;
            case 0x103:
                ((RadioButton) getView().findViewById(R.id.radio_button_long_range)).setChecked(true);
                break;
            case 0x108:
                ((RadioButton) getView().findViewById(R.id.radio_button_crowd_algorithm)).setChecked(true);
                break;
            default:
                break;
        }
        if ((s.getParameters()[2] & 0x10) == 0x10) {
            mGroup.setChecked(true);
        }
        else {
            mGroup.setChecked(false);
        }
        mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + s.getParameters()[1] + " ms");
        // Inverse of the slider mapping with integer division: 455 ms gives 45 - 40 = 5. If the
        // progress changes, onProgressChanged rewrites the label as (p+40)*10, so 455 would show
        // as 450.
        mTempo.setProgress(s.getParameters()[1]/10-40);
        refreshSaveButtonStatus();
    }

    protected void changeMode() {
        Log.d("Sensor CHANGE MODE ",s.getParameters()[2]+" "+Integer.toString(s.getParameters()[2],16));
        int[] param = s.getParameters();
        // The tempo goes back to the default on every mode change, even when the checked id
        // matches no case.
        param[1] = Sensor.PYRO_DEFAUT_TEMPO;
        switch (radio_group_param_c2.getCheckedRadioButtonId()) {
            case R.id.radio_button_very_short_range:
                // The mask 0xfe00 clears bits 0 to 8, grouping bit 0x10 included, before the mode
                // constant is ORed in; 0x0312 becomes 0x0200 plus the constant.
                param[2] = (param[2] & 0xfe00) | Sensor.PYRO_PARAM_03_VERY_SHORT_RANGE;
                s.setParameters(param);
                break;
            case R.id.radio_button_short_range:
                param[2] = (param[2] & 0xfe00) | Sensor.PYRO_PARAM_03_SHORT_RANGE;
                s.setParameters(param);
                break;
            case R.id.radio_button_medium_range:
                param[2] = (param[2] & 0xfe00) | Sensor.PYRO_PARAM_03_MEDIUM_RANGE;
                s.setParameters(param);
                break;
            case R.id.radio_button_long_range:
                param[2] = (param[2] & 0xfe00) | Sensor.PYRO_PARAM_03_LONG_RANGE;
                s.setParameters(param);
                break;
            case R.id.radio_button_crowd_algorithm:
                param[2] = (param[2] & 0xfe00) | Sensor.PYRO_PARAM_03_CROWD_ALGORITHM;
                s.setParameters(param);
                break;
            default:
                break;
        }
        Log.d("Sensor CHANGE MODE ",s.getParameters()[2]+" "+Integer.toString(s.getParameters()[2],16));
        // Re-reads parameters 1 and 2, so the slider, checkbox, radio buttons and save button
        // color show the reset tempo and the new mode.
        refreshInfo();
    }
}
