/*
 * Lets the user edit one sensor's parameter words. Word 1 is a tempo in milliseconds, word 2 packs
 * a mode code with flag bits, and word 3 is a maximum speed in km/h. setupViews binds the widgets
 * and attaches listeners that write each change back through s.setParameters and then call
 * refreshSaveButtonStatus. refreshInfo decodes the words into the radio buttons, check boxes and
 * seek bars, hiding options by sensor reference and software or hardware version. changeMode
 * resets tempo and speed to defaults, rewrites the mode bits from the radio picked in
 * radio_group_param_c2, and then calls refreshInfo.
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

public class ParametersCombo2Zelt1BCounterFragment extends ParametersFragment {
  /**
   * Progress p stands for a tempo of (p + 10) * 10 ms in parameter word 1.
   */
  private SeekBar mTempo;
  /**
   * Progress p stands for p + 10 km/h in parameter word 3, and the bar is enabled only while the
   * speed limit flag is set.
   */
  private SeekBar MSpeed;
  private TextView mTempoValue;
  private CheckBox mInhiberSat;
  /**
   * Sets the 0x0020 flag of word 2 and also serves as the label that shows the speed value.
   */
  private CheckBox mSpeedValue;
  private RadioButton mTotalSelectivity;
  private RadioButton mLateralSelectivity;
  private RadioButton mHighTrafficBikeway;
  private RadioButton mGreenway;
  private RadioButton mBikeway;

  /**
   * The sensor instance id goes into the arguments under "argsInstance", and the position is
   * passed to setIndex.
   */
  public static ParametersCombo2Zelt1BCounterFragment newInstance(int sensorInstanceId, int pos) {
    Bundle args = new Bundle();
    args.putInt("argsInstance", sensorInstanceId);

    ParametersCombo2Zelt1BCounterFragment fragment = new ParametersCombo2Zelt1BCounterFragment();
    fragment.setArguments(args);
    fragment.setIndex(pos);
    return fragment;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.combo2_sensor_zelt1b_parameters_fragment;
  }
  @Override
  protected void setupViews(View v) {
    super.setupViews(v);

    mTempo = (SeekBar) v.findViewById(R.id.combo2_parameter_tempo);
    mTempoValue = (TextView) v.findViewById(R.id.combo2_parameter_tempo_value);
    mInhiberSat = (CheckBox) v.findViewById(R.id.combo2_parameter_inhib_sat);
    mBikeway = (RadioButton) v.findViewById(R.id.radio_button_bikeway);
    mHighTrafficBikeway = (RadioButton) v.findViewById(R.id.radio_button_high_traffic_bikeway);
    mTotalSelectivity = (RadioButton) v.findViewById(R.id.radio_button_total_selectivity);
    mLateralSelectivity = (RadioButton) v.findViewById(R.id.radio_button_lateral_selectivity);
    mGreenway = (RadioButton) v.findViewById(R.id.radio_button_greenway);
    MSpeed = (SeekBar) v.findViewById(R.id.combo2_parameter_max_speed);
    mSpeedValue = (CheckBox) v.findViewById(R.id.combo2_parameter_max_speed_activate);

    mInhiberSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // While init_finish is false, a check change, such as one made by refreshField, leaves the
        // parameters untouched.
        if (init_finish) {
          if(isChecked){
            int valueTemp[];
            valueTemp = s.getParameters();
            // Both bits of 0x00C0 are set together, and refreshField treats either one as checked.
            valueTemp[2] = valueTemp[2] | 0x00C0;
            s.setParameters(valueTemp);
          }else{
            int valueTemp[];
            valueTemp = s.getParameters();
            // The mask clears bits 6 and 7 and also drops any bit above bit 15 of the word.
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
            // Enabling the limit shows the speed already stored in word 3; it does not take it
            // from the bar.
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
        // Only the label follows the drag; progress 0 reads 10 km/h and progress 30 reads 40 km/h.
        mSpeedValue.setText(getResources().getString(R.string.max_cycle_speed_activate) + " " + String.valueOf(i + 10)+ " km/h");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        int valueTemp[];
        valueTemp = s.getParameters();
        // The speed is stored only when the finger is released, so setProgress calls in
        // refreshInfo never write it.
        valueTemp[3] =  seekBar.getProgress() +10;
        s.setParameters(valueTemp);
        refreshSaveButtonStatus();

      }
    });

    mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 0 shows 100 ms and progress 40 shows 500 ms, which is the same formula that
        // onStopTrackingTouch stores in word 1.
        mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + String.valueOf((i + 10) * 10) + " ms");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        int valueTemp[];
        valueTemp = s.getParameters();
        valueTemp[1] = (seekBar.getProgress() + 10) * 10 ;
        s.setParameters(valueTemp);
        refreshSaveButtonStatus();

      }
    });
  }

  @Override
  public void onResume() {
    // The widgets are filled from the sensor before the parent's onResume runs.
    refreshInfo();
    super.onResume();
  }

  @Override
  protected void refreshInfo() {
    super.refreshInfo();

    // The mode is encoded in the bits 0x011F of parameter word 2
    if(s.getReference().equals("CI") || s.getReference().equals("CO")) {
      // Only the bits in 0x011F are compared, so 0x21C2 matches 0x0102 and checks total
      // selectivity. A code with no case leaves the radios as they were.
      switch (s.getParameters()[2] & 0x011F) {
        case 0x0100:
          mBikeway.setChecked(true);
          break;
        case 0x0102:
          mTotalSelectivity.setChecked(true);
          break;
        case 0x0108:
          mGreenway.setChecked(true);
          break;
        case 0x010A:
          mLateralSelectivity.setChecked(true);
          break;
        case 0x0110:
          mHighTrafficBikeway.setChecked(true);
          break;
        default:
          break;
      }
    }else if(s.getReference().equals("CICO"))  {
      // CICO codes carry bit 0 as well, so bikeway is 0x0101 here instead of 0x0100. No lateral
      // code exists, which is why that radio is hidden.
      switch (s.getParameters()[2] & 0x011F) {
        case 0x0101:
          mBikeway.setChecked(true);
          break;
        case 0x0103:
          mTotalSelectivity.setChecked(true);
          break;
        case 0x0109:
          mGreenway.setChecked(true);
          break;
        case 0x0111:
          mHighTrafficBikeway.setChecked(true);
          break;
        default:
          break;
      }
      mLateralSelectivity.setVisibility(View.GONE);
    }else if(s.getReference().equals("CIAI") || s.getReference().equals("CIAO")){
      switch (s.getParameters()[2] & 0x011F) {
        case 0x0100:
          mBikeway.setChecked(true);
          break;
        case 0x0102:
          mTotalSelectivity.setChecked(true);
          break;
        case 0x0108:
          mGreenway.setChecked(true);
          break;
        case 0x010A:
          mLateralSelectivity.setChecked(true);
          break;
        case 0x0110:
          mHighTrafficBikeway.setChecked(true);
          break;
        default:
          break;
      }
      // A software version of 11 gives 1100, below 1107, and hides both selectivity radios; 12
      // gives 1200 and keeps them unless the hardware string starts with L1.F or L1.D.
      if(s.getmVersionSoft()*100 < 1107 || s.getHardwareVersion().startsWith("L1.F") || s.getHardwareVersion().startsWith("L1.D")){
        mTotalSelectivity.setVisibility(View.GONE);
        mLateralSelectivity.setVisibility(View.GONE);
      }
    }

    // The views are only ever set to GONE in this method, never back to VISIBLE.
    if(s.getmVersionSoft() < 8){
      mGreenway.setVisibility(View.GONE);
    }

    // refreshField has to run first because the branch below reads mSpeedValue.isChecked to choose
    // the label and the enabled state.
    refreshField();

    mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + s.getParameters()[1] + " ms");
    // This reverses the tempo formula: 150 ms gives progress 5. Integer division drops the
    // remainder, so 155 ms also gives 5.
    mTempo.setProgress((s.getParameters()[1] / 10) - 10);
    // setProgress fires onProgressChanged, which writes a km/h label. The text set just below
    // replaces that label, so a disabled limit still shows the inactive text.
    MSpeed.setProgress(s.getParameters()[3] - 10);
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
    // Any mode change resets tempo and speed to the Z1B defaults before word 2 is rebuilt.
    valueTemp[1] = Sensor.Z1B_DEFAUT_TEMPO;
    valueTemp[3] = Sensor.Z1B_DEFAUT_SPEED;

    // Keep the upper bits of parameter word 2 and replace the mode bits
    switch (radio_group_param_c2.getCheckedRadioButtonId()) {
      case R.id.radio_button_bikeway:
        if(s.getReference().equals("CICO")) {
          // Masking with 0xFE00 keeps bits 9 to 15 and drops bits 0 to 8. For example, 0x21E2
          // becomes 0x2000 before the mode constant is ORed in, so the 0x0020 and 0x00C0 flags
          // survive only if the constant sets them.
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_BIKEWAY_CICO;
        }else {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_BIKEWAY;
        }
        s.setParameters(valueTemp);
        break;
      case R.id.radio_button_total_selectivity:
        if(s.getReference().equals("CICO")) {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_TOTAL_SELECTIVITY_CICO;
        }else {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_TOTAL_SELECTIVITY;
        }
        s.setParameters(valueTemp);
        break;
      case R.id.radio_button_lateral_selectivity:
        if(s.getReference().equals("CICO")) {
        }else {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_LATERAL_SELECTIVITY;
          s.setParameters(valueTemp);
        }
        break;
      case R.id.radio_button_high_traffic_bikeway:
        if(s.getReference().equals("CICO")) {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_BIKEWAY_HIGH_TRAFFIC_CICO;
        }else {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_BIKEWAY_HIGH_TRAFFIC;
        }
        s.setParameters(valueTemp);
        break;
      case R.id.radio_button_greenway:
        if(s.getReference().equals("CICO")) {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_GREENWAY_CICO;
        }else {
          valueTemp[2] = (s.getParameters()[2] & 0xFE00) | Sensor.Z1B_PARAM_03_GREENWAY;
        }
        s.setParameters(valueTemp);
        break;
    }

    // Logs word 2 in decimal and in hexadecimal.
    Log.d("Sensor CHANGE MODE ", s.getParameters()[2] + " " + Integer.toString(s.getParameters()[2], 16));
    // Re-decoding the rewritten words brings the radios, check boxes and bars in line with the new
    // mode and the default values.
    refreshInfo();
  }

  private void refreshField() {
    // Mirrors the flags of word 2 into the check boxes. Each setChecked can fire the listeners
    // above, and those write to the parameters only once init_finish is set.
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
  }
}
