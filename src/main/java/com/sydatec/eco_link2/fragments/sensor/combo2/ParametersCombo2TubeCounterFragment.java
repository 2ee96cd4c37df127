/*
 * Edits a tube counter's settings, which live in an int array read with s.getParameters() and
 * written back with s.setParameters(). Slot 1 holds a delay in ms, slot 3 a max cycle speed in
 * km/h, and slots 4 and 5 two max wheelbases in tenths of a metre. Slot 2 is a bitfield holding
 * the configuration code and the speed-enable bit 0x20, and slot 6 marks the high-vehicle roadway
 * variant. setupViews binds the controls and installs listeners that write one slot when the user
 * lets go. refreshInfo pushes the array back into the controls, and changeMode resets the numeric
 * slots to defaults before rewriting slots 2 and 6 from the checked radio button.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;
import com.sydatec.eco_link2.models.Sensor;

/**
 * Paramètres COMBO2 en version TUBE.
 */
public class ParametersCombo2TubeCounterFragment extends ParametersFragment {

    /**
     * Slider for slot 1, where progress p stands for (p + 20) * 10 ms, so progress 0 is 200 ms and
     * progress 5 is 250 ms.
     */
    private SeekBar mTempo;
    private TextView mTempoValue;

    /**
     * Slider for slot 3, offset by 5 so that progress 0 is 5 km/h; it is enabled only while
     * mSpeedValue is checked.
     */
    private SeekBar MSpeed;
    /**
     * Checkbox that both toggles bit 0x20 of slot 2 and serves as the label showing the max speed
     * value.
     */
    private CheckBox mSpeedValue;

    /**
     * Sliders for slots 4 and 5 are offset by 2 and shown in metres after dividing by 10, so
     * progress 13 stores 15 and displays 1.5 m.
     */
    private SeekBar mEmpatVelo;
    private TextView mEmpatVeloValue;

    private SeekBar mEmpatAuto;
    private TextView mEmpatAutoValue;

    /**
     * Row holding the max car wheelbase controls, hidden below for some references.
     */
    private LinearLayout tube_max_car_wheelbase;

    /**
     * The position goes into the arguments under "argsInstance", and setIndex sets the index.
     */
    public static ParametersCombo2TubeCounterFragment newInstance(int position, int index) {

        Bundle args = new Bundle();
        args.putInt("argsInstance", position);
        ParametersCombo2TubeCounterFragment fragment = new ParametersCombo2TubeCounterFragment();
        fragment.setArguments(args);
        fragment.setIndex(index);
        return fragment;

    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);

        mTempo = (SeekBar) v.findViewById(R.id.combo2_parameter_tempo);
        mTempoValue = (TextView) v.findViewById(R.id.combo2_parameter_tempo_value);

        mEmpatVelo = (SeekBar) v.findViewById(R.id.combo2_parameter_empat_velo);
        mEmpatVeloValue = (TextView) v.findViewById(R.id.combo2_parameter_empat_max_velo);

        mEmpatAuto = (SeekBar) v.findViewById(R.id.combo2_parameter_empat_auto);
        mEmpatAutoValue = (TextView) v.findViewById(R.id.combo2_parameter_empat_max_auto);

        tube_max_car_wheelbase = (LinearLayout) v.findViewById(R.id.tube_max_car_wheelbase);

        MSpeed = (SeekBar) v.findViewById(R.id.combo2_parameter_max_speed);
        mSpeedValue = (CheckBox) v.findViewById(R.id.combo2_parameter_max_speed_activate);

