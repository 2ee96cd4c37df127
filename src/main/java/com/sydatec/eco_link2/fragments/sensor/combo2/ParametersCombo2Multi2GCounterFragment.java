/*
 * Parameters screen where radio buttons select the sensor mode stored in parameter 0: normal is 0,
 * auto cico is 2 and auto cico hiho is 3. refreshInfo reads the value and checks the matching
 * button. changeMode writes the value of the checked button and then refreshes, so the save button
 * color follows the edit.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;

public class ParametersCombo2Multi2GCounterFragment extends ParametersFragment {
    public static ParametersCombo2Multi2GCounterFragment newInstance(int instance, int index) {
        ParametersCombo2Multi2GCounterFragment pf = new ParametersCombo2Multi2GCounterFragment();

        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        pf.setArguments(args);
        // The index is stored on the fragment, not in the arguments bundle.
        pf.setIndex(index);
        return pf;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_multi2g_parameters_fragment;
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
    }

    // Update the view based on the sensor parameters
    @Override
    public void onResume() {
        refreshInfo();
        super.onResume();
    }

    protected void refreshInfo() {
        super.refreshInfo();
        // Any other value, 1 included, leaves the radio buttons as they were.
        switch (s.getParameters()[0]) {
            case 0:
                ((RadioButton) getView().findViewById(R.id.radio_button_normal)).setChecked(true);
                break;
            case 2:
                ((RadioButton) getView().findViewById(R.id.radio_button_auto_cico)).setChecked(true);
                break;
            case 3:
                ((RadioButton) getView().findViewById(R.id.radio_button_auto_cico_hiho)).setChecked(true);
                break;
            default:
                break;
        }
        refreshSaveButtonStatus();
    }

    protected void changeMode() {

        // The array is changed in place and set back on s.
        int[] param = s.getParameters();

        switch (radio_group_param_c2.getCheckedRadioButtonId()) {
            case R.id.radio_button_normal:
                param[0] = 0;
                s.setParameters(param);
                break;
            case R.id.radio_button_auto_cico:
                param[0] = 2;
                s.setParameters(param);
                break;
            case R.id.radio_button_auto_cico_hiho:
                param[0] = 3;
                s.setParameters(param);
                break;
            default:
                break;
        }

        // Re-reads parameter 0, so the view and the save button color match the new value.
        refreshInfo();
    }
}
