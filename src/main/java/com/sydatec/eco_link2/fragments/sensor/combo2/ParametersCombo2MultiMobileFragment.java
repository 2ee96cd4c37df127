/*
 * Multimobile mode screen that keeps the mode in the low byte of parameter 8 and leaves the high
 * byte untouched. refreshInfo masks that byte, checks the matching radio button, then calls
 * refreshField, which shows the title, description, image and save button label of the checked
 * mode. changeMode writes the chosen mode into the low byte and sets with_tube, then calls
 * refreshInfo again so the view and the save button color follow the change.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;
import com.sydatec.eco_link2.models.Sensor;

public class ParametersCombo2MultiMobileFragment extends ParametersFragment{

    public static ParametersCombo2MultiMobileFragment newInstance(int instance, int index) {
        ParametersCombo2MultiMobileFragment pf = new ParametersCombo2MultiMobileFragment();

        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        pf.setArguments(args);
        pf.setIndex(index);
        return pf;
    }

    protected void setupViews(View view) {
        super.setupViews(view);
    }

    // Update the view based on the sensor parameters
    @Override
    public void onResume() {
        refreshInfo();
        super.onResume();
    }

    @Override
    protected void refreshInfo() {
        super.refreshInfo();
        // Logs the value in decimal and in hex, together with the sensor's hash code.
        Log.d("refreshInfo PARAM[8] ",s.getParameters()[8]+" "+Integer.toString(s.getParameters()[8],16)+" "+ s.hashCode());
        // The mask keeps only the low byte: 0x1203 gives 0x03, which is then matched against the
        // mode constants. An unmatched value leaves the buttons as they were.
        switch ((s.getParameters()[8]&0x00FF)) {
            case Sensor.MULTIMOBILE_PARAM_08_MULTI:
                ((RadioButton) getView().findViewById(R.id.multimobile_multi)).setChecked(true);
                break;
            case Sensor.MULTIMOBILE_PARAM_08_INDEPENDANTLY:
                ((RadioButton) getView().findViewById(R.id.multimobile_independantly)).setChecked(true);
                break;
            case Sensor.MULTIMOBILE_PARAM_08_BICYCLE:
                ((RadioButton) getView().findViewById(R.id.multimobile_bicycle)).setChecked(true);
                break;
            case Sensor.MULTIMOBILE_PARAM_08_PEDESTRIAN:
                ((RadioButton) getView().findViewById(R.id.multimobile_pedestrian)).setChecked(true);
                break;
            default:
                break;
        }
        // Runs after the radio button is checked, because refreshField reads the checked state of
        // the buttons, not the parameter.
        refreshField();
        refreshSaveButtonStatus();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_multimobile_parameters_fragment;
    }

    @Override
    protected void changeMode() {
        Log.d("Sensor CHANGE MODE ",s.getParameters()[8]+" "+Integer.toString(s.getParameters()[8],16));
        int[] param = s.getParameters();

        switch (radio_group_param_c2.getCheckedRadioButtonId()) {
            case R.id.multimobile_multi:
                // & binds tighter than |, so the low byte is cleared before the mode is ORed in.
                // With param[8] = 0x1203 and mode m, the result is 0x1200 | m.
                param[8] =  param[8] & 0xFF00 | Sensor.MULTIMOBILE_PARAM_08_MULTI;
                s.setParameters(param);
                // with_tube is true for every mode except pedestrian.
                with_tube = true;
                break;
            case R.id.multimobile_independantly:
                param[8] =  param[8] & 0xFF00 | Sensor.MULTIMOBILE_PARAM_08_INDEPENDANTLY;
                s.setParameters(param);
                with_tube = true;
                break;
            case R.id.multimobile_bicycle:
                param[8] =  param[8] & 0xFF00 | Sensor.MULTIMOBILE_PARAM_08_BICYCLE;
                s.setParameters(param);
                with_tube = true;
                break;
            case R.id.multimobile_pedestrian:
                param[8] = param[8] & 0xFF00 | Sensor.MULTIMOBILE_PARAM_08_PEDESTRIAN;
                s.setParameters(param);
                with_tube = false;
                break;
            default:
                break;
        }
        Log.d("Sensor CHANGE MODE ",s.getParameters()[8]+" "+Integer.toString(s.getParameters()[8],16));
        // Refreshes the radio button, the text and image fields, and the save button color from
        // the updated value.
        refreshInfo();
    }

    /**
     * Hides the four header and description views first, so each branch only turns on the views it
     * needs.
     */
    private void refreshField(){
        suitable_title.setVisibility(View.GONE);
        config_sensor_info_header.setVisibility(View.GONE);
        not_suitable_title.setVisibility(View.GONE);
        not_suitable_desc.setVisibility(View.GONE);
        if (((RadioButton) getView().findViewById(R.id.multimobile_pedestrian)).isChecked()) {
            config_name.setText(R.string.multimobile_pedestrian_mode);
            suitable_desc.setText(R.string.multimobile_pedestrian_desc);
            imageConfig.setImageResource(R.drawable.mm_pietons);
            info_config.setVisibility(View.VISIBLE);
            // Pedestrian is the only mode whose button reads as a plain save; the other three use
            // the "next" label.
            mSaveButton.setText(R.string.counter_parameter_save_button);
        }
        else if (((RadioButton) getView().findViewById(R.id.multimobile_bicycle)).isChecked()) {
            config_name.setText(R.string.multimobile_bicycle_mode);
            suitable_desc.setText(R.string.multimobile_bicycle_desc);
            imageConfig.setImageResource(R.drawable.mm_velos);
            info_config.setVisibility(View.VISIBLE);
            // Bicycle and independent modes also show the note about tubes.
            not_suitable_desc.setText(R.string.multimobile_asterisk_tubes);
            not_suitable_desc.setVisibility(View.VISIBLE);
            mSaveButton.setText(R.string.multimobile_next);
        }
        else if (((RadioButton) getView().findViewById(R.id.multimobile_multi)).isChecked()) {
            config_name.setText(R.string.multimobile_multi_mode);
            suitable_desc.setText(R.string.multimobile_multi_desc);
            imageConfig.setImageResource(R.drawable.mm_multi);
            info_config.setVisibility(View.VISIBLE);
            mSaveButton.setText(R.string.multimobile_next);
        }
        else if (((RadioButton) getView().findViewById(R.id.multimobile_independantly)).isChecked()) {
            config_name.setText(R.string.multimobile_independant_mode);
            suitable_desc.setText(R.string.multimobile_independant_desc);
            imageConfig.setImageResource(R.drawable.mm_indep);
            info_config.setVisibility(View.VISIBLE);
            not_suitable_desc.setText(R.string.multimobile_asterisk_tubes);
            not_suitable_desc.setVisibility(View.VISIBLE);
            mSaveButton.setText(R.string.multimobile_next);
        }
        else {
            mSaveButton.setText(R.string.counter_parameter_save_button);
            info_config.setVisibility(View.GONE);
        }
    }
}