        // The reference is upper-cased first, so a lower-case t also hides the row; no branch here
        // shows it again.
        if (s.getReference().toUpperCase().contains("T")) {
            tube_max_car_wheelbase.setVisibility(View.GONE);
        }
        mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging, and the array is written once in
                // onStopTrackingTouch. setProgress calls from refreshInfo can also fire this
                // callback and rewrite the label from the slider position.
                mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + String.valueOf((progress + 20) * 10) + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Android calls onStopTrackingTouch only at the end of a touch drag, so
                // refreshInfo's setProgress calls never write the array here. Slot 1 gets the same
                // (p + 20) * 10 value the label shows.
                int[] tmpParam = s.getParameters();
                tmpParam[1] = (seekBar.getProgress() + 20) * 10;
                s.setParameters(tmpParam);
                refreshSaveButtonStatus();
            }
        });

        mSpeedValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in refreshField also fires this listener, but the guard makes it
                // ignore every change until init_finish is true, so early syncing touches neither
                // slot 2 nor the save button.
                if (init_finish) {
                    if (isChecked) {
                        int[] param = s.getParameters();
                        // bit 0x20 enables the max cycle speed
                        param[2] = param[2] | 0x20;
                        s.setParameters(param);

                        // The label shows the speed stored in slot 3 rather than the slider
                        // position, the same text refreshInfo builds.
                        mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + s.getParameters()[3] + " km/h");

                        MSpeed.setEnabled(true);
                    } else {
                        int[] param = s.getParameters();
                        // 0xFFDF clears the max cycle speed bit 0x20 and also drops
                        // everything above bit 15. For example, 0x1121 becomes 0x1101.
                        param[2] = param[2] & 0xFFDF;
                        s.setParameters(param);

                        mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate)
                                + " " + getResources().getString(R.string.max_cycle_speed_non_actif));

                        // Only the enable bit is cleared and slot 3 keeps its value, so checking
                        // the box again brings the old speed back.
                        MSpeed.setEnabled(false);
                    }
                    refreshSaveButtonStatus();
                }

            }
        });

        MSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the +5 offset, so progress 25 shows 30 km/h.
                mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + String.valueOf(progress + 5) + " km/h");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] tmpParam = s.getParameters();
                // Uses the same offset as the label, so progress 25 stores 30.
                tmpParam[3] = seekBar.getProgress() + 5;
                s.setParameters(tmpParam);
                refreshSaveButtonStatus();
            }
        });

        mEmpatVelo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 8 gives 10 tenths, shown as 1.0 m.
                mEmpatVeloValue.setText(getResources().getString(R.string.empat_max_velo) + " " + String.valueOf((progress + 2) / 10.0) + " m");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] tmpParam = s.getParameters();
                // Stored in tenths of a metre, so progress 8 writes 10.
                tmpParam[4] = seekBar.getProgress() + 2;
                s.setParameters(tmpParam);
                refreshSaveButtonStatus();
            }
        });

        mEmpatAuto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEmpatAutoValue.setText(getResources().getString(R.string.empat_max_auto) + " " + String.valueOf((progress + 2) / 10.0) + " m");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] tmpParam = s.getParameters();
                // Same encoding as slot 4, but written to slot 5.
                tmpParam[5] = seekBar.getProgress() + 2;
                s.setParameters(tmpParam);
                refreshSaveButtonStatus();
            }
        });
    }

    @Override
    public void onResume() {
        // Refreshes before super.onResume, so the controls reflect the array each time the
        // fragment resumes.
        refreshInfo();
        super.onResume();
    }

    @Override
    protected void refreshInfo() {
        super.refreshInfo();

        // the low 9 bits of parameter 2 hold the tube configuration, with the max cycle speed bit
        // 0x20: the bikeways may have it on, and roadway with it on is stored as 0x123, like the
        // multi-use path (only the high-vehicle variant stays told apart, by parameter 6)
        switch (s.getParameters()[2] & 0b111111111) {
            case 0x101:
            case 0x121:
                ((RadioButton) getView().findViewById(R.id.tube_config_bikeway)).setChecked(true);
                break;
            case 0x111:
            case 0x131:
                ((RadioButton) getView().findViewById(R.id.tube_config_bikeway_high_traffic)).setChecked(true);
                break;
            case 0x103:
                // Code 0x103 alone does not separate roadway from its high-vehicle variant, so
                // slot 6 decides.
                if (s.getParameters()[6] == Sensor.TUBE_PARAM7_roadway_high_vehicle) {
                    ((RadioButton) getView().findViewById(R.id.tube_config_roadway_high_vehicle)).setChecked(true);
                } else {
                    ((RadioButton) getView().findViewById(R.id.tube_config_roadway)).setChecked(true);
                }
                break;
            case 0x123:
                ((RadioButton) getView().findViewById(s.getParameters()[6] == Sensor.TUBE_PARAM7_roadway_high_vehicle
                        ? R.id.tube_config_roadway_high_vehicle : R.id.tube_config_multi_use_path)).setChecked(true);
                break;
        }


        // Must run before the checkbox test below, because it sets the checkbox from bit 0x20 of
        // slot 2.
        refreshField();

        mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + s.getParameters()[1] + " ms");
        // Inverse of the slider formula using integer division: 250 ms gives progress 5, and so
        // does 255 ms.
        mTempo.setProgress(s.getParameters()[1] / 10 - 20);

        mEmpatVeloValue.setText(getResources().getString(R.string.empat_max_velo) + " " + String.valueOf(s.getParameters()[4] / 10.0) + " m");
        // A stored 15 tenths gives progress 13.
        mEmpatVelo.setProgress(s.getParameters()[4] - 2);

        mEmpatAutoValue.setText(getResources().getString(R.string.empat_max_auto) + " " + String.valueOf(s.getParameters()[5] / 10.0) + " m");
        mEmpatAuto.setProgress(s.getParameters()[5] - 2);

        // A stored 30 km/h gives progress 25.
        MSpeed.setProgress(s.getParameters()[3] - 5);
        // refreshField has just set this checkbox from bit 0x20, so the label and the slider's
        // enabled state match the stored bit.
        if (mSpeedValue.isChecked()) {
            mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + s.getParameters()[3] + " km/h");
            MSpeed.setEnabled(true);
        } else {
            mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate)
                    + " " + getResources().getString(R.string.max_cycle_speed_non_actif));
            MSpeed.setEnabled(false);
        }
        refreshSaveButtonStatus();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_tube_parameters_fragment;
    }

    @Override
    protected void changeMode() {

        int[] param = s.getParameters();

        // Every configuration change resets slots 1, 3, 4 and 5 to the Sensor defaults, replacing
        // any tuned delay, speed and wheelbases.
        param[1] = Sensor.TUBE_DEFAUT_TEMPO;
        param[3] = Sensor.TUBE_DEFAUT_MAX_CYCLE_SPEED;
        param[4] = Sensor.TUBE_DEFAUT_EMPAT_VELO;
        param[5] = Sensor.TUBE_DEFAUT_EMPAT_AUTO;

        // When the checked id matches no case, slots 2 and 6 stay unchanged and setParameters is
        // not called here.
        int selectedId = radio_group_param_c2.getCheckedRadioButtonId();

        switch (selectedId) {
            case R.id.tube_config_roadway:
                // 0xFE00 keeps bits 9–15 and replaces the low 9 bits with the
                // configuration code, so 0x2301 becomes 0x2303. This also rewrites bit 0x20: 0x123
                // sets it, and the other codes clear it.
                param[2] = (param[2] & 0xFE00) | Sensor.TUBE_PARAM_03_roadway;
                param[6] = Sensor.TUBE_PARAM7;
                s.setParameters(param);
                break;
            case R.id.tube_config_roadway_high_vehicle:
                // Writes the same code as roadway; only slot 6 marks the high-vehicle variant.
                param[2] = (param[2] & 0xFE00) | Sensor.TUBE_PARAM_03_roadway;
                param[6] = Sensor.TUBE_PARAM7_roadway_high_vehicle;
                s.setParameters(param);
                break;
            case R.id.tube_config_bikeway:
                param[2] = (param[2] & 0xFE00) | Sensor.TUBE_PARAM_03_bikeway;
                param[6] = Sensor.TUBE_PARAM7;
                s.setParameters(param);
                break;
            case R.id.tube_config_bikeway_high_traffic:
                param[2] = (param[2] & 0xFE00) | Sensor.TUBE_PARAM_03_bikeway_high_traffic;
                param[6] = Sensor.TUBE_PARAM7;
                s.setParameters(param);
                break;
            case R.id.tube_config_multi_use_path:
                param[2] = (param[2] & 0xFE00) | Sensor.TUBE_PARAM_03_multi_use_path;
                param[6] = Sensor.TUBE_PARAM7;
                s.setParameters(param);
                break;
        }
        // Logs slot 2 in decimal and hexadecimal, for example 291 and 123.
        Log.d("Sensor CHANGE MODE ", s.getParameters()[2] + " " + Integer.toString(s.getParameters()[2], 16));

        // refreshField first resyncs the checkbox from the new bit 0x20. refreshInfo then
        // reselects the radio button from the stored code and refreshes every control, which calls
        // refreshField again.
        refreshField();
        refreshInfo();
    }

    private void refreshField() {

        // When bit 0x20 is set, the box is checked: 0x121 checks it and 0x101 clears it.
        if ((s.getParameters()[2] & 0x20) > 0) {
            mSpeedValue.setChecked(true);
        } else {
            mSpeedValue.setChecked(false);
        }

        // The high-vehicle variant is tested before plain roadway, and the first checked button
        // picks the name, texts and image. With no button checked, the info panel is hidden.
        if (((RadioButton) getView().findViewById(R.id.tube_config_roadway_high_vehicle)).isChecked()) {
            config_name.setText(R.string.tube_config_roadway_high_vehicle);
            suitable_desc.setText(R.string.tube_config_suitable_roadway_high_vehicle);
            not_suitable_desc.setText(R.string.tube_config_notsuitable_roadway_high_vehicle);
            imageConfig.setImageResource(R.drawable.sensor_tubes_0103bis);
            info_config.setVisibility(View.VISIBLE);
        } else if (((RadioButton) getView().findViewById(R.id.tube_config_roadway)).isChecked()) {
            config_name.setText(R.string.tube_config_roadway);
            suitable_desc.setText(R.string.tube_config_suitable_roadway);
            not_suitable_desc.setText(R.string.tube_config_notsuitable_roadway);
            imageConfig.setImageResource(R.drawable.sensor_tubes_0103);
            info_config.setVisibility(View.VISIBLE);
        } else if (((RadioButton) getView().findViewById(R.id.tube_config_multi_use_path)).isChecked()) {
            config_name.setText(R.string.tube_config_multi_use_path);
            suitable_desc.setText(R.string.tube_config_suitable_multi_use_path);
            not_suitable_desc.setText(R.string.tube_config_notsuitable_multi_use_path);
            imageConfig.setImageResource(R.drawable.sensor_tubes_0123);
            info_config.setVisibility(View.VISIBLE);
        } else if (((RadioButton) getView().findViewById(R.id.tube_config_bikeway)).isChecked()) {
            config_name.setText(R.string.tube_config_bikeway);
            suitable_desc.setText(R.string.tube_config_suitable_bikeway);
            not_suitable_desc.setText(R.string.tube_config_notsuitable_bikeway);
            imageConfig.setImageResource(R.drawable.sensor_tubes_0101);
            info_config.setVisibility(View.VISIBLE);
        } else if (((RadioButton) getView().findViewById(R.id.tube_config_bikeway_high_traffic)).isChecked()) {
            config_name.setText(R.string.tube_config_bikeway_high_traffic);
            suitable_desc.setText(R.string.tube_config_suitable_bikeway_high_traffic);
            not_suitable_desc.setText(R.string.tube_config_notsuitable_bikeway_high_traffic);
            imageConfig.setImageResource(R.drawable.sensor_tubes_0111);
            info_config.setVisibility(View.VISIBLE);
        } else {
            info_config.setVisibility(View.GONE);
        }
    }

}
