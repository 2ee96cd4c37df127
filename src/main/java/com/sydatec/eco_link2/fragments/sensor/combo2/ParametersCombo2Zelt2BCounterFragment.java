/*
 * Lets the user edit one sensor's parameter words. Word 1 is a tempo in milliseconds, word 2 packs
 * a mode code with flag bits, and word 3 is a maximum speed in km/h. setupViews binds the widgets,
 * hides the 40 cm option on software versions below 8, and attaches listeners that write each
 * change back through s.setParameters and then call refreshSaveButtonStatus. refreshInfo decodes
 * the words into the widgets, and changeMode resets tempo and speed to defaults, rewrites the mode
 * bits from radio_group_param_c2, and then calls refreshInfo.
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

public class ParametersCombo2Zelt2BCounterFragment extends ParametersFragment {
  private SeekBar mTempo;
  private SeekBar MSpeed;
  private TextView mTempoValue;
  private CheckBox mInhiberSat;
  /**
   * Sets the 0x2000 flag of word 2.
   */
  private CheckBox mplus40cm;
  private CheckBox mSpeedValue;
  private RadioButton mTotalSelectivity;
  private RadioButton mHighTrafficBikeway;
  private RadioButton mbikewayInterference;
  private RadioButton mGreenway;
  private RadioButton mBikeway;


  public static ParametersCombo2Zelt2BCounterFragment newInstance(int sensorInstanceId, int pos) {
    Bundle args = new Bundle();
    args.putInt("argsInstance", sensorInstanceId);

    ParametersCombo2Zelt2BCounterFragment fragment = new ParametersCombo2Zelt2BCounterFragment();
    fragment.setArguments(args);
    fragment.setIndex(pos);
    return fragment;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.combo2_sensor_zelt2b_parameters_fragment;
  }

  @Override
  protected void setupViews(View v) {
    super.setupViews(v);

    mTempo = (SeekBar) v.findViewById(R.id.combo2_parameter_tempo);
    mTempoValue = (TextView) v.findViewById(R.id.combo2_parameter_tempo_value);
    mInhiberSat = (CheckBox) v.findViewById(R.id.combo2_parameter_inhib_sat);
    mplus40cm = (CheckBox) v.findViewById(R.id.combo2_parameter_40cm);
    mBikeway = (RadioButton) v.findViewById(R.id.radio_button_bikeway);
    mHighTrafficBikeway = (RadioButton) v.findViewById(R.id.radio_button_high_traffic_bikeway);
    mTotalSelectivity = (RadioButton) v.findViewById(R.id.radio_button_total_selectivity);
    mbikewayInterference = (RadioButton) v.findViewById(R.id.radio_button_bikeway_with_interference);
    mGreenway = (RadioButton) v.findViewById(R.id.radio_button_greenway);
    MSpeed = (SeekBar) v.findViewById(R.id.combo2_parameter_max_speed);
    mSpeedValue = (CheckBox) v.findViewById(R.id.combo2_parameter_max_speed_activate);


    // The option is shown or hidden only here, so a version change takes effect the next time the
    // views are set up.
    if(s.getmVersionSoft() < 8){
      mplus40cm.setVisibility(View.GONE);
    }else{
      mplus40cm.setVisibility(View.VISIBLE);
    }

    mplus40cm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Changes made while init_finish is false, including those from refreshField, are not
        // written to the sensor.
        if (init_finish) {
          if(isChecked){
            int valueTemp[];
            valueTemp = s.getParameters();
            // Bit 0x2000 lies inside the 0xFE00 mask that changeMode keeps, so this flag survives
            // a mode change.
            valueTemp[2] = valueTemp[2] | 0x2000;
            s.setParameters(valueTemp);
          }else{
            int valueTemp[];
            valueTemp = s.getParameters();
            // Clears only bit 13 and also drops anything above bit 15.
            valueTemp[2] = valueTemp[2] & 0xDFFF;
            s.setParameters(valueTemp);
          }
          refreshSaveButtonStatus();
        }
      }
    });

    mInhiberSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (init_finish) {
          if(isChecked){
            int valueTemp[];
            valueTemp = s.getParameters();
            // Both bits of 0x00C0 are set or cleared together, and either one reads as checked in
            // refreshField.
            valueTemp[2] = valueTemp[2] | 0x00C0;
            s.setParameters(valueTemp);
          }else{
            int valueTemp[];
            valueTemp = s.getParameters();
            valueTemp[2] = valueTemp[2] & 0xFF3F;
            s.setParameters(valueTemp);
          }
          refreshSaveButtonStatus();
        }
      }
    });

    mSpeedValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (init_finish) {
          if(isChecked){
            int valueTemp[];
            valueTemp = s.getParameters();
            // The label shows the speed already in word 3, and the bar is enabled so it can be
            // changed.
            valueTemp[2] = valueTemp[2]|0x20;
            s.setParameters(valueTemp);
            mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + s.getParameters()[3] + " km/h");
            MSpeed.setEnabled(true);
          }else{
            int valueTemp[];
            valueTemp = s.getParameters();
            valueTemp[2] = valueTemp[2]&0xFFDF;
            s.setParameters(valueTemp);
            mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + getResources().getString(R.string.max_cycle_speed_non_actif));
            MSpeed.setEnabled(false);
          }
          refreshSaveButtonStatus();
        }
      }
    });

    MSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only the label follows the drag; progress 0 reads 10 km/h.
        mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + String.valueOf(i + 10)+ " km/h");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        int valueTemp[];
        valueTemp = s.getParameters();
        // The speed is stored as progress + 10 and only when the finger is released.
        valueTemp[3] =  seekBar.getProgress() +10;
        s.setParameters(valueTemp);
        refreshSaveButtonStatus();
      }
    });

    mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 0 shows 100 ms and progress 20 shows 300 ms.
        mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + String.valueOf((i + 10) * 10) + " ms");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        int valueTemp[];
        valueTemp = s.getParameters();
        // The tempo is stored in word 1 only on release, using the same formula as the label.
        valueTemp[1] = (seekBar.getProgress() + 10) * 10 ;
        s.setParameters(valueTemp);
        refreshSaveButtonStatus();
      }
    });
  }

  @Override
  public void onResume() {
    // The widgets are refreshed from the sensor before the parent's onResume.
    refreshInfo();
    super.onResume();
  }

  @Override
  protected void refreshInfo() {
    super.refreshInfo();

    // The mode is encoded in the bits 0x011F of parameter word 2
    switch (s.getParameters()[2] & 0x011F) {
      // Every code here carries 0x0100 and bit 0. For example, 0x0119 is 0x0100 | 0x0010 | 0x0008
      // | 0x0001. Codes with no case leave the radios unchanged.
      case 0x0101:
        mGreenway.setChecked(true);
        break;
      case 0x0103:
        mTotalSelectivity.setChecked(true);
        break;
      case 0x0105:
        mbikewayInterference.setChecked(true);
        break;
      case 0x0111:
        mBikeway.setChecked(true);
        break;
      case 0x0119:
        mHighTrafficBikeway.setChecked(true);
        break;
      default:
        break;
    }

    // The check boxes must be set before mSpeedValue.isChecked is read below.
    refreshField();

    mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + s.getParameters()[1] + " ms");
    // Inverts the tempo formula: 300 ms gives progress 20.
    mTempo.setProgress((s.getParameters()[1] / 10) - 10);
    MSpeed.setProgress(s.getParameters()[3] - 10);
    // This text is set after MSpeed.setProgress, so it replaces the km/h label written by
    // onProgressChanged.
    if(mSpeedValue.isChecked()){
      mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + s.getParameters()[3] + " km/h");
      MSpeed.setEnabled(true);
    }else {
      mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + getResources().getString(R.string.max_cycle_speed_non_actif));
      MSpeed.setEnabled(false);
    }

    refreshSaveButtonStatus();
  }

  @Override
  protected void changeMode() {
    int valueTemp[];
    valueTemp = s.getParameters();
    // Tempo and speed fall back to the Z2B defaults on every mode change.
    valueTemp[1] = Sensor.Z2B_DEFAUT_TEMPO;
    valueTemp[3] = Sensor.Z2B_DEFAUT_SPEED;

    // Keep the upper bits of parameter word 2 and replace the mode bits
    switch (radio_group_param_c2.getCheckedRadioButtonId()) {
      case R.id.radio_button_greenway:
        // Masking with 0xFE00 keeps bits 9 to 15, including the 0x2000 flag, and drops the 0x0020
        // and 0x00C0 flags unless the constant sets them again.
        valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z2B_PARAM_03_GREENWAY;
        s.setParameters(valueTemp);
        break;

      case R.id.radio_button_total_selectivity:
        valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z2B_PARAM_03_TOTAL_SELECTIVITY;
        s.setParameters(valueTemp);
        break;

      case R.id.radio_button_bikeway_with_interference:
        valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z2B_PARAM_03_BIKEWAY_WITH_INTERFERENCE;
        s.setParameters(valueTemp);
        break;

      case R.id.radio_button_bikeway:
        valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z2B_PARAM_03_BIKEWAY;
        s.setParameters(valueTemp);
        break;

      case R.id.radio_button_high_traffic_bikeway:
        valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z2B_PARAM_03_BIKEWAY_HIGH_TRAFFIC;
        s.setParameters(valueTemp);
        break;

    }

    Log.d("Sensor CHANGE MODE ", s.getParameters()[2] + " " + Integer.toString(s.getParameters()[2], 16));
    // Re-decoding word 2 makes the radios and fields show the new mode and the default values.
    refreshInfo();
  }

  private void refreshField() {
    int parameters = s.getParameters()[2];

    if ((parameters & 0x0020) > 0) {
      mSpeedValue.setChecked(true);
    } else {
      mSpeedValue.setChecked(false);
    }
    if ((parameters & 0x00C0) > 0) {
      mInhiberSat.setChecked(true);
    } else {
      mInhiberSat.setChecked(false);
    }
    // Bit 0x2000 drives the 40 cm box even while that box is hidden.
    if ((parameters & 0x2000) > 0) {
      mplus40cm.setChecked(true);
    } else {
      mplus40cm.setChecked(false);
    }
  }

}
